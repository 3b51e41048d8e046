/*
 * Exposes device, app and locale details, local notification scheduling, notification-permission
 * handling, orientation changes, email composing and launch-intent extras to native code as a
 * plugin. The constructor reads package info and the launch intent's extras, then posts onStart to
 * the UI thread; onStart checks whether notifications are enabled, registers the channel and may
 * ask for permission once. Notification status lives in notification_enabled and
 * notification_state, refreshed on resume, on return from settings and on queries, and
 * queryNotificationEnable reports it through onCallback. Alarms are keyed by notification id, so
 * cancelNotification must receive the ids that addNotification scheduled.
 */
package com.raldanex.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.raldanex.lib.DeviceHelper;
import com.raldanex.lib.NotificationReceiver;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Platform extends Plugin implements PluginListener {

    /**
     * Request code used both for the runtime permission request and for the settings screen;
     * onActivityResult matches on it to refresh the notification state.
     */
    public static final int REQUEST_NOTIFICATION_SETTINGS = 145;
    private static final String NOTIFICATION_PERMISSION = "android.permission.POST_NOTIFICATIONS";

    int mVersionCode = 0;
    String mPackageName;
    String mVersionName = "";
    String mDeviceId = null;
    String mAppName = "";

    String appSetId = null;

    AlarmManager alarmManager = null;
    boolean notification_enabled = false;
    /**
     * -1 until determined, 0 when notifications are off, 1 when on.
     */
    int notification_state = -1;
    /**
     * JSON object of the launch or latest intent's extras, held until getLaunchParam or
     * clearLaunchParam empties it; null when there were no extras.
     */
    String intent_string = null;
    /**
     * addNotification and cancelNotification both set this action, so their PendingIntents match
     * and a cancel finds the scheduled alarm.
     */
    String notifyAction;

    public Platform(Context context) {
        super(context);
        mPackageName = mContext.getPackageName();
        // mActivity is set by Plugin only when the context is an Activity.
        alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        notifyAction = mActivity.getPackageName() + ".com.valtarix.notification";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(mPackageName, 0);
            mVersionName = packageInfo.versionName;
            // getLongVersionCode also carries the major version in its high 32 bits; the int cast
            // keeps only the low 32 bits, the same value as versionCode.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // available from api 28
                mVersionCode = (int) packageInfo.getLongVersionCode();  
            } else {
                mVersionCode = packageInfo.versionCode;
            }
            mAppName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // With no extras the bundle is null, keySet throws, the exception is swallowed and
            // intent_string stays null.
            Bundle bundle = mActivity.getIntent().getExtras();
            JSONObject data = new JSONObject();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if(key != null && value != null){
                    data.putOpt(key, value);
                }
            }
            intent_string = data.toString();
        }
        catch (Exception e) {

        }
        // Posting onStart rather than calling it lets the constructor finish first and keeps
        // permission requests on the UI thread.
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    public String getDeviceID() {
        // The result is cached in mDeviceId; if an exception occurs it stays null and the lookup
        // is retried on the next call.
        if (mDeviceId == null) {
            try {
                SharedPreferences sp = DeviceHelper.getPreferences(mContext);
                String deviceId = sp.getString("device_id", null);
                // A stored value of eight zeros is handled the same as no stored value.
                if(deviceId == null || deviceId.equals("00000000")){
                    // Fallback order: advertising id, then appSetId, then the Android id, then a
                    // generated UUID.
                    String adid = DeviceHelper.getAdid(mContext);
                    if(adid == null) {
                        deviceId = appSetId;
                        if(deviceId == null) {
                            deviceId = DeviceHelper.getAndroidId(mContext);
                            if(deviceId == null){
                                deviceId = DeviceHelper.getUUID();
                            }
                        }
                    }else{
                        deviceId = adid;
                    }
                }
                // Persisting the chosen id lets later launches reuse it instead of repeating the
                // fallback chain.
                sp.edit().putString("device_id", deviceId).apply();
                mDeviceId = deviceId;
            } catch (Exception e) {
            }
        }
        return mDeviceId;
    }

	public String getAID(){
        return DeviceHelper.getAdid(mContext);
	}

	public String getBID(){
        // Uses appSetId when it has been set, otherwise the Android id.
        String bid = appSetId;
        if (bid == null) {
            bid = DeviceHelper.getAndroidId(mContext);
        }
        return bid;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public String getPackageName() {
         return mPackageName;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getFCMToken() {
        return DeviceHelper.getFCMToken(mContext);
    }

    public void changedActivityOrientation(String orientation) {
        changedActivityOrientation(mActivity, orientation);
    }

    public String getModel(){
        return android.os.Build.MODEL;
    }

    public String getCountry(){
        return Locale.getDefault().getCountry();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Any other string, including null, leaves the orientation unchanged.
     */
    private static void changedActivityOrientation(Activity activity, String orientation) {
        if("landscape".equals(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else if("portrait".equals(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }
    
    /**
     * Expects a JSON array such as [{"title":"T","body":"B","sub":"","id":3,"delay":60}], which
     * schedules alarm 3 for 60000 ms from now; an entry with a missing key throws inside the inner
     * try and only that entry is skipped.
     */
    public void addNotification(String list) {
        try {   
            JSONArray arr = new JSONArray(list);
            for(int i=0; i<arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                try {

                    String title = obj.getString("title");
                    String desc = obj.getString("body");
                        String subtitle = obj.getString("sub");

                    int notificationIdentifier = obj.getInt("id");
                    long delayMillis = obj.getLong("delay") * 1000;     // convert second to miliseconds
                    // Only delays above one second are scheduled: a delay of 1 gives exactly 1000
                    // ms and is dropped, while 2 gives 2000 ms and is kept.
                    if(delayMillis > 1000) {

                        Intent notificationIntent = new Intent(mContext, NotificationReceiver.class);
                        notificationIntent.setAction(notifyAction);
                        notificationIntent.putExtra("title", title);
                        notificationIntent.putExtra("desc", desc);
                        notificationIntent.putExtra("id", notificationIdentifier);

                        // The notification id doubles as the request code, so each id gets its own
                        // PendingIntent; extras do not take part in PendingIntent matching.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, notificationIdentifier, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                        // RTC_WAKEUP counts from wall-clock time and wakes the device;
                        // setAndAllowWhileIdle may fire in idle mode but is not exact to the
                        // millisecond.
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pendingIntent);
                    }
                } catch (Throwable throwable) { }
            }
        }catch (Exception e) { }
    }

    /**
     * Expects a JSON array of ids such as [3]; it rebuilds the same component, action and request
     * code used in addNotification so the alarm manager recognizes the PendingIntent.
     */
    public void cancelNotification(String list) {
        try {
            JSONArray arr = new JSONArray(list);
            for(int i=0; i<arr.length(); i++) {
                int notificationIdentifier = arr.getInt(i);
                Intent notificationIntent = new Intent(mContext, NotificationReceiver.class);
                notificationIntent.setAction(notifyAction);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, notificationIdentifier, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(pendingIntent);
            }
        }catch (Exception e) {
            
        }
    }

    /**
     * An enabled flag wins over the stored state, so after onResume sees notifications turned on
     * this returns 1 even if notification_state is still 0 or -1.
     */
    public int getNotificationState() {
        if(notification_enabled) {
            return 1;
        }
        return notification_state;
    }

    /**
     * Result goes to native code as callback 1001 with "true" or 1002 with "false", delivered
     * through Plugin.onCallback on the GL thread.
     */
    public void queryNotificationEnable() {
        this.mActivity.runOnUiThread(() -> {
            notification_enabled = checkNotificationPermission(mContext);
            if(notification_enabled){
                onCallback(1001, "true");
            }else {
                onCallback(1002, "false");
            }
            
        });
    }

    public void requestNotificationPermission() {
        this.mActivity.runOnUiThread(() -> {
            // When the system would show a rationale the permission dialog can still be shown, so
            // it is requested again; otherwise the app's notification settings screen is opened.
            if (mActivity.shouldShowRequestPermissionRationale(NOTIFICATION_PERMISSION)) {
                String[] permissions = new String[]{NOTIFICATION_PERMISSION};
                mActivity.requestPermissions(permissions, REQUEST_NOTIFICATION_SETTINGS);
            } else {
                Intent intent = null;
                // The per-app notification settings screen exists from API 26; older versions fall
                // back to the app details page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, mActivity.getPackageName());
                } else {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
                }
                safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(mActivity, intent, REQUEST_NOTIFICATION_SETTINGS);
            }
        });
        
    }

    public static boolean checkNotificationPermission(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void onDestroy() {
    }

    /**
     * Replaces any unconsumed launch extras with this intent's extras, so only the newest intent's
     * data is returned by getLaunchParam.
     */
    public void onNewIntent(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            JSONObject data = new JSONObject();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if(key != null && value != null){
                    data.putOpt(key, value);
                }
            }
            intent_string = data.toString();
        }
        catch (Exception e) {

        }
    }

    public void onPause() {
    }

    /**
     * Re-reads the setting on each resume because the user may have changed it outside the app.
     */
    public void onResume() {
        notification_enabled = checkNotificationPermission(mContext);
    }

    @Override
    public void onStart() {
        notification_enabled = checkNotificationPermission(mContext);
        // Registering the channel happens whether or not notifications are enabled.
        NotificationReceiver.registNotificationChannel(mContext);
        if(!notification_enabled) {
            SharedPreferences sp = mActivity.getPreferences(Context.MODE_PRIVATE );
            // The flag is stored in the activity's private preferences and defaults to true, so
            // the permission is requested automatically at most once per stored preferences.
            boolean needRequest = sp.getBoolean("notification_need_request", true);
            if(needRequest) {
                String[] permissions = new String[]{NOTIFICATION_PERMISSION};
                try {
                    // The flag is written before requesting, so a request that fails or is
                    // dismissed is not repeated on the next start.
                    sp.edit().putBoolean("notification_need_request", false).apply();
                }
                catch (Throwable th){

                }
                mActivity.requestPermissions(permissions, REQUEST_NOTIFICATION_SETTINGS);
            }else {

                // Reached when the one automatic request was already used; the state becomes 0
                // while it is still -1 on the request path.
                notification_state = 0;
            }
        }else {
            notification_state = 1;
        }
    }

    public void onStop() {
    }

    public String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }
    
    /**
     * Expects JSON with "to", "subject" and "body"; a missing key throws while parsing on the
     * caller's thread and no email is composed.
     */
    public void sendEmail(String param) {
        try {
            JSONObject data = new JSONObject(param);
            String to = data.getString("to");
            String subject = data.getString("subject");
            String body = data.getString("body");
            this.mActivity.runOnUiThread(()-> {
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
                    // An empty subject or body is omitted from the intent rather than sent as an
                    // empty extra.
                    if (!subject.isEmpty()) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }
                    if(!body.isEmpty()) {
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                    }
                    safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(mContext, intent);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            });

        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Covers the return from the settings screen opened by requestNotificationPermission.
        if(requestCode == REQUEST_NOTIFICATION_SETTINGS) {
            notification_enabled = checkNotificationPermission(mContext);
            if(notification_enabled) {
                notification_state = 1;
            }
            else {
                notification_state = 0;
            }
        }
        // Always returns false, which makes PluginManager.onActivityResult return false whenever
        // this plugin is registered.
        return false;
    }

    /**
     * One-shot read: the stored extras are returned once and cleared, so a second call returns
     * null until a new intent arrives.
     */
    public String getLaunchParam() {
        String param = intent_string;
        intent_string = null;
        return param;
    }

    public void clearLaunchParam() {
        intent_string = null;
    }

    /**
     * Logs the call, returns without starting anything when the intent is null, passes the intent
     * to the imported brand-safety utility, then starts the activity for a result.
     */
    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent, int requestCode){Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");if (intent == null) return;BrandSafetyUtils.detectAdClick(intent, "com.chukong.cocosplay");
activity.startActivityForResult(intent, requestCode);}
/**
 * Same wrapper pattern as above, but starts the activity from a context without requesting a
 * result.
 */
public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent){Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");if (intent == null) return;BrandSafetyUtils.detectAdClick(intent, "com.chukong.cocosplay");
context.startActivity(intent);}
}
