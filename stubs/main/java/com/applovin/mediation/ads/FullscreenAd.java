package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

/**
 * Stand-in for an AppLovin MAX full-screen ad, shared by the interstitial and rewarded stand-ins;
 * no ad network is reached. loadAd loads on the main looper: a blank unit id fails, any other
 * loads. showAd on a loaded ad displays it, pays its revenue, rewards (rewarded only) and hides it,
 * each through the listeners, and the ad is then used up; on an ad that is not ready it fails to
 * display.
 */
abstract class FullscreenAd {
    private static final String NETWORK = "AppLovin";

    private final String adUnitId;
    private final MaxAdFormat format;
    private final double revenue;
    private final Handler handler = new Handler(Looper.getMainLooper());
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;

    FullscreenAd(String adUnitId, MaxAdFormat format, double revenue) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = revenue;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        handler.post(() -> {
            if (adUnitId.trim().isEmpty()) {
                listener.onAdLoadFailed(adUnitId, new MaxError("No fill: blank ad unit id"));
            } else {
                loadedAd = new MaxAd(adUnitId, format, revenue, NETWORK, null);
                listener.onAdLoaded(loadedAd);
            }
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void showAd(String placement, Activity activity) {
        MaxAd ad = new MaxAd(adUnitId, format, revenue, NETWORK, placement);
        if (loadedAd == null) {
            handler.post(() -> listener.onAdDisplayFailed(ad, new MaxError("Ad not ready")));
            return;
        }
        loadedAd = null;
        // All four callbacks fire in one main-looper task and the activity is never used, unlike
        // AppLovin MAX, where the ad is shown on the activity and onAdHidden waits until the user
        // closes it.
        handler.post(() -> {
            listener.onAdDisplayed(ad);
            revenueListener.onAdRevenuePaid(ad);
            reward(ad);
            listener.onAdHidden(ad);
        });
    }

    void reward(MaxAd ad) {
    }
}
