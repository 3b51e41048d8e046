package com.adjust.sdk;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Adjust SDK (ad attribution service); no server is reached. onCreate keeps the
 * config; the first onResume tracks a session: the success listener gets the adid of this device
 * (made once and kept in preferences) and the attribution listener an organic attribution.
 * Events and ad revenue are logged.
 */
public class Adjust {
    private static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static String adid;
    private static AdjustAttribution attribution;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        adid = null;
        attribution = null;
    }

    public static void onResume() {
        if (config == null || adid != null) {
            return;
        }
        SharedPreferences sp = config.context.getSharedPreferences("adjust", 0);
        adid = sp.getString("adid", null);
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("adid", adid).apply();
        }
        AdjustSessionSuccess success = new AdjustSessionSuccess();
        success.adid = adid;
        success.jsonResponse = new JSONObject();
        try {
            success.jsonResponse.put("adid", adid).put("app_token", config.appToken)
                    .put("environment", config.environment).put("message", "Session tracked");
        } catch (JSONException e) {
        }
        attribution = new AdjustAttribution();
        attribution.trackerName = "Organic";
        attribution.network = "Organic";
        attribution.adid = adid;
        final AdjustConfig tracked = config;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (tracked.sessionSucceededListener != null) {
                tracked.sessionSucceededListener.onFinishedSessionTrackingSucceeded(success);
            }
            if (tracked.attributionChangedListener != null) {
                tracked.attributionChangedListener.onAttributionChanged(attribution);
            }
        });
    }

    /**
     * Empty here; the SDK's onPause tells it the app has gone to the background.
     */
    public static void onPause() {
    }

    public static String getAdid() {
        return adid;
    }

    public static AdjustAttribution getAttribution() {
        return attribution;
    }

    /**
     * Every event is logged, even one repeating an earlier order id, which the SDK drops as a
     * duplicate.
     */
    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "event " + event.eventToken + " " + event.callbackParameters
                + (event.orderId == null ? "" : " revenue " + event.revenue + " " + event.currency + " order " + event.orderId));
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.i(TAG, "ad revenue " + adRevenue.source + " " + adRevenue.revenue + " " + adRevenue.currency
                + " " + adRevenue.network + " " + adRevenue.unit + " " + adRevenue.placement);
    }
}
