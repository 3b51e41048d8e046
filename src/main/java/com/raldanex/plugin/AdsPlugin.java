/*
 * Wraps AppLovin MAX interstitial and rewarded ads and reports each ad event through onCallback as
 * a numeric code plus either a format tag or a JSON string. initAd reads unit ids, the SDK key,
 * the user id and the debug flag from JSON, then posts SDK initialization to the main thread. When
 * initialization completes, both ad objects are created and their first loads start, and only then
 * does is_sdk_inited turn true, which gates the show, fetch and readiness methods. Listener
 * callbacks tell formats apart by comparing the ad's unit id with interstitial_ad_unit_id, and any
 * other id is handled as rewarded. Dismissed ads are refetched at once, and failed loads are
 * retried with a growing delay through fetchInter and fetchVideo.
 */
package com.raldanex.plugin;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsPlugin extends Plugin implements MaxAdListener,MaxRewardedAdListener, MaxAdRevenueListener {
    /**
     * log tag
     */
    public static final String TAG = "MaxAds";
    /**
     * Most callback codes carry one of these two strings so the receiver can tell which ad format
     * the event belongs to.
     */
    public static final String TAG_INTERSTITIAL = "interstitial";
    public static final String TAG_REWARDED = "rewarded";
    /**
     * callback code
     */
    public static final int SUCCESS = 0;
    /**
     * Event codes passed as the first argument of onCallback; with LOAD_SUCCESS and REVENUE the
     * second argument is a JSON string rather than a format tag.
     */
    public static final int EARN_REWARD = 1;
    public static final int SHOWN = 2;
    public static final int DISMISSED = 3;
    public static final int FAILED_SHOWN = 4;
    public static final int LOAD_SUCCESS = 5;
    public static final int LOAD_FAILED = 6;
    public static final int PLAY_FINISH = 7;
    public static final int START_TO_LOADING = 8;
    public static final int AD_CLICK = 9;

    public static final int ERROR = 9000;


    public static final int IMPRESSION   = 9001;
    public static final int REVENUE    = 9002;
    /**
     * Each flag turns true on the first successful load of its format, so only that first
     * LOAD_SUCCESS payload gets "first": true.
     */
    boolean  is_first_inter_loaded = false;
    boolean is_first_rew_loaded = false;
    Handler handler = null;
    boolean is_sdk_inited = false;
    String interstitial_ad_unit_id = "";
    boolean inter_loading = false;
    String rewardedad_unit_id ="";
    String sdk_key ="";
    /**
     * Cached rewarded readiness: isVideoLoaded returns it inside its 2.5 s window, and fetchVideo,
     * onAdLoaded, onAdHidden and onAdLoadFailed update it.
     */
    boolean is_video_loaded = false;

    private String uid="";

    private MaxInterstitialAd interstitialAd ;
    private int interstitial_retryAttempt;
    boolean reward_loading=false;
    private  MaxRewardedAd rewardedAd;
    private int rewarded_retryAttempt;

    /**
     * Set in the SDK init callback when the consent-flow geography is GDPR; getGDPRCheckInfo
     * reports it.
     */
    boolean need_check = false;
    boolean isset_gdpr_grant = false;
    boolean gdpr_grant = false;


    /**
     * Time in milliseconds of the last real isReady query made by isVideoLoaded, which starts its
     * 2.5 s cache window.
     */
    long last_loaded_query = 0;
    public AdsPlugin(Context context) {
        super(context);
        // Bound to the main looper so SDK work posted from any calling thread runs on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }


    /**
     * The three string fields are cleared first, but sdk_key is not. If a key is missing or the
     * text is not JSON, parsing stops at that key, so earlier fields keep their new values and
     * later ones keep their current ones. For example, JSON without "uid" sets both unit ids and
     * the SDK key, leaves uid empty and leaves _is_test unchanged.
     */
    public void initAd(String jsonstr){
        interstitial_ad_unit_id = "";
        rewardedad_unit_id ="";
        uid="";

        try {
            JSONObject obj = new JSONObject(jsonstr);
            interstitial_ad_unit_id = obj.getString("interstitial");
            rewardedad_unit_id = obj.getString("rewarded");
            sdk_key = obj.getString("sdk_key");
            uid  = obj.getString("uid");
            _is_test = obj.getBoolean("debug");
        }
        catch (Exception e)
        {
            /// not json data
        }

        // Initialization is posted even when parsing failed, using whatever values the fields hold
        // at that point.
        handler.post(this::initializeSdkNew);
    }




    public void test() {

        // Opens the SDK's mediation debugger on the main thread, using the activity rather than
        // the context.
        handler.post(() -> AppLovinSdk.getInstance( mActivity ).showMediationDebugger());

    }

    boolean    _is_test = false;
    /**
     * The user identifier and the terms and privacy flow settings are written to the SDK settings
     * before initialize is called with the configuration built from sdk_key.
     */
    public void initializeSdkNew() {
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(sdk_key, mContext )
                .setMediationProvider( "max" )
                .build();

        AppLovinSdkSettings settings = AppLovinSdk.getInstance(mContext).getSettings();
        settings.setUserIdentifier(uid);
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
        settings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri( Uri.parse( "https://www.studio.example/privacy_policy.html" ) );
        settings.getTermsAndPrivacyPolicyFlowSettings().setTermsOfServiceUri( Uri.parse( "https://www.studio.example/#terms_of_service") );

        // In debug mode the user's geography is forced to GDPR so the consent flow can be
        // exercised from any location.
        if ( _is_test )
        {
            settings.getTermsAndPrivacyPolicyFlowSettings().setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR);
        }

// Initialize the SDK with your configuration
        AppLovinSdk.getInstance(mContext).initialize(initConfig, sdkConfiguration -> {
            // The ad objects are created before is_sdk_inited is set, so callers never reach a
            // null interstitialAd or rewardedAd through the gated methods.
            need_check = sdkConfiguration.getConsentFlowUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
            // Start loading ads
            createInterstitialAd();
            createRewardedAd();
            is_sdk_inited= true;
        });
    }
    public void showConsentFlow()
    {
        // Shows the consent dialog again for an existing user; the error result is ignored.
        handler.post(() -> AppLovinSdk.getInstance(mActivity).getCmpService().showCmpForExistingUser(mActivity, (error) -> {



        }));
    }

    /**
     * Returns false only before SDK initialization. True means a show attempt was scheduled on the
     * UI thread, and the real outcome arrives later as SHOWN or FAILED_SHOWN.
     */
    public boolean showVideoAd(String place_id)
    {

        if (!is_sdk_inited)
        {
            return  false;

        }
        mActivity.runOnUiThread(() -> {

            try {
                if (rewardedAd.isReady())
                {
                    rewardedAd.showAd(place_id,mActivity);
                }
                else{
                    onCallback(FAILED_SHOWN, TAG_REWARDED);
                }
            }
            catch (Exception e)
            {
                 Log.e(TAG,"showVidedad",e);
                onCallback(FAILED_SHOWN, TAG_REWARDED);
            }



        });
        return true;

    }

    public boolean showAd(String place_id)
    {
        if (!is_sdk_inited)
        {
            return  false;
        }

        Log.e(TAG,"show Interstitial ad is called");
        mActivity.runOnUiThread(() -> {

            try {
                if (interstitialAd.isReady())
                {
                    interstitialAd.showAd(place_id,mActivity);
                    // Watchdog: skip_interad is set to true right after this is posted, and
                    // onAdDisplayed clears it. If the ad displays after 1 s, the check at 5 s
                    // finds false and stays silent; otherwise FAILED_SHOWN is reported.
                    handler.postDelayed(()->{
                        if( skip_interad )
                            onCallback(FAILED_SHOWN, TAG_INTERSTITIAL);
                    },5000);
                    skip_interad =true;
                }
                else{
                    onCallback(FAILED_SHOWN, TAG_INTERSTITIAL);
                }
            }
            catch (Exception e)
            {

                Log.e(TAG,"showAd",e);

                onCallback(FAILED_SHOWN, TAG_INTERSTITIAL);
            }



        });
        return true;

    }

    /**
     * Queries the SDK at most once every 2.5 s. Calls at 0 s and 1 s give the same cached answer,
     * and a call at 3 s queries again. Any exception gives false.
     */
    public boolean isVideoLoaded(String place_id)
    {
        try {


            if (mActivity == null || !is_sdk_inited) {
                return false;
            }

/// 2.5s cache
            if ( (System.currentTimeMillis()-last_loaded_query)< 2500)
            {
                return is_video_loaded;
            }

            last_loaded_query = System.currentTimeMillis();
            boolean is_ready = rewardedAd.isReady();
            Log.d("TAG", "isVideoLoaded:" + is_ready);
            is_video_loaded = is_ready;
            return is_ready;
        }
        catch (Exception e)
        {
            return  false;
        }
    }

    /**
     * The timeout is in seconds, and a value of 0 or less runs on the next pass of the main loop.
     * The runnable starts a load only if no ad is ready; otherwise it marks the video as loaded.
     */
    public void fetchVideo(int timeout)
    {
        if (!is_sdk_inited)
        {
            return ;
        }
        Runnable r = ()->
        {
            if (!rewardedAd.isReady())
            {
                rewardedAd.loadAd();
                onCallback(START_TO_LOADING, TAG_REWARDED);
                Log.e(TAG,"预加载激励视频");
                is_video_loaded = false;
            }
            else
            {
                reward_loading = false;
                is_video_loaded =true;
            }
        };
        // Set before the runnable runs; afterwards it is cleared by the runnable when an ad is
        // already ready, or by onAdLoaded or onAdLoadFailed.
        reward_loading = true;
        if (timeout>0)
        {

            // Seconds are converted to the milliseconds postDelayed expects, so a backoff of 8
            // becomes 8000.
            handler.postDelayed(r,timeout*1000);
        }
        else
        {
            handler.post(r);
        }
    }
    /**
     * Same scheduling as fetchVideo, but for the interstitial, and it tracks only inter_loading.
     */
    public void fetchInter(int timeout)
    {
        if (!is_sdk_inited)
        {
            return ;
        }
        Runnable r = ()->
        {
            if (!interstitialAd.isReady())
            {
                interstitialAd.loadAd();
                Log.e(TAG,"预加载插屏");
                onCallback(START_TO_LOADING, TAG_INTERSTITIAL);

            }
            else
            {
                inter_loading = false;
            }
        };
        inter_loading = true;
        if (timeout>0)
        {

            handler.postDelayed(r,timeout*1000);
        }
        else
        {
            handler.post(r);
        }
    }


    /**
     * Asks the interstitial directly each time, with no cache, and returns false on any exception.
     */
    public boolean isAdsLoaded(String place_id)
    {

        if(!is_sdk_inited)
            return false;
        try {
            return interstitialAd.isReady();
        }
        catch (Exception e)
        {
            return false;
        }
    }



    /**
     * Passes the consent choice to the AppLovin privacy settings and records both the value and
     * the fact that it was set.
     */
    public  void  setGrant(boolean grant)
    {
        gdpr_grant =  grant;
        isset_gdpr_grant = true;
        AppLovinPrivacySettings.setHasUserConsent(grant, mContext);
    }


    /**
     * Returns 1 when initialization reported GDPR geography, and 0 otherwise, including before
     * initialization finishes.
     */
    public int getGDPRCheckInfo()
    {
        if (need_check)
            return 1;
        return 0;
    }

    boolean skip_interad = true;

    /**
     * This class is registered as both the event listener and the revenue listener, so the
     * callbacks below receive every interstitial event; the first load starts right away.
     */
    void createInterstitialAd()
    {
        interstitialAd = new MaxInterstitialAd(interstitial_ad_unit_id,mActivity );
        interstitialAd.setListener(this);
        interstitialAd.setRevenueListener(this);
        interstitialAd.loadAd();
        onCallback(START_TO_LOADING, TAG_INTERSTITIAL);
    }
    void createRewardedAd() {

        // The rewarded ad is obtained through the SDK's getInstance for the unit id, whereas the
        // interstitial is constructed directly.
        rewardedAd = MaxRewardedAd.getInstance( rewardedad_unit_id, mActivity );

        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);

// Load the first rewarded ad


        rewardedAd.loadAd();
        onCallback(START_TO_LOADING, TAG_REWARDED);

    }


    @Override
    public void onUserRewarded(@NonNull final MaxAd maxAd, @NonNull final MaxReward maxReward) {
        Log.e(TAG, "onUserRewarded called " + System.currentTimeMillis());
        onCallback(EARN_REWARD, TAG_REWARDED);
    }

    /**
     * The payload always has "rev" and "tp" and, on a format's first load, "first". A first
     * interstitial load gives {"rev":…,"tp":"interstitial","first":true}.
     */
    @Override
    public void onAdLoaded(@NonNull MaxAd maxAd) {
        String unitid = maxAd.getAdUnitId();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rev",maxAd.getRevenue());
        }catch (JSONException e)
        {

        }


        if (interstitial_ad_unit_id.equals( unitid))
        {
            inter_loading = false;
            // Resetting the counter makes the next failure's retry start again at 2 s.
            interstitial_retryAttempt = 0;
            try {
                jsonObject.put("tp", "interstitial");
                if (!is_first_inter_loaded)
                {
                    is_first_inter_loaded = true;
                    jsonObject.put("first",true);
                }

            }catch (Exception e)
            {
            }

            Log.e(TAG,"插屏加载成功");
        }
        else
        {
            rewarded_retryAttempt = 0;
            reward_loading = false;
            // Keeps the isVideoLoaded cache in step, so a load landing inside the 2.5 s window is
            // already reported as ready.
            is_video_loaded = true;
            try {
                jsonObject.put("tp", "rewarded");

                if (!is_first_rew_loaded)
                {
                    is_first_rew_loaded = true;
                    jsonObject.put("first",true);
                }
            }catch (Exception e)
            {
            }
            Log.e(TAG,"激励视频加载成功");
        }

        onCallback(LOAD_SUCCESS, jsonObject.toString());
    }

    @Override
    public void onAdDisplayed(@NonNull MaxAd maxAd) {
        String unitid = maxAd.getAdUnitId();

        if (interstitial_ad_unit_id.equals( unitid))
        {
            // Clearing this flag stops the 5 s watchdog started in showAd from reporting a false
            // FAILED_SHOWN.
            skip_interad = false;
            onCallback(SHOWN, TAG_INTERSTITIAL);
        }
        else
        {
            onCallback(SHOWN, TAG_REWARDED);
        }

    }

    @Override
    public void onAdHidden(@NonNull MaxAd maxAd) {
        String unitid = maxAd.getAdUnitId();

        if (interstitial_ad_unit_id.equals( unitid)){
            onCallback(DISMISSED, TAG_INTERSTITIAL);
            Log.e(TAG,"onAdHidden");
            // -1 makes fetchInter post the reload with no delay, so a fresh interstitial starts
            // loading after each dismissal.
            fetchInter(-1);
        }
        else{
            onCallback(DISMISSED, TAG_REWARDED);

            Log.e(TAG, "onRewardedVideoClosed called " + System.currentTimeMillis());
            // Cleared before the refetch so isVideoLoaded, even from its cache, reports no video
            // until a new load succeeds.
            is_video_loaded = false;

// Video ads can only be used once, so we'll fetch a new one.
            fetchVideo(-1);
        }




    }

    @Override
    public void onAdClicked(@NonNull MaxAd maxAd) {
        String unitid = maxAd.getAdUnitId();

        if (interstitial_ad_unit_id.equals( unitid)){
            Log.e(TAG, "inter ad Click" + System.currentTimeMillis());
            onCallback(AD_CLICK, TAG_INTERSTITIAL);
        }

        else
        {
            onCallback(AD_CLICK, TAG_REWARDED);
            Log.e(TAG, "rew ad Click" + System.currentTimeMillis());
        }
    }

    @Override
    public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error) {
        Log.e(TAG,"onAdLoadFailed:"+error.getMessage() );
        // Unit ids other than the interstitial one fall through to the rewarded branch.
        if (interstitial_ad_unit_id.equals( adUnitId))
        {
            inter_loading = false;
            interstitial_retryAttempt++;
            onCallback(LOAD_FAILED, TAG_INTERSTITIAL);
            // Retry delay doubles with each consecutive failure, in seconds: first failure 2 s,
            // second 4 s, third 8 s, up to 64 s. The counter is reset only in onAdLoaded.
            fetchInter((int)Math.pow(2, Math.min(6, interstitial_retryAttempt)));
        }
        else
        {
            reward_loading = false;
            is_video_loaded = false;
            rewarded_retryAttempt++;
            onCallback(LOAD_FAILED, TAG_REWARDED);
            // Same backoff as interstitials: 2, 4, 8 s... up to 64 s, until a rewarded load succeeds.
            fetchVideo((int)Math.pow(2, Math.min(6, rewarded_retryAttempt)));
        }
    }

    @Override
    public void onAdDisplayFailed(@NonNull MaxAd maxAd, @NonNull MaxError error) {
        String unitid = maxAd.getAdUnitId();

        Log.e(TAG,"onAdDisplayFailed:"+error.getMessage() );
        if (interstitial_ad_unit_id.equals( unitid)){
            onCallback(FAILED_SHOWN, TAG_INTERSTITIAL);
            // After a display failure the ad is reloaded after a fixed 3 s, with no backoff
            // counter involved.
            fetchInter(3);
        }

        else
        {
            onCallback(FAILED_SHOWN, TAG_REWARDED);
            fetchVideo(3);
        }



    }


    // get string by key
    protected static String getString(Context cxt, String xml_key ) {
        // For an unknown key getIdentifier returns 0, and getString(0) throws
        // Resources.NotFoundException, which is caught here so the method returns null.
        try
        {
            int res_id = cxt.getResources().getIdentifier(xml_key, "string",
                    cxt.getPackageName());
            return cxt.getString(res_id);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Passes revenue, network name, unit id and placement to Adjust.trackAdRevenue, then sends the
     * same values as JSON (keys rev, net, ad, place) with REVENUE. Any exception skips the
     * callback silently.
     */
    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        try {
            Log.e(TAG, ad.toString());
            Adjust.trackAdRevenue(ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement());
            JSONObject data = new JSONObject();
            data.put("rev", ad.getRevenue());
            data.put("net", ad.getNetworkName());
            data.put("ad", ad.getAdUnitId());
            data.put("place", ad.getPlacement());

            onCallback(REVENUE, data.toString());
        }
        catch (Exception e)
        {
        }
    }
}
