/*
 * Connects the plugin layer to the Adjust SDK. onApplicationCreate configures the SDK with the
 * Application and installs listeners that store the device adid and the latest session response in
 * static fields. It also forwards each activity's resume and pause to the SDK. Instance methods
 * read those fields under a lock on the class, return the attribution as JSON and send custom
 * events described by a JSON string. trackAdRevenue reports ad revenue under the AppLovin MAX
 * source.
 */
package com.raldanex.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;

import java.util.Iterator;

import org.json.JSONObject;

public class Adjust extends Plugin implements PluginListener {
    /**
     * Cached adid, filled by the session and attribution listeners or by getAdjustID, and always
     * accessed under the Adjust class lock.
     */
    private static String adjust_id = null;
    /**
     * Raw JSON response of the latest session tracking, whether it succeeded or failed; null until
     * the first one arrives.
     */
    public static String init_result = null;

    public Adjust(Context context) {
        super(context);
    }
    /**
     * Copies the current attribution field by field into a JSON object. If getAttribution returns
     * null, the field access throws and the catch returns an empty string.
     */
    public String getAdjustAttribution() {
        AdjustAttribution a = com.adjust.sdk.Adjust.getAttribution();
        JSONObject data = new JSONObject();
        try {
            data.put("trackerToken", a.trackerToken);
            data.put("trackerName",a.trackerName);
            data.put("network",a.network);
            data.put("campaign",a.campaign);
            data.put("adgroup",a.adgroup);
            data.put("creative",a.creative);
            data.put("clickLabel", a.clickLabel);
            data.put("adid",a.adid);
            data.put("costType",a.costType);
            data.put("costAmount",a.costAmount);
            data.put("costCurrency",a.costCurrency);
            data.put("fbInstallReferrer", a.fbInstallReferrer);
            return data.toString();
        } catch (Exception ex) {
            return "";
        }
    }
    /**
     * Returns the cached id when set. Otherwise it asks the SDK and caches only a non-blank
     * answer, but still returns what the SDK gave, which may be null or blank, so a later call
     * asks again.
     */
    public String getAdjustID() {
        synchronized (Adjust.class) {
            if (adjust_id != null) {
                return adjust_id;
            }
            String adid = com.adjust.sdk.Adjust.getAdid();
            if(adid != null && !adid.trim().isEmpty()) {
                Log.e("Adjust","AdjustID:"+adid);
                adjust_id = adid;
            }
            return adid;
        }
    }
    /**
     * Expects JSON such as
     * {"token":"abc","data":{"k":"v"},"tid":"t1","price":0.99,"currency":"USD"}. Each data entry
     * becomes a callback parameter. When tid is present, price and currency are required. A
     * missing one, or any parse or SDK error, is swallowed and no event is sent.
     */
    public void logEvent(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String ev_token = json.getString("token");
            AdjustEvent ev = new AdjustEvent(ev_token);
            if(json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    ev.addCallbackParameter(key,data.getString(key));
                }
            }
            if(json.has("tid")) {
                double price = json.getDouble("price");
                String currency = json.getString("currency");
                String tid = json.getString("tid");
                ev.setRevenue(price,currency);
                ev.setOrderId(tid);
            }
            com.adjust.sdk.Adjust.trackEvent(ev);
        } catch (Exception ex) {
        }
    }

    /**
     * Always throws, and nothing here catches it, so the exception reaches the caller uncaught.
     */
    public void crashTest() {
        throw new RuntimeException("Test Crash");
    }
    /**
     * The listeners below write the static fields under the same class lock that getAdjustID and
     * getInitResult read with.
     */
    public static void onApplicationCreate(Application application) {
        AdjustConfig config = new AdjustConfig(application, "YOUR_ADJUST_APP_TOKEN", "production");
        // Lets the SDK keep sending tracked data while the app is in the background.
        config.setSendInBackground(true);
        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess) {
                synchronized (Adjust.class) {
                    String adid = adjustSessionSuccess.adid;
                    // Blank adids are ignored, so a cached id is never overwritten by an empty
                    // one.
                    if (adid != null && !adid.trim().isEmpty()) {
                        adjust_id = adid;
                    }
                    init_result = adjustSessionSuccess.jsonResponse.toString();
                }
                Log.e("Adjust","TrackingSuccess:"+adjustSessionSuccess.jsonResponse.toString());
            }
        });
        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure adjustSessionFailure) {
                synchronized (Adjust.class) {
                    // An error while reading the failure response is swallowed and leaves
                    // init_result unchanged.
                    try {
                        init_result = adjustSessionFailure.jsonResponse.toString();
                        Log.e("Adjust","TrackingFailure:"+adjustSessionFailure.jsonResponse.toString());
                    } catch (Exception ex) {
                    }
                }
            }
        });
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                synchronized (Adjust.class) {
                    String adid = adjustAttribution.adid;
                    if (adid != null && !adid.trim().isEmpty()) {
                        adjust_id = adid;
                    }
                }
            }
        });
        com.adjust.sdk.Adjust.onCreate(config);
        // Forwards every activity's resume and pause to the SDK for session tracking; the other
        // activity events are ignored.
        application.registerActivityLifecycleCallbacks(
                new AdjustLifecycleCallbacks()
        );

    }
    /**
     * Returns the latest session response, or null if none has arrived yet.
     */
    public String getInitResult() {
        synchronized (Adjust.class) {
            return init_result;
        }
    }

    /**
     * These Plugin hooks do nothing; resume and pause reach the SDK through
     * AdjustLifecycleCallbacks instead.
     */
    @Override
    public void onStart() {

    }
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Returns false for every request, so this plugin handles no activity result.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            com.adjust.sdk.Adjust.onResume();
        }
        @Override
        public void onActivityPaused(Activity activity) {
            com.adjust.sdk.Adjust.onPause();
        }
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override
        public void onActivityStarted(Activity activity) {}
        @Override
        public void onActivityStopped(Activity activity) {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
    /**
     * Static, so it can be called without an instance. rev is sent as given and labelled USD, with
     * the network, ad unit and placement attached.
     */
    public static void trackAdRevenue(double rev, String network,String ad_unit_id, String placement) {
        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("applovin_max_sdk");
        adjustAdRevenue.setRevenue(rev, "USD");
        adjustAdRevenue.setAdRevenueNetwork(network);
        adjustAdRevenue.setAdRevenueUnit(ad_unit_id);
        adjustAdRevenue.setAdRevenuePlacement(placement);
        com.adjust.sdk.Adjust.trackAdRevenue(adjustAdRevenue);
    }
}
