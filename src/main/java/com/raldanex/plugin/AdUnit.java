/*
 * Tracks one named pair of AppLovin MAX ads, one interstitial and one rewarded, each with its own
 * ad unit id. createAd must run first: it builds both ad objects with the plugin as listener and
 * revenue listener and keeps the plugin that the preload methods report to. Preloading before
 * createAd fails with a NullPointerException, while the play and is-loaded methods just report
 * false. A preload sets a loading flag that stays set until the plugin clears it through the
 * LoadingFinish methods. setRev records revenue for whichever of the two ids it is given, and
 * getMsg turns one type's state into a small JSON string for callbacks.
 */
package com.raldanex.plugin;

import android.app.Activity;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

public class AdUnit {
    private String name;
    private final String rewardedad_unit_id;
    private final String interstitial_ad_unit_id;
    private MaxInterstitialAd interstitialAd;
    private boolean interstitialAdLoadedCache = false;
    private boolean inter_loading = false;
    /**
     * Set by setRev when revenue for the interstitial arrives and never cleared; getMsg reports it
     * as first.
     */
    private boolean firstInterstitialAdLoaded = false;
    /**
     * Held for the plugin to read and write; nothing in this class changes either retry counter.
     */
    private int interstitialRetryAttempt = 0;
    /**
     * Stays -1 until setRev stores a revenue for the interstitial; getMsg reports it as rev.
     */
    private double interstitialRev = -1;
    private MaxRewardedAd rewardedAd;
    private boolean rewardedAdLoadedCache = false;
    private boolean reward_loading = false;
    private boolean firstRewardedAdLoaded = false;
    private int rewardedRetryAttempt = 0;
    /**
     * Set by createAd; the preload methods call its onCallback.
     */
    private AdsPlugin2 plugin;
    /**
     * Only stored and returned here; no method of this class reads it.
     */
    private boolean enable = false;
    private double rewardedRev = -1;
    /**
     * Neither id may be null, since hasAdUnitId calls equals on both.
     */
    public AdUnit(String name, String rewardedad_unit_id, String interstitial_ad_unit_id) {
        this.name = name;
        this.interstitial_ad_unit_id = interstitial_ad_unit_id;
        this.rewardedad_unit_id = rewardedad_unit_id;
    }
    /**
     * Each ad is built only if it does not exist yet, so a repeat call only replaces the stored
     * plugin; ads that already exist keep the listeners from the first call.
     */
    public void createAd(AdsPlugin2 plugin) {
        this.plugin = plugin;
        if(rewardedAd==null) {
            rewardedAd = MaxRewardedAd.getInstance(rewardedad_unit_id, plugin.mActivity);
            rewardedAd.setListener(plugin);
            rewardedAd.setRevenueListener(plugin);
        }

        if(interstitialAd==null) {
            interstitialAd = new MaxInterstitialAd(interstitial_ad_unit_id,plugin.mActivity);
            interstitialAd.setListener(plugin);
            interstitialAd.setRevenueListener(plugin);
        }
    }
    /**
     * At most one interstitial load is outstanding. inter_loading stays true until the plugin
     * calls interstitialAdLoadingFinish, and until then later calls do nothing. Each started load
     * is reported as START_TO_LOADING.
     */
    public void preloadInterstitialAd() {
        if(inter_loading) {
            return;
        }
        if (isInterstitialLoaded()) {
            return;
        }
        interstitialAd.loadAd();
        inter_loading = true;
        plugin.onCallback(AdsPlugin2.START_TO_LOADING, getMsg(AdPlayInfo.TYPE_INTERSTITIAL));
    }
    /**
     * Same gate as the interstitial: reward_loading blocks repeat loads until
     * rewardedAdLoadingFinish runs, and an ad that is already ready is not loaded again.
     */
    public void preloadRewardedAd() {
        if(reward_loading) {
            return;
        }
        if (isRewardLoaded()) {
            return;
        }
        rewardedAd.loadAd();
        reward_loading = true;
        plugin.onCallback(AdsPlugin2.START_TO_LOADING, getMsg(AdPlayInfo.TYPE_REWARDED));
    }
    /**
     * The interstitial id is checked first, so if both ids are equal the result is
     * TYPE_INTERSTITIAL. Example: new AdUnit("main","R","I") gives TYPE_REWARDED for "R",
     * TYPE_INTERSTITIAL for "I" and TYPE_NONE for "X".
     */
    public int hasAdUnitId(String adUnitId) {
        if(interstitial_ad_unit_id.equals(adUnitId)) {
            return AdPlayInfo.TYPE_INTERSTITIAL;
        } else if(rewardedad_unit_id.equals(adUnitId)) {
            return AdPlayInfo.TYPE_REWARDED;
        }
        return AdPlayInfo.TYPE_NONE;
    }
    /**
     * Readiness is checked on the calling thread and the show is posted to the UI thread, so true
     * only means the show was scheduled.
     */
    public boolean playRewardedAd(String placement,Activity ac) {
        if (isRewardLoaded()) {
            ac.runOnUiThread(()->{
                rewardedAd.showAd(placement, ac);
            });
            return true;
        } else {
            return false;
        }
    }
    /**
     * Same pattern as playRewardedAd, applied to the interstitial.
     */
    public boolean playInterstitialAd(String placement,Activity ac) {
        if (isInterstitialLoaded()) {
            ac.runOnUiThread(()->{
                interstitialAd.showAd(placement,ac);
            });
            return true;
        } else {
            return false;
        }
    }
    /**
     * Clears the loading gate so the next preloadInterstitialAd call can start a load; until this
     * runs, every preload returns at once.
     */
    public void interstitialAdLoadingFinish() {
        inter_loading = false;
    }
    public void rewardedAdLoadingFinish() {
        reward_loading = false;
    }

