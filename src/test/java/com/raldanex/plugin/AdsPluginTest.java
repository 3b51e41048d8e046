/*
 * Robolectric tests of AdsPlugin, which holds one interstitial and one rewarded ad. After init
 * they read the callbacks the plugin sends to the engine through Game. They cover the load, show
 * and reload sequences, behaviour before init, the timing of load retries, consent checks and the
 * screens opened for the debugger and the consent flow.
 */
package com.raldanex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valtarix.app.AppActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsPluginTest {
    private AppActivity activity;
    private AdsPlugin ads;

    @Before
    public void launch() {
        activity = Game.launch().get();
        ads = (AdsPlugin) PluginManager.getPlugin("AdsPlugin");
    }

    private void init(String interstitial, String rewarded, boolean debug) {
        ads.initAd("{\"interstitial\":\"" + interstitial + "\",\"rewarded\":\"" + rewarded
                + "\",\"sdk_key\":\"key\",\"uid\":\"u1\",\"debug\":" + debug + "}");
        Game.idle();
    }

    /**
     * The callbacks sent since the given count of them.
     */
    private List<String> since(int count) {
        List<String> all = Game.callbacks(AdsPlugin.class);
        // A view of the fresh list Game.callbacks builds; callers only read it.
        return all.subList(count, all.size());
    }

    @Test
    public void rewardedAdLoadsShowsRewardsPaysAndReloads() {
        init("inter1", "rew1", false);
        // init always sends these four callbacks, so the tests below use since(4) to see only what
        // follows.
        assertEquals(Arrays.asList("8 interstitial", "8 rewarded",
                "5 {\"rev\":0.002,\"tp\":\"interstitial\",\"first\":true}",
                "5 {\"rev\":0.01,\"tp\":\"rewarded\",\"first\":true}"), Game.callbacks(AdsPlugin.class));
        // Any placement name, such as p, reports the loaded ad.
        assertTrue(ads.isVideoLoaded("p"));

        assertTrue(ads.showVideoAd("p1"));
        Game.idle();

        // idle delivers the whole show, including the reload of the rewarded ad. The reload's JSON
        // lacks the first flag that the init loads carry.
        assertEquals(Arrays.asList("2 rewarded", "9002 {\"rev\":0.01,\"net\":\"AppLovin\",\"ad\":\"rew1\",\"place\":\"p1\"}",
                "1 rewarded", "3 rewarded", "8 rewarded", "5 {\"rev\":0.01,\"tp\":\"rewarded\"}"), since(4));
        assertEquals(Arrays.asList("ad revenue applovin_max_sdk 0.01 USD AppLovin rew1 p1"), Game.logs("Adjust"));
    }

    @Test
    public void interstitialShowsThenReloadsAsAnInterstitialAndDoesNotReportAFailedShow() {
        init("inter1", "rew1", false);
        assertTrue(ads.isAdsLoaded("p"));
        assertTrue(ads.showAd("p2"));
        // The 5-second wait lets delayed work run. No failed-show callback appears, and the ad
        // reloads as an interstitial.
        Game.waitSeconds(5);
        assertEquals(Arrays.asList("2 interstitial", "9002 {\"rev\":0.002,\"net\":\"AppLovin\",\"ad\":\"inter1\",\"place\":\"p2\"}",
                "3 interstitial", "8 interstitial", "5 {\"rev\":0.002,\"tp\":\"interstitial\"}"), since(4));
    }

    @Test
    public void beforeInitShowAndFetchDoNothing() {
        assertFalse(ads.showVideoAd("p"));
        assertFalse(ads.showAd("p"));
        assertFalse(ads.isVideoLoaded("p"));
        assertFalse(ads.isAdsLoaded("p"));
        ads.fetchVideo(0);
        ads.fetchInter(0);
        Game.idle();
        assertEquals(Collections.emptyList(), Game.callbacks(AdsPlugin.class));
    }

    @Test
    public void failedLoadsRetryAfterTwoThenFourSecondsAtMostSixtyFourAndShowsFail() {
        // The empty interstitial id makes that load fail while the rewarded one succeeds. showAd
        // on the missing interstitial then adds one callback, making five.
        init("", "rew1", false);
        assertEquals(Arrays.asList("8 interstitial", "8 rewarded", "6 interstitial",
                "5 {\"rev\":0.01,\"tp\":\"rewarded\",\"first\":true}"), Game.callbacks(AdsPlugin.class));
        ads.showAd("p");
        Game.idle();
        assertEquals(Arrays.asList("4 interstitial"), since(4));

        // Each retry adds two callbacks: 7 at 2 seconds and 9 after 4 more. Retries after 8, 16,
        // 32 and 64 seconds reach 17, and one more 64-second wait reaches 19, so the delay caps at
        // 64.
        Game.waitSeconds(1.9);
        assertEquals(5, Game.callbacks(AdsPlugin.class).size());
        Game.waitSeconds(0.1);
        assertEquals(Arrays.asList("8 interstitial", "6 interstitial"), since(5));
        Game.waitSeconds(3.9);
        assertEquals(7, Game.callbacks(AdsPlugin.class).size());
        Game.waitSeconds(0.1);
        assertEquals(Arrays.asList("8 interstitial", "6 interstitial"), since(7));
        Game.waitSeconds(8 + 16 + 32 + 64);
        assertEquals(17, Game.callbacks(AdsPlugin.class).size());
        Game.waitSeconds(64);
        assertEquals(19, Game.callbacks(AdsPlugin.class).size());
    }

    @Test
    public void gdprCheckFollowsTheConsentGeographyAndTheGrantReachesTheSdk() {
        init("inter1", "rew1", false);
        // getGDPRCheckInfo is 0 after a debug false init and 1 after a debug true init of the same
        // plugin.
        assertEquals(0, ads.getGDPRCheckInfo());
        init("inter1", "rew1", true);
        assertEquals(1, ads.getGDPRCheckInfo());

        ads.setGrant(true);
        // setGrant passes the consent to the SDK, seen in its INFO log.
        assertEquals(Arrays.asList("user consent true"), Game.logs("AppLovinSdk"));
    }

    @Test
    public void debuggerAndConsentFlowOpenTheirScreens() {
        ads.test();
        ads.showConsentFlow();
        Game.idle();
        Set<String> screens = new HashSet<>();
        // Drains the queue of started activities until it returns null, collecting each action.
        // The set makes the check independent of order.
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            screens.add(started.getAction());
        }
        assertEquals(new HashSet<>(Arrays.asList("com.applovin.sdk.MEDIATION_DEBUGGER", "com.applovin.sdk.CONSENT_FLOW")), screens);
    }
}
