package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AppLovin MAX's rewarded ad (see FullscreenAd): one instance per ad unit id for as
 * long as the application lives.
 */
public class MaxRewardedAd extends FullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();
    private static Context application;

    private MaxRewardedAd(String adUnitId) {
        // Fixed revenue of 0.01 per show here; AppLovin MAX reports each impression's own revenue.
        super(adUnitId, MaxAdFormat.REWARDED, 0.01);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        if (application != activity.getApplicationContext()) {
            application = activity.getApplicationContext();
            instances.clear();
        }
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void reward(MaxAd ad) {
        ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward());
    }
}
