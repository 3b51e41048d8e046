/*
 * Checks how AppActivity wires the game to its plugins. At start it sets the engine's package
 * path, starts the Adjust session, creates the Facebook and Firebase plugins and stores an FCM
 * token. PluginManager then passes every lifecycle event, new intent and activity result to each
 * listener and ANDs their answers to results. It also creates each named plugin once and holds
 * engine callbacks until Game.idle. Recorder is a listener that logs the events it is given, so a
 * test sees exactly what arrives and in which order.
 */
package com.valtarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.facebook.login.LoginManager;
import com.raldanex.lib.DeviceHelper;
import com.raldanex.plugin.Facebook;
import com.raldanex.plugin.Firebase;
import com.raldanex.plugin.Game;
import com.raldanex.plugin.Platform;
import com.raldanex.plugin.PluginListener;
import com.raldanex.plugin.PluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.NativeEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Records the lifecycle events that reach it and answers activity results as told.
     */
    static class Recorder implements PluginListener {
        final List<String> events = new ArrayList<>();
        /**
         * What onActivityResult returns, so a test can make one listener decline a result.
         */
        final boolean handles;

        Recorder(boolean handles) {
            this.handles = handles;
        }

        /**
         * Records the extra k, the key the lifecycle test sends with its new intent.
         */
        public void onNewIntent(Intent intent) { events.add("newIntent " + intent.getStringExtra("k")); }
        public void onPause() { events.add("pause"); }
        public void onStart() { events.add("start"); }
        public void onStop() { events.add("stop"); }
        public void onResume() { events.add("resume"); }
        public void onDestroy() { events.add("destroy"); }
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            events.add("result " + requestCode + " " + resultCode);
            return handles;
        }
    }

    @Test
    public void startSetsUpEngineSdksAndStartPlugins() {
        AppActivity activity = Game.launch().get();
        assertEquals("com/raldanex/plugin/", NativeEngine.packagePath);
        assertNotNull("Adjust started by the Application and resumed with the activity", com.adjust.sdk.Adjust.getAdid());
        Object facebook = PluginManager.getPlugin("Facebook");
        assertTrue(facebook instanceof Facebook);
        assertTrue(PluginManager.getPlugin("Firebase") instanceof Firebase);
        shadowOf(activity).callOnActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        Game.idle();
        assertEquals("Facebook listens to activity results", Arrays.asList("2 login cancel"), Game.callbacks(Facebook.class));
        assertNotNull(DeviceHelper.getFCMToken(activity));
        assertEquals(DeviceHelper.getFCMToken(activity), DeviceHelper.getPreferences(activity).getString("fcm_token", null));
    }

    @Test
    public void lifecycleIntentsAndResultsReachEveryListener() {
        ActivityController<AppActivity> controller = Game.launch();
        Recorder first = new Recorder(true);
        Recorder second = new Recorder(false);
        PluginManager.addListener(first);
        PluginManager.addListener(second);
        // first is added twice, yet each event reaches it once, so adding a listener that is
        // already present changes nothing.
        PluginManager.addListener(first);

        controller.newIntent(new Intent().putExtra("k", "v"));
        // second still gets this result although first, added earlier, handles it, so a handled
        // result does not stop delivery to the rest.
        shadowOf(controller.get()).callOnActivityResult(7, 1, null);
        // restart makes the activity run onStart again, which is why start appears between stop
        // and resume in the expected list.
        controller.pause().stop().restart().resume().pause().stop().destroy();

        // No start or resume at the head, because the listeners were added after Game.launch and
        // only later events count.
        List<String> expected = Arrays.asList("newIntent v", "result 7 1", "pause", "stop", "start", "resume",
                "pause", "stop", "destroy");
        assertEquals(expected, first.events);
        assertEquals(expected, second.events);
    }

    @Test
    public void activityResultIsHandledOnlyWhenEveryListenerHandlesIt() {
        Game.launch();
        // Only Facebook's listener is taken out, so any other listener present after launch must
        // answer true for request code 1, or the first assertion could not hold.
        PluginManager.removeListener((PluginListener) PluginManager.getPlugin("Facebook"));
        PluginManager.addListener(new Recorder(true));
        assertTrue(PluginManager.onActivityResult(1, 0, null));
        PluginManager.addListener(new Recorder(false));
        // One declining listener is enough to turn the combined answer to false.
        assertFalse(PluginManager.onActivityResult(1, 0, null));
    }

    @Test
    public void pluginsByNameAreCreatedOnceAndUnknownNamesGiveNull() {
        Game.launch();
        Object platform = PluginManager.getPlugin("Platform");
        assertTrue(platform instanceof Platform);
        assertSame(platform, PluginManager.getPlugin("Platform"));
        assertNull(PluginManager.getPlugin("NoSuchPlugin"));
    }

    @Test
    public void callbacksReachTheEngineOnItsGlThread() {
        Game.launch();
        Platform platform = (Platform) PluginManager.getPlugin("Platform");
        // Notifications are enabled by default under Robolectric, hence true. The answer is queued
        // here and appears only once Game.idle has run.
        platform.queryNotificationEnable();
        assertTrue("not delivered on the caller's thread", Game.callbacks(Platform.class).isEmpty());
        Game.idle();
        assertEquals(Arrays.asList("1001 true"), Game.callbacks(Platform.class));
    }

    @Test
    public void touchIsReportedThenDispatched() {
        AppActivity activity = Game.launch().get();
        List<MotionEvent> dispatched = new ArrayList<>();
        // List.add returns true, which marks the event as consumed; the list lets the test count
        // how often the view got it.
        activity.getGLSurfaceView().setOnTouchListener((view, event) -> dispatched.add(event));
        int[] at = new int[2];
        // Window coordinates of the GL view's top-left corner; adding 5 pixels places the touch
        // inside the view.
        activity.getGLSurfaceView().getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();

        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));

        // Exactly one SafeDK line with the package name as it stands and the action, and exactly
        // one delivery to the view, so reporting the touch does not replace dispatching it.
        assertEquals(Arrays.asList("touch org.coco2dx ACTION_DOWN"), Game.logs("SafeDK"));
        assertEquals(1, dispatched.size());
    }
}
