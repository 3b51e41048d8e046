package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.MotionEvent;

import com.raldanex.lib.MessagingService;
import com.raldanex.plugin.PluginManager;
import com.valtarix.app.AppActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, standing in for the engine's script part: launches the app under Robolectric as
 * Android does (the system property "launch" holds the launch intent's key=value extras and data
 * URI), then reads one line a call from standard input. "Plugin method args..." calls the public
 * method of that name and argument count on PluginManager.getPlugin("Plugin") ("" is an empty
 * string) and prints "-> value" for a returned value. Lines starting with @ are what the
 * device and the person holding it do (see README). After each line the main looper runs until
 * idle and what the device shows is printed: callbacks, activities started, permission requests,
 * notifications posted and what the stand-in services log.
 */
public class GameConsole {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        /**
         * The stand-in services log what they record at INFO under these tags.
         */
        private static final Set<String> STAND_IN_TAGS = new HashSet<>(Arrays.asList(
                "SafeDK", "Adjust", "AppLovinSdk", "FirebaseAnalytics", "FirebaseCrashlytics", "AIHelp"));

        private ActivityController<AppActivity> controller;
        private AppActivity activity;
        private ShadowActivity.PermissionsRequest lastPermissionRequest;
        private final Set<Notification> shownNotifications = new HashSet<>();
        private int printedLogs = 0;
        /**
         * The device's wall clock runs this far ahead of the machine's, for alarms.
         */
        private long waited = 0;

