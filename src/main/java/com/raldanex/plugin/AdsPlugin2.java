/*
 * Connects the AppLovin MAX mediation SDK to the plugin callback channel. initAd parses a JSON
 * config into named AdUnit entries in adUnitsMap, then posts SDK initialization to the main-thread
 * handler. Once the SDK's init callback sets init_flag, fetch and showAd start to act, and
 * enableAdUnit also preloads. Before that, the first two return early and enableAdUnit only flips
 * the unit's flag. Only enabled units preload, and at first that is just the unit named by
 * def_unit. Each SDK listener event finds its unit by matching the ad unit id and is reported to
 * onCallback with one of the integer codes below; a failed load or a hidden ad schedules a reload
 * through fetch.
 */
package com.raldanex.plugin;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the rewarded/interstitial listener and the revenue listener for every unit,
 * because initializeSdkNew passes this object to each AdUnit.createAd.
 */
public class AdsPlugin2 extends Plugin implements MaxRewardedAdListener, MaxAdRevenueListener {
    private static final String TAG = "MaxAds";

    private String sdkKey;
    private String userId;
    /**
     * Keyed by the unit name from the config, so a duplicate name in ad_units replaces the earlier
     * entry. Iteration follows HashMap order, so when several units own the same ad id, the first
     * one found is the one the breaking loops use.
     */
    HashMap<String, AdUnit> adUnitsMap = new HashMap<>();
    /**
     * Bound to the main looper in the constructor. SDK initialization, fetch runnables, the
     * debugger, the consent flow and the delayed DISMISSED callback are all posted here so they
     * run on the main thread.
     */
    Handler handler = null;

    /**
     * Event codes passed to onCallback as its first argument; the lifecycle codes stay below 10
     * and the reporting codes start at 9000.
     */
    public static final int SUCCESS = 0;
    public static final int EARN_REWARD = 1;
    public static final int SHOWN = 2;
    public static final int DISMISSED = 3;
    public static final int FAILED_SHOWN = 4;
    public static final int LOAD_SUCCESS = 5;
    public static final int LOAD_FAILED = 6;
    public static final int START_TO_LOADING = 8;
    public static final int AD_CLICK = 9;

    public static final int ERROR = 9000;
    public static final int IMPRESSION = 9001;
    public static final int REVENUE = 9002;

    /**
     * Read from the config; when true, the consent flow treats the user as being in the GDPR
     * region.
     */
    private boolean debug = false;

    /**
     * Set to true inside the SDK initialization callback and never reset in this class.
     */
    private boolean init_flag = false;
    //region public interface

