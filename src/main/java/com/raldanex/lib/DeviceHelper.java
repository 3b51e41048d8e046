/*
 * Gathers device details for the app: an FCM token kept in the private "config" preferences and
 * mirrored in a static cache, the Android ID, the advertising ID read through reflection, a random
 * UUID, and whether the app's process is in the foreground. The Firebase classes in this package
 * store tokens through setFCMToken. Lookups swallow their errors and return null or false instead.
 */
package com.raldanex.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.UUID;

public class DeviceHelper {
    public static final String ConfigKey = "config";

    public static String getFCMToken(Context context) {
        // Preferences are read only while the cache is null, so an absent token is looked up again
        // on each call.
        if (fcm_token_cache == null && context != null) {
            fcm_token_cache = getPreferences(context).getString("fcm_token", null);
        }
        return fcm_token_cache;
    }

    protected static void setFCMToken(Context context, String token) {
        SharedPreferences preferences = getPreferences(context);
        // commit writes synchronously, before the cache is updated.
        preferences.edit().putString("fcm_token", token).commit();
        fcm_token_cache = token;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(ConfigKey, Context.MODE_PRIVATE);
    }

    public static String getAndroidId(Context context) {
        String androidId = null;
        try {
            String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (value != null) {
                // Both fixed values are mapped to null, since androidId is still null at this
                // point.
                if ("9774d56d682e549c".equals(value)) {
                    value = androidId;
                } else if (value.equals("00000000")) {
                    value = androidId;
                }
            }

            androidId = value;
        } catch (Exception e) {
        }

        return androidId;
    }

    public static String getAdid(Context c) {
        try {
            Class clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getInfoMethod = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object adInfo = getInfoMethod.invoke(null, c); // static Method
            Method getIdMethod = adInfo.getClass().getMethod("getId");
            boolean isLimited = (boolean) adInfo.getClass().getMethod("isLimitAdTrackingEnabled").invoke(adInfo);
            // With ad tracking limited, null is returned; any reflection or lookup failure also
            // yields null.
            if (!isLimited) {
                return (String) getIdMethod.invoke(adInfo);
            }
        } catch (Throwable e) {
            Log.e("2dx", e.getMessage(), e);
        }

        return null;
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static boolean isTopActivity(Context context) {
        try {
            String packageName = context.getPackageName();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.processName.equals(packageName)) {
                    // Only the process named like the package counts; no match or an exception
                    // yields false.
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Holds the token; stays null until it is set or found in preferences.
     */
    private static String fcm_token_cache;
}