        @Test
        public void play() throws Exception {
            String launch = System.getProperty("launch", "").trim();
            controller = Robolectric.buildActivity(AppActivity.class,
                    intent(launch.isEmpty() ? new ArrayList<>() : Arrays.asList(launch.split(" +")))).setup();
            activity = controller.get();
            report();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split(" +");
                if (words[0].isEmpty()) {
                    continue;
                }
                attempt(() -> {
                    if (words[0].startsWith("@")) {
                        device(words);
                    } else {
                        call(words);
                    }
                });
                attempt(() -> shadowOf(Looper.getMainLooper()).idle());
                report();
            }
        }

        private interface Step {
            void run() throws Exception;
        }

        /**
         * Runs the step; what it throws prints as one error line.
         */
        private static void attempt(Step step) {
            try {
                step.run();
            } catch (InvocationTargetException e) {
                System.out.println("error: " + e.getCause());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }

        private void call(String[] words) throws Exception {
            if (words.length < 2) {
                throw new IllegalArgumentException("a call is: Plugin method args...");
            }
            Object plugin = PluginManager.getPlugin(words[0]);
            if (plugin == null) {
                throw new IllegalArgumentException("no plugin " + words[0]);
            }
            List<String> args = Arrays.asList(words).subList(2, words.length);
            for (Method method : plugin.getClass().getMethods()) {
                Object[] values = method.getName().equals(words[1]) ? convert(method.getParameterTypes(), args) : null;
                if (values != null) {
                    Object value = method.invoke(plugin, values);
                    if (method.getReturnType() != void.class) {
                        System.out.println("-> " + value);
                    }
                    return;
                }
            }
            throw new IllegalArgumentException("no method " + words[1] + " with " + args.size() + " arguments on " + words[0]);
        }

        /**
         * The arguments converted to the parameter types, or null when they don't fit.
         */
        private static Object[] convert(Class<?>[] types, List<String> args) {
            if (types.length != args.size()) {
                return null;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String arg = args.get(i);
                Class<?> type = types[i];
                if (type == String.class) {
                    values[i] = arg.equals("\"\"") ? "" : arg;
                } else if (type == int.class || type == Integer.class) {
                    values[i] = Integer.parseInt(arg);
                } else if (type == long.class || type == Long.class) {
                    values[i] = Long.parseLong(arg);
                } else if (type == double.class || type == Double.class) {
                    values[i] = Double.parseDouble(arg);
                } else if (type == boolean.class || type == Boolean.class) {
                    if (!arg.equals("true") && !arg.equals("false")) {
                        throw new IllegalArgumentException("not a boolean: " + arg);
                    }
                    values[i] = Boolean.parseBoolean(arg);
                } else {
                    return null;
                }
            }
            return values;
        }

        private void device(String[] words) {
            List<String> args = Arrays.asList(words).subList(1, words.length);
            switch (words[0]) {
                case "@start":
                    controller.restart();
                    setForeground(true);
                    break;
                case "@stop":
                    controller.stop();
                    setForeground(false);
                    break;
                case "@resume":
                    controller.resume();
                    setForeground(true);
                    break;
                case "@pause":
                    controller.pause();
                    break;
                case "@destroy":
                    controller.destroy();
                    break;
                case "@intent":
                    controller.newIntent(intent(args));
                    break;
                case "@result":
                    // On Android the system delivers a result when the started activity finishes;
                    // here @result hands the request code, the result code and an intent built
                    // from the remaining words straight to the activity.
                    shadowOf(activity).callOnActivityResult(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)),
                            intent(args.subList(2, args.size())));
                    break;
                case "@wait":
                    long millis = (long) (Double.parseDouble(args.get(0)) * 1000);
                    waited += millis;
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
                    // Robolectric's alarm manager fires no alarm on its own, unlike Android, so
                    // this fires each scheduled alarm whose trigger time is at most the machine's
                    // clock plus all time waited; after @wait 2 and @wait 3, an alarm set 4 s
                    // ahead fires.
                    ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
                    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                        if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + waited) {
                            alarms.fireAlarm(alarm);
                        }
                    }
                    break;
                case "@touch":
                    long now = SystemClock.uptimeMillis();
                    // A real tap has separate down and up times; both events here share one time,
                    // the point 10,10 and no meta state.
                    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
                    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
                    break;
                case "@token":
                    // On a device Firebase Messaging calls onNewToken on the running service; here
                    // each @token line builds and creates a new MessagingService and hands it the
                    // word.
                    Robolectric.buildService(MessagingService.class).create().get().onNewToken(args.get(0));
                    break;
                case "@notifications":
                    shadowOf(notificationManager()).setNotificationsEnabled(args.get(0).equals("on"));
                    break;
                default:
                    throw new IllegalArgumentException("no device event " + words[0]);
            }
        }

        /**
         * An intent with the key=value extras of the words; a word that is a URI is its data.
         */
        private static Intent intent(List<String> words) {
            Intent intent = new Intent();
            for (String word : words) {
                if (word.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
                    intent.setData(Uri.parse(word));
                } else {
                    String[] pair = word.split("=", 2);
                    intent.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
                }
            }
            return intent;
        }

        private void setForeground(boolean foreground) {
            // On Android the system sets process importance; here the reported process list is
            // replaced by this one app, foreground or cached, and @pause leaves it as it was.
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.processName = activity.getPackageName();
            info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
            processes.add(info);
            shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        }

        private NotificationManager notificationManager() {
            return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        private void report() {
            List<ShadowActivity.IntentForResult> newest = new ArrayList<>();
            // Robolectric records started activities instead of showing them, unlike Android; this
            // loop drains that record on each report.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                newest.add(0, started);
            }
            for (ShadowActivity.IntentForResult started : newest) {
                Intent intent = started.intent;
                System.out.println("activity " + (intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName())
                        + (intent.getData() != null ? " data=" + intent.getData() : "")
                        + (intent.getExtras() != null ? " extras=" + extras(intent.getExtras()) : "")
                        + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != lastPermissionRequest) {
                lastPermissionRequest = request;
                System.out.println("permission request " + Arrays.toString(request.requestedPermissions) + " " + request.requestCode);
            }
            for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
                Notification notification = posted.getNotification();
                if (shownNotifications.add(notification)) {
                    System.out.println("notification " + posted.getId() + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; printedLogs < logs.size(); printedLogs++) {
                ShadowLog.LogItem item = logs.get(printedLogs);
                if (item.type == Log.INFO && STAND_IN_TAGS.contains(item.tag)) {
                    System.out.println("log " + item.tag + ": " + item.msg);
                }
            }
        }

        private static String extras(Bundle extras) {
            StringBuilder sb = new StringBuilder("{");
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                sb.append(sb.length() > 1 ? ", " : "").append(key).append('=')
                        .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
            return sb.append('}').toString();
        }
    }
}