    /**
     * Any exception from isReady, including the NullPointerException thrown before createAd, is
     * reported as not loaded.
     */
    public boolean isInterstitialLoaded() {
        try {
            interstitialAdLoadedCache = interstitialAd.isReady();
            return interstitialAdLoadedCache;
        } catch (Exception ex) {
            return false;
        }
    }
    public boolean isRewardLoaded() {
        try {
            rewardedAdLoadedCache = rewardedAd.isReady();
            return rewardedAdLoadedCache;
        } catch (Exception ex) {
            return false;
        }
    }

    public double getRewardedRev() {
        return rewardedRev;
    }

    public void setRewardedRev(double rewardedRev) {
        this.rewardedRev = rewardedRev;
    }

    public double getInterstitialRev() {
        return interstitialRev;
    }

    public void setInterstitialRev(double interstitialRev) {
        this.interstitialRev = interstitialRev;
    }

    public String getName() {
        return name;
    }

    /**
     * Called when an ad loads: stores the revenue on whichever ad owns adUnitId, marks that ad as
     * loaded at least once, and returns its type. TYPE_NONE means the id is not this unit's and
     * nothing changed.
     */
    public int setRev(String adUnitId,double rev) {
        int ret = hasAdUnitId(adUnitId);
        switch (ret) {
            case AdPlayInfo.TYPE_INTERSTITIAL:
                this.setInterstitialRev(rev);
                firstInterstitialAdLoaded = true;
                break;
            case AdPlayInfo.TYPE_REWARDED:
                this.setRewardedRev(rev);
                firstRewardedAdLoaded = true;
                break;
        }
        return ret;
    }

    public int getRewardedRetryAttempt() {
        return rewardedRetryAttempt;
    }

    public void setRewardedRetryAttempt(int rewardedRetryAttempt) {
        this.rewardedRetryAttempt = rewardedRetryAttempt;
    }

    public int getInterstitialRetryAttempt() {
        return interstitialRetryAttempt;
    }

    public void setInterstitialRetryAttempt(int interstitialRetryAttempt) {
        this.interstitialRetryAttempt = interstitialRetryAttempt;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
    public boolean isEnable() {
        return this.enable;
    }

    public String getMsg(int type) {
        return getMsg(type,false);
    }
    /**
     * Builds the JSON by hand with no escaping, so the name and id go in as they are. An unknown
     * type gives an empty ad_unit_id, first null and rev -1. Example: type 2, name "main",
     * rewarded id "R", never loaded gives
     * {"name":"main","tp":2,"ad_unit_id":"R","first":false,"rev":-1.0}.
     */
    public String getMsg(int type,boolean load) {
        String ad_unit_id;
        // Both are Boolean rather than boolean, so an unknown type writes null for first and the
        // load field can be left out when load is false.
        Boolean first = null;
        double rev = -1;
        Boolean loadState = null;
        switch (type) {
            case AdPlayInfo.TYPE_INTERSTITIAL:
                ad_unit_id = this.interstitial_ad_unit_id;
                first = firstInterstitialAdLoaded;
                rev = interstitialRev;
                if(load) {
                    loadState = isInterstitialLoaded();
                }
                break;
            case AdPlayInfo.TYPE_REWARDED:
                ad_unit_id = this.rewardedad_unit_id;
                first = firstRewardedAdLoaded;
                rev = rewardedRev;
                if(load) {
                    loadState = isRewardLoaded();
                }
                break;
            default:
                ad_unit_id = "";
                break;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{\"name\":\"").append(getName()).append("\",\"tp\":").append(type).append(",\"ad_unit_id\":\"").append(ad_unit_id).append("\",\"first\":").append(first).append(",\"rev\":").append(rev);
        if(loadState!=null) {
            sb.append(",\"load\":").append(loadState);
        }
        return sb.append('}').toString();
    }
    public void onLoadFailed(String ad_unit_id) {

    }
}