    public AdsPlugin2(Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper());
    }

    public static void onApplicationCreate(Application application) {

    }

    /**
     * Expects string keys uid, sdk_key and def_unit, a boolean debug, and an ad_units array whose
     * entries each hold name, rewarded and interstitial ids. A missing key or bad JSON lands in
     * the catch, which only logs. Fields and units assigned before the failure keep their values,
     * and initialization is not posted.
     */
    public void initAd(String adsJson) {
        try {
            JSONObject json = new JSONObject(adsJson);
            String user_id = json.getString("uid");
            String sdk_key = json.getString("sdk_key");
            boolean debug = json.getBoolean("debug");
            String def_unit = json.getString("def_unit");
            this.sdkKey = sdk_key;
            this.userId = user_id;
            this.debug = debug;

            JSONArray jsonArray = json.getJSONArray("ad_units");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String inter_id = jsonObject.getString("interstitial");
                String reward_id = jsonObject.getString("rewarded");
                String name = jsonObject.getString("name");
                AdUnit adUnit = new AdUnit(name, reward_id, inter_id);
                // Example: with def_unit "main" and units "main" and "alt", only "main" starts
                // enabled; "alt" waits for enableAdUnit("alt").
                if (name.equals(def_unit)) {
                    adUnit.setEnable(true);
                }
                adUnitsMap.put(name, adUnit);
            }
            // Posted rather than called directly, so init_flag stays false until the SDK later
            // reports back on its callback.
            handler.post(this::initializeSdkNew);
        } catch (Exception exception) {
            Log.e(TAG, Objects.requireNonNull(exception.getMessage()));
        }
    }

    public void initializeSdkNew() {
        // User id and the terms/privacy consent flow are set on the shared SDK settings before
        // initialize, so they are in place when the SDK starts.
        AppLovinSdkInitializationConfiguration initConfig =
                AppLovinSdkInitializationConfiguration.builder(sdkKey, mContext)
                        .setMediationProvider("max")
                        .build();
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(mContext).getSettings();
        settings.setUserIdentifier(userId);
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
        settings.getTermsAndPrivacyPolicyFlowSettings()
                .setPrivacyPolicyUri(Uri.parse("https://www.game-studio.example/privacy_policy.html"));
        settings.getTermsAndPrivacyPolicyFlowSettings()
                .setTermsOfServiceUri(Uri.parse("https://www.game-studio.example/#terms_of_service"));
        if (debug) {
            settings.getTermsAndPrivacyPolicyFlowSettings()
                    .setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR);
        }
        // Initialize the AppLovin SDK
        AppLovinSdk.getInstance(mContext).initialize(initConfig, appLovinSdkConfiguration -> {
            // AppLovin SDK is initialized, start loading ads
            init_flag = true;
            // createAd runs for every unit, disabled ones included, with this plugin as listener.
            // enableAdUnit later preloads without calling createAd, so it depends on this step;
            // only enabled units start loading here.
            for (AdUnit adUnit : adUnitsMap.values()) {
                adUnit.createAd(this);

                if (!adUnit.isEnable()) {
                    continue;
                }
                adUnit.preloadRewardedAd();
                adUnit.preloadInterstitialAd();
            }
        });
    }

    /**
     * With an ad unit id, schedules a preload of just the matching format on the first enabled
     * unit that owns the id. With null or empty, schedules both formats on every enabled unit.
     * delay is in seconds. Nothing happens before init_flag is set or when no enabled unit owns
     * the id.
     */
    public void fetch(int delay, String adunit) {
        if (!init_flag) {
            return;
        }

        Runnable runnable = null;
        if (adunit != null && !adunit.isEmpty()) {

            for (AdUnit adUnit : adUnitsMap.values()) {
                if (!adUnit.isEnable()) {
                    continue;
                }
                // hasAdUnitId returns the format that owns the id, or TYPE_NONE, which matches
                // neither branch, so the search goes on.
                int index = adUnit.hasAdUnitId(adunit);
                if (index == AdPlayInfo.TYPE_INTERSTITIAL) {
                    runnable = adUnit::preloadInterstitialAd;
                    Log.e(TAG, "fetch TYPE_INTERSTITIAL " + adUnit.getName());
                    break;
                } else if (index == AdPlayInfo.TYPE_REWARDED) {
                    runnable = adUnit::preloadRewardedAd;
                    Log.e(TAG, "fetch TYPE_REWARDED " + adUnit.getName());
                    break;
                }
            }
        } else {
            Log.e(TAG, "fetch all");
            // The enabled check runs when the runnable executes, not now, so a unit enabled during
            // the delay is included.
            runnable = () -> {
                for (AdUnit adUnit : adUnitsMap.values()) {
                    if (!adUnit.isEnable()) {
                        continue;
                    }
                    adUnit.preloadRewardedAd();
                    adUnit.preloadInterstitialAd();
                }
            };
        }
        if (runnable == null) {
            return;
        }
        // Example: delay 4 posts after 4000 ms; multiplying by a long keeps large delays from
        // overflowing int. Zero or negative posts at once.
        if (delay > 0) handler.postDelayed(runnable, delay * 1000L);
        else handler.post(runnable);
    }

    /**
     * Unknown names and already enabled units are ignored, so repeated calls trigger no extra
     * preloads.
     */
    public void enableAdUnit(String name) {
        AdUnit adUnit = adUnitsMap.get(name);
        if (adUnit == null) {
            return;
        }
        if (adUnit.isEnable()) {
            return;
        }
        adUnit.setEnable(true);
        // Before init only the flag changes; the init callback then preloads this unit with the
        // other enabled ones.
        if (init_flag) {
            adUnit.preloadRewardedAd();
            adUnit.preloadInterstitialAd();
        }
    }

    /**
     * Both wrappers pass straight to fetch; the unit id alone decides which format is preloaded,
     * and null or empty preloads everything.
     */
    public void fetchVideo(int delay, String adunit) {
        Log.e(TAG, "fetchVideo called");
        fetch(delay, adunit);
    }

    public void fetchInter(int delay, String adunit) {
        Log.e(TAG, "fetchInter called");
        fetch(delay, adunit);
    }

    public void test() {
        handler.post(() -> {
            // Uses the activity rather than mContext to get the SDK instance, and runs on the main
            // thread through the handler.
            AppLovinSdk.getInstance(mActivity).showMediationDebugger();
        });
    }

    public void showConsentFlow() {
        handler.post(() -> {
            // Shows the consent prompt to an existing user; the completion callback ignores any
            // error it is given.
            AppLovinSdk.getInstance(mActivity).getCmpService().showCmpForExistingUser(mActivity, appLovinCmpError -> {
            });
        });
    }

    /**
     * Describes the ad being shown. showAd sets it just before playing, onUserRewarded and
     * onAdHidden read its replace flag, and onAdHidden clears it when the hidden ad belongs to a
     * known unit.
     */
    private AdPlayInfo playInfo = null;

    /**
     * Expects name, trans_data, tp and replace. Returns false before init, for an unknown or
     * disabled unit, or on bad JSON; otherwise it returns the unit's play result. tp equal to
     * TYPE_REWARDED plays the rewarded ad, and any other value plays the interstitial.
     */
    public boolean showAd(String adJson) {
        if (!init_flag) {
            return false;
        }

        Log.d("TAG", "[showAd] is called");
        try {
            JSONObject jsonObject = new JSONObject(adJson);
            AdPlayInfo playInfo = new AdPlayInfo();

            String unit_name = jsonObject.getString("name");
            String transparent_data = jsonObject.getString("trans_data");
            int ad_type = jsonObject.getInt("tp");
            boolean replace = jsonObject.getBoolean("replace");
            playInfo.setAdUnitName(unit_name);
            playInfo.setAdType(ad_type);
            playInfo.setReplace(replace);

            if (adUnitsMap.containsKey(unit_name)) {
                AdUnit adUnit = adUnitsMap.get(unit_name);

                if (!adUnit.isEnable()) {
                    return false;
                }
                // Stored only after the unit checks pass, so a rejected request leaves the
                // previous playInfo in place.
                this.playInfo = playInfo;
                return ad_type == AdPlayInfo.TYPE_REWARDED ?
                        adUnit.playRewardedAd(transparent_data, mActivity) :
                        adUnit.playInterstitialAd(transparent_data, mActivity);
            }
        } catch (Exception exception) {
            Log.e(TAG, "[showAd]" + exception.getMessage());
        }
        return false;
    }

    /**
     * Entries are separated by commas. An empty map gives "[]".
     */
    public String getAllAdState() {
        StringBuilder msg = new StringBuilder("[");
        for (AdUnit adUnit : adUnitsMap.values()) {
            // Each unit adds one entry from getMsg for its rewarded format. The comma is added
            // once the builder holds more than the opening bracket; for example, two units give
            // "[a,b]".
            msg.append(msg.length() > 1 ? "," : "").append(adUnit.getMsg(AdPlayInfo.TYPE_REWARDED, true));
        }
        msg.append(']');
        return msg.toString();
    }

    /**
     * Expects name and tp. An unknown name or bad JSON returns an empty string, not null.
     */
    public String getAdUnitState(String adJson) {
        String msg = "";
        try {
            JSONObject jsonObject = new JSONObject(adJson);
            String adUnitName = jsonObject.getString("name");
            int ad_type = jsonObject.getInt("tp");
            if (adUnitsMap.containsKey(adUnitName)) {
                AdUnit adUnit = adUnitsMap.get(adUnitName);
                msg = adUnit.getMsg(ad_type, true);
            }
        } catch (Exception exception) {
            Log.e(TAG, exception.getMessage());
        }
        return msg;
    }

    //endregion public interface

    //region rewarded ad callback

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // Sends EARN_REWARD once, for the first unit owning the id. When the current playInfo has
        // replace set, nothing is sent here; onAdHidden grants the reward instead when an
        // interstitial closes.
        String adUnitId = ad.getAdUnitId();
        for (AdUnit adUnit : adUnitsMap.values()) {
            int index = adUnit.hasAdUnitId(adUnitId);
            if (index == AdPlayInfo.TYPE_NONE) {
                continue;
            }
            if (playInfo != null && playInfo.replace) { // replace
                Log.d(TAG, "[onUserRewarded] no reward");
                break;
            }
            String msg = adUnit.getMsg(index);
            onCallback(EARN_REWARD, msg);
            break;
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        try {
            String adUnitId = ad.getAdUnitId();
            double revenue = ad.getRevenue();
            String msg = "";
            for (AdUnit adUnit : adUnitsMap.values()) {
                // setRev is given the ad's revenue and returns the owning format or TYPE_NONE. A
                // match resets that format's retry counter, which the backoff in onAdLoadFailed
                // uses, and ends its loading state.
                int index = adUnit.setRev(adUnitId, revenue);
                if (index != AdPlayInfo.TYPE_NONE) {
                    msg = adUnit.getMsg(index);
                    if (index == AdPlayInfo.TYPE_REWARDED) {
                        adUnit.rewardedAdLoadingFinish();
                        adUnit.setRewardedRetryAttempt(0);
                    } else {
                        adUnit.setInterstitialRetryAttempt(0);
                        adUnit.interstitialAdLoadingFinish();
                    }
                    break;
                }
            }
            Log.d(TAG, "[onAdLoaded]" + msg);
            // LOAD_SUCCESS is sent even when no unit matched, in which case msg is empty.
            onCallback(LOAD_SUCCESS, msg);
        } catch (Exception exception) {
            Log.e(TAG, "[onAdLoaded]" + exception.getMessage());
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        try {
            String adUnitId = ad.getAdUnitId();
            // This loop does not break, so every unit sharing the id reports SHOWN; onAdClicked
            // and onAdDisplayFailed behave the same way.
            for (AdUnit adUnit : adUnitsMap.values()) {
                int index = adUnit.hasAdUnitId(adUnitId);
                if (index != AdPlayInfo.TYPE_NONE) {
                    String msg = adUnit.getMsg(index);
                    Log.e(TAG, "[onAdDisplayed]" + msg);
                    onCallback(SHOWN, msg);
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, "[onAdDisplayed]" + exception.getMessage());
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        String adUnitId = ad.getAdUnitId();

        String msg = "";
        // index keeps the last value checked. It is only used when unit is non-null, and then it
        // is the matched format.
        int index = 0;
        AdUnit unit = null;

        for (AdUnit adUnit : adUnitsMap.values()) {
            index = adUnit.hasAdUnitId(adUnitId);
            if (index != AdPlayInfo.TYPE_NONE) {
                unit = adUnit;
                msg = adUnit.getMsg(index);
                break;
            }
        }

        // When the hidden ad belongs to no known unit, playInfo stays set.
        if (playInfo != null && unit != null) {
            // an interstitial shown in place of a rewarded ad grants the reward on close
            if (index == AdPlayInfo.TYPE_INTERSTITIAL && playInfo.replace) {
                onCallback(EARN_REWARD, msg);
            }
            playInfo = null;
        }

        String player_msg = msg;
        // DISMISSED goes out 100 ms later through the handler, after any EARN_REWARD sent above.
        // msg is copied to a final local so the lambda can capture it.
        handler.postDelayed(() -> {
            onCallback(DISMISSED, player_msg);
        }, 100);

        // Passing a delay of -1 posts the reload of this id at once, and only if its unit is
        // enabled.
        fetch(-1, adUnitId);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        String adUnitId = ad.getAdUnitId();
        for (AdUnit adUnit : adUnitsMap.values()) {
            int index = adUnit.hasAdUnitId(adUnitId);
            if (index != AdPlayInfo.TYPE_NONE) {
                String msg = adUnit.getMsg(index);
                onCallback(AD_CLICK, msg);
            }
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // There is no break, so each unit owning the id counts the failure, ends its loading state
        // and reports LOAD_FAILED.
        for (AdUnit adUnit : adUnitsMap.values()) {
            int index = adUnit.hasAdUnitId(adUnitId);
            if (index == AdPlayInfo.TYPE_NONE) {
                continue;
            }

            int retryAttempt = 0;

            if (index == AdPlayInfo.TYPE_REWARDED) {
                retryAttempt = adUnit.getRewardedRetryAttempt() + 1;
                adUnit.setRewardedRetryAttempt(retryAttempt);
                adUnit.rewardedAdLoadingFinish();
            } else if (index == AdPlayInfo.TYPE_INTERSTITIAL) {
                retryAttempt = adUnit.getInterstitialRetryAttempt() + 1;
                adUnit.setInterstitialRetryAttempt(retryAttempt);
                adUnit.interstitialAdLoadingFinish();
            }
            // Exponential backoff in seconds: failure 1 waits 2 s, then 4, 8, 16, up to 64. A
            // success resets the count. The reload happens only if the unit is enabled.
            fetch((int) Math.pow(2, Math.min(6, retryAttempt)), adUnitId);
            String msg = adUnit.getMsg(index);
            Log.e(TAG, "[onAdLoadFailed]" + msg);
            onCallback(LOAD_FAILED, msg);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        String adUnitId = ad.getAdUnitId();
        for (AdUnit adUnit : adUnitsMap.values()) {
            int index = adUnit.hasAdUnitId(adUnitId);
            if (index != AdPlayInfo.TYPE_NONE) {
                // Schedules a reload of the same id after 3 seconds, then reports FAILED_SHOWN.
                fetch(3, adUnitId);
                String msg = adUnit.getMsg(index);
                onCallback(FAILED_SHOWN, msg);
            }
        }
    }

    //endregion rewarded ad callback

    //region max revenue callback

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // The report and the analytics event sit in separate try blocks, so a failure in one does
        // not stop the other. The REVENUE message is JSON with the keys rev, net, ad and place.
        try {
            Log.e(TAG, ad.toString());
            Adjust.trackAdRevenue(ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement());
            JSONObject msgJson = new JSONObject();
            msgJson.put("rev", ad.getRevenue());
            msgJson.put("net", ad.getNetworkName());
            msgJson.put("ad", ad.getAdUnitId());
            msgJson.put("place", ad.getPlacement());
            onCallback(REVENUE, msgJson.toString());
        } catch (Exception ignored) {
        }

        try {
            Bundle params = new Bundle();
            double revenue = ad.getRevenue();

            // Sends the standard ad_impression event with the currency fixed to USD; a failure
            // here is silently dropped.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);

            params.putString("ad_platform", "appLovin");

            // Ad's source, e.g. ADMOB, FACEBOOK, etc. (String)
            params.putString("ad_source", ad.getNetworkName());

            //Ad's ad unit name
            params.putString("ad_unit_name", ad.getAdUnitId());

            //Ad's ad format (String)
            params.putString("ad_format", ad.getFormat().getDisplayName());

            //Value of this ad impression, e.g. 1.30 (Double)
            params.putDouble("value", revenue);

            // Currency of this ad impression, e.g. USD. (String)
            params.putString("currency", "USD");

            firebaseAnalytics.logEvent("ad_impression", params);
        } catch (Exception ignored) {
        }
    }

    //endregion max revenue callback
}
