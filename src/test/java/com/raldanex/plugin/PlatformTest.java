/*
 * Drives the Platform plugin of a launched AppActivity under Robolectric and checks it through
 * Android shadows. It covers device and app facts, how the device id is chosen and kept,
 * orientation requests, alarms that show notifications only in the background, and the
 * notification permission and settings round trip. It also covers mail intents, one-shot launch
 * parameters and the stored FCM token. Every test starts from launch(), which opens the activity
 * with the extra from=push, so the first getLaunchParam sees it. Some tests build a second
 * Platform on the same or a later activity to show what outlives one instance.
 */
package com.raldanex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.raldanex.lib.DeviceHelper;
import com.raldanex.lib.MessagingService;
import com.valtarix.app.AppActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * Kept so a test can send new intents to the same running activity, as the launch parameter
     * test does.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void launch() {
        // This extra is what the launch parameter test expects back as {"from":"push"} on the
        // first read.
        controller = Game.launch(new Intent().putExtra("from", "push"));
        activity = controller.get();
    }

    /**
     * Looked up by name on every call; AppActivityTest shows PluginManager hands out the same
     * instance each time, so state set through one call is seen by the next.
     */
    private Platform platform() {
        return (Platform) PluginManager.getPlugin("Platform");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Replaces the process list that ActivityManager reports with a single entry for this package,
     * marked foreground or cached, so code that asks whether the app is in front sees the chosen
     * answer. Tests that never call this rely on the state reported without it counting as in
     * front.
     */
    private void setInFront(boolean inFront) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = activity.getPackageName();
        info.importance = inFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void deviceAndAppFacts() {
        Platform platform = platform();
        String id = platform.getDeviceID();
        assertNotNull(id);
        assertEquals(id, platform.getDeviceID());
        // The id read from a Platform on a fresh launch must match, so it is not tied to the
        // instance that first made it.
        assertEquals("kept for the next start", id, new Platform(Game.launch().get()).getDeviceID());
        assertEquals("com.valtarix.app", platform.getPackageName());
        assertEquals("Valtarix", platform.getAppName());
        assertEquals(1, platform.getVersionCode());
        assertEquals("1.0.0", platform.getVersionName());
        assertEquals(Build.MODEL, platform.getModel());
        assertEquals(Build.VERSION.RELEASE, platform.getOSVersion());
        // Robolectric runs with an en-US locale unless a test sets other qualifiers, hence US and
        // en.
        assertEquals("US", platform.getCountry());
        assertEquals("en", platform.getLanguage());
        assertNull("no advertising id service here", platform.getAID());
        // Task.getResult throws unless the task has completed, so this line also requires the
        // token task to be finished once the activity is up.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), platform.getFCMToken());
    }

    @Test
    public void deviceIdComesFromStoredValueElseAndroidIdElseUuid() {
        // The Android id is set before any Platform is built in this test, so every Platform built
        // below reads it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        DeviceHelper.getPreferences(activity).edit().putString("device_id", "00000000").commit();
        assertEquals("a stored 00000000 counts as none", "a1b2c3", new Platform(activity).getDeviceID());
        assertEquals("a1b2c3", platform().getBID());
        // A real stored value wins over the Android id.
        DeviceHelper.getPreferences(activity).edit().putString("device_id", "stored").commit();
        assertEquals("stored", new Platform(activity).getDeviceID());

        DeviceHelper.getPreferences(activity).edit().remove("device_id").commit();
        // The stored id is removed first, so the only candidate left is this Android id, and it
        // must not be used.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = new Platform(activity).getDeviceID();
        // UUID.fromString throws on text that is not a UUID, and toString prints the canonical
        // lower-case form, so the equality shows the id is a random UUID in that form rather than
        // the Android id.
        assertEquals(id, UUID.fromString(id).toString());
    }

    @Test
    public void orientationChangesOnlyForLandscapeOrPortrait() {
        platform().changedActivityOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // An unknown word leaves the earlier landscape request in place rather than resetting it.
        platform().changedActivityOrientation("sideways");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        platform().changedActivityOrientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void scheduledNotificationIsShownWhenItsAlarmFiresWithTheAppInBackground() {
        long before = System.currentTimeMillis();
        platform().addNotification("[{\"title\":\"Energy\",\"body\":\"Full again\",\"sub\":\"s\",\"id\":7,\"delay\":60}]");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        // delay is in seconds: 60 gives a trigger between the start time plus 60000 ms and the
        // current time plus 60000 ms, which brackets the clock read inside addNotification.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        // The app is put in the background only after scheduling and still gets its notification,
        // so what counts is the state when the alarm fires, not when it was set.
        setInFront(false);
        alarms().fireAlarm(alarm);
        Game.idle();

        // Looked up by 7, so the entry's id becomes the notification id.
        Notification notification = shadowOf(notificationManager()).getNotification(7);
        assertEquals("Energy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel id is a fixed value, since the JSON entry names no channel.
        assertEquals("2023101011", notification.getChannelId());
        // The small icon must be the app's mipmap resource named icon, resolved by name at run
        // time.
        assertEquals(activity.getResources().getIdentifier("icon", "mipmap", activity.getPackageName()),
                notification.getSmallIcon().getResId());
    }

    @Test
    public void noNotificationIsShownWhileTheAppIsInFront() {
        platform().addNotification("[{\"title\":\"Energy\",\"body\":\"Full\",\"sub\":\"s\",\"id\":7,\"delay\":60}]");
        // No setInFront call here, so the alarm fires while the app counts as in front.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        Game.idle();
        assertEquals(0, shadowOf(notificationManager()).getAllNotifications().size());
    }

    @Test
    public void entriesWithAMissingKeyOrADelayOfOneSecondAreSkippedAlone() {
        // Entry 1 lacks sub, entry 2 has delay 1, and entry 3 is complete with delay 2. Only entry
        // 3 may be scheduled, which shows that a bad entry is skipped without ending the loop and
        // that a delay of 2 is already enough.
        platform().addNotification("[{\"title\":\"a\",\"body\":\"b\",\"id\":1,\"delay\":60},"
                + "{\"title\":\"a\",\"body\":\"b\",\"sub\":\"s\",\"id\":2,\"delay\":1},"
                + "{\"title\":\"a\",\"body\":\"b\",\"sub\":\"s\",\"id\":3,\"delay\":2}]");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The alarm's saved Intent carries the entry id as an int extra named id; 0 would be
        // returned if it were missing.
        assertEquals(3, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("id", 0));
    }

    @Test
    public void cancelledNotificationsAreNoLongerScheduled() {
        platform().addNotification("[{\"title\":\"a\",\"body\":\"b\",\"sub\":\"s\",\"id\":4,\"delay\":60},"
                + "{\"title\":\"a\",\"body\":\"b\",\"sub\":\"s\",\"id\":5,\"delay\":60}]");
        // cancelNotification takes a JSON array of ids; cancelling 4 must remove only that alarm
        // and leave the one for 5.
        platform().cancelNotification("[4]");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(5, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("id", 0));
    }

    @Test
    public void withNotificationsOffTheFirstStartAsksOnceAndALaterStartDoesNot() {
        shadowOf(notificationManager()).setNotificationsEnabled(false);
        Platform platform = platform();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Exactly POST_NOTIFICATIONS is requested, under the same request code that the settings
        // screen uses in the next test.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        assertEquals(Platform.REQUEST_NOTIFICATION_SETTINGS, request.requestCode);
        // -1 on the start that asked and 0 on a later start that did not; the next test shows the
        // state turns to 1 once the settings screen returns with notifications on.
        assertEquals(-1, platform.getNotificationState());

        // A Platform on a later launch must know that the question was already asked, so it
        // requests nothing.
        AppActivity later = Game.launch().get();
        Platform again = new Platform(later);
        assertNull(shadowOf(later).getLastRequestedPermission());
        assertEquals(0, again.getNotificationState());
    }

    @Test
    public void notificationStateIsQueriedAndUpdatedFromTheSettingsScreen() {
        shadowOf(notificationManager()).setNotificationsEnabled(false);
        Platform platform = platform();
        platform.queryNotificationEnable();
        Game.idle();
        // With notifications off the query yields 1002 false, and only after Game.idle.
        assertEquals(Arrays.asList("1002 false"), Game.callbacks(Platform.class));

        // With notifications off, this opens the app's notification settings screen for a result,
        // addressed by package name.
        platform.requestNotificationPermission();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
        assertEquals("com.valtarix.app", settings.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals(Platform.REQUEST_NOTIFICATION_SETTINGS, settings.requestCode);

        shadowOf(notificationManager()).setNotificationsEnabled(true);
        // Even result code 0, RESULT_CANCELED, is enough for Platform to read the setting again,
        // and notifications were turned on just before, so the state becomes 1.
        shadowOf(activity).callOnActivityResult(Platform.REQUEST_NOTIFICATION_SETTINGS, 0, null);
        assertEquals(1, platform.getNotificationState());
        platform.queryNotificationEnable();
        Game.idle();
        // Callbacks pile up in order, so the list holds the earlier answer followed by 1001 true.
        assertEquals(Arrays.asList("1002 false", "1001 true"), Game.callbacks(Platform.class));
    }

    @Test
    public void sendEmailOpensAMailAppWithSubjectAndBodyOnlyWhenNotEmpty() {
        // The body is empty here while the subject is not, so only the subject is added as an
        // extra.
        platform().sendEmail("{\"to\":\"help@studio.example\",\"subject\":\"Bug\",\"body\":\"\"}");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // An ACTION_SENDTO intent with a bare mailto: address limits the choice to mail apps; the
        // recipient travels in EXTRA_EMAIL instead.
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("help@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(!mail.hasExtra(Intent.EXTRA_TEXT));

        // Without a body key nothing is started at all, unlike an empty body, so a missing key and
        // an empty value are handled differently.
        platform().sendEmail("{\"to\":\"help@studio.example\",\"subject\":\"Bug\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchParametersAreReadOnceAndReplacedByANewIntent() {
        Platform platform = platform();
        assertEquals("{\"from\":\"push\"}", platform.getLaunchParam());
        assertNull(platform.getLaunchParam());

        controller.newIntent(new Intent().putExtra("gift", "g1"));
        // clearLaunchParam after a new intent drops that intent's extras too, so g1 is never
        // handed out.
        platform.clearLaunchParam();
        assertNull(platform.getLaunchParam());
        controller.newIntent(new Intent().putExtra("gift", "g2"));
        // Only the latest intent's extras appear, with nothing left over from g1.
        assertEquals("{\"gift\":\"g2\"}", platform.getLaunchParam());
    }

    @Test
    public void refreshedFcmTokenIsStoredAndReturned() {
        // The token comes from the messaging service rather than the activity. Platform must still
        // answer with it, and it must land under fcm_token, the same key AppActivityTest checks
        // after startup.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("refreshed-token");
        assertEquals("refreshed-token", platform().getFCMToken());
        assertEquals("refreshed-token", DeviceHelper.getPreferences(activity).getString("fcm_token", null));
    }
}
