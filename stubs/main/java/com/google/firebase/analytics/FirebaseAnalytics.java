package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Analytics; no server is reached. Events, with each parameter's type, and
 * the user id are logged.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Map<String, String> values = new TreeMap<>();
        // Null params throws here; Firebase logs null as an event without parameters.
        for (String key : params.keySet()) {
            Object value = params.get(key);
            values.put(key, value + " (" + value.getClass().getSimpleName() + ")");
        }
        Log.i(TAG, "event " + name + " " + values);
    }

    public void setUserId(String id) {
        Log.i(TAG, "user id " + id);
    }
}
