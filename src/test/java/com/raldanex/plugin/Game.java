/*
 * Test helper that starts AppActivity through Robolectric and drives the paused main looper,
 * either running due tasks or moving the clock forward. It also reads back what plugins sent, from
 * NativeEngine.CALLBACKS and from INFO entries in ShadowLog. Tests call launch first, then idle or
 * waitSeconds before reading callbacks or logs.
 */
package com.raldanex.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.valtarix.app.AppActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.NativeEngine;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: the app as Android starts it, the clock, and what reached the engine and the logs.
 */
public final class Game {
    private Game() {
    }

    public static ActivityController<AppActivity> launch() {
        return launch(new Intent());
    }

    public static ActivityController<AppActivity> launch(Intent intent) {
        // setup runs the activity from create through resume; idle then runs the tasks those steps
        // posted.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs only tasks already due on the main looper; delayed tasks wait for waitSeconds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitSeconds(double seconds) {
        // Moves the looper clock forward and runs tasks as they fall due. The cast drops fractions
        // of a millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /**
     * The "code msg" of each callback that the plugin's class has sent to the engine, oldest
     * first.
     */
    public static List<String> callbacks(Class<?> plugin) {
        // Class names use slashes, as in JNI. The trailing space stops one class's prefix from
        // matching a class whose name only extends it, such as AdsPlugin and AdsPlugin2.
        String prefix = "callback " + plugin.getName().replace('.', '/') + " ";
        List<String> found = new ArrayList<>();
        for (String line : NativeEngine.CALLBACKS) {
            if (line.startsWith(prefix)) {
                found.add(line.substring(prefix.length()));
            }
        }
        return found;
    }

    /**
     * The INFO messages logged under the tag.
     */
    public static List<String> logs(String tag) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == Log.INFO) {
                found.add(item.msg);
            }
        }
        return found;
    }
}
