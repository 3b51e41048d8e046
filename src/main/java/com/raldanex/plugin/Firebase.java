/*
 * Sets up Firebase Analytics, Crashlytics and Remote Config for the host. The constructor posts
 * that setup to the UI thread, so logEvent and setUserID may run before the instances exist.
 * Remote Config is fetched and activated once, and getRemoteConfig answers only after that
 * succeeds.
 */
package com.raldanex.plugin;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Firebase extends Plugin {
    private FirebaseAnalytics mFirebaseAnalytics = null;
    private FirebaseCrashlytics crashlytics = null;
    private boolean mRemoteConfigInited = false;
    private Map<String, FirebaseRemoteConfigValue> mABTestMap = null;
    /**
     * Kept so that an id set before setup runs is applied by the setup runnable.
     */
    private String uid = null;

    public Firebase(Context context) {
        super(context);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
                crashlytics = FirebaseCrashlytics.getInstance();
                if (uid != null) {
                    setUserID(uid);
                }
                FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
                    // On failure mRemoteConfigInited stays false, and nothing here tries again.
                    if (task.isSuccessful()) {
                        mABTestMap = remoteConfig.getAll();
                        mRemoteConfigInited = true;
                    }
                });
            }
        });
    }

    /**
     * Expects JSON with the shape {"event":name,"data":{...}}. Values are copied by runtime type:
     * Integer widened to long, Long, Double, Boolean and String. Other types, such as nested
     * objects or null, are skipped. Any exception, including a call made before setup assigns
     * mFirebaseAnalytics, is printed and the event is dropped.
     */
    public void logEvent(String event) {
        try {
            Bundle bundle = new Bundle();

            JSONObject json = new JSONObject(event);
            String eventName = json.getString("event");
            JSONObject data = json.getJSONObject("data");
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value_obj = data.get(key);
                if (value_obj instanceof String)
                    bundle.putString(key, (String) value_obj);
                else if (value_obj instanceof Integer)
                    bundle.putLong(key, (Integer) value_obj);
                else if (value_obj instanceof Long)
                    bundle.putLong(key, (Long) value_obj);
                else if (value_obj instanceof Double)
                    bundle.putDouble(key, (Double) value_obj);
                else if (value_obj instanceof Boolean)
                    bundle.putBoolean(key, (Boolean) value_obj);
            }
            mFirebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * key is a JSON array of names, for example ["a","b"]. The result maps each name found to its
     * string value and leaves unknown names out. It returns null before a successful fetch or when
     * key is not an array.
     */
    public String getRemoteConfig(String key) {
        if (!mRemoteConfigInited) {
            return null;
        }
        if (mABTestMap == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        JSONArray array;
        try {
            array = new JSONArray(key);
        } catch (JSONException e) {
            return null;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                String item = array.getString(i);

                FirebaseRemoteConfigValue value = mABTestMap.get(item);
                if (value != null) {
                    obj.put(item, value.asString());
                    continue;
                }
            } catch (JSONException ignored) {
            }
        }
        return obj.toString();
    }

    public boolean isRemoteConfigFetched() {
        return mRemoteConfigInited;
    }

    /**
     * Stores the id first, then applies it to whichever instances already exist.
     */
    public void setUserID(String id) {
        uid = id;
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserId(id);
        }
        if (crashlytics != null) {
            crashlytics.setUserId(id);
        }
    }
}
