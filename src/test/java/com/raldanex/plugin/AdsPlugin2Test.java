/*
 * Robolectric tests of AdsPlugin2, which manages named ad units, each with an interstitial and a
 * rewarded id. init loads the default unit only, and the tests read the callbacks the plugin sends
 * to the engine through Game. They check show sequences, unit state queries, enabling a disabled
 * unit and the timing of load retries after failures. Other SDK effects are read from the Adjust
 * and Firebase INFO logs.
 */
package com.raldanex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsPlugin2Test {
    /**
     * The JSON the plugin attaches to the main unit's callbacks. tp 2 carries the rewarded id
     * r-main and tp 1 the interstitial id i-main, as given in init's ad_units list.
     */
    private static final String MAIN_REWARDED = "{\"name\":\"main\",\"tp\":2,\"ad_unit_id\":\"r-main\",\"first\":true,\"rev\":0.01}";
    private static final String MAIN_INTERSTITIAL = "{\"name\":\"main\",\"tp\":1,\"ad_unit_id\":\"i-main\",\"first\":true,\"rev\":0.002}";

    private AdsPlugin2 ads;

    @Before
    public void launch() {
        Game.launch();
        ads = (AdsPlugin2) PluginManager.getPlugin("AdsPlugin2");
    }

    /**
     * Declares two units, main (the default) and extra, with extra's rewarded id passed in, so a
     * test can give an empty id to make extra's loads fail. idle then runs what init posted to the
     * main looper.
     */
    private void init(String extraRewarded) {
        ads.initAd("{\"uid\":\"u1\",\"sdk_key\":\"key\",\"debug\":false,\"def_unit\":\"main\",\"ad_units\":["
                + "{\"name\":\"main\",\"interstitial\":\"i-main\",\"rewarded\":\"r-main\"},"
                + "{\"name\":\"extra\",\"interstitial\":\"i-extra\",\"rewarded\":\"" + extraRewarded + "\"}]}");
        Game.idle();
    }

    /**
     * The callbacks sent since the given count of them.
     */
    private List<String> since(int count) {
        List<String> all = Game.callbacks(AdsPlugin2.class);
        // Skips the first count callbacks: with seven sent, since(4) gives the last three.
        return new ArrayList<>(all.subList(count, all.size()));
    }

    private List<String> about(String unit) {
        List<String> found = new ArrayList<>();
        for (String callback : Game.callbacks(AdsPlugin2.class)) {
            // Matches the name field inside a callback's JSON, so callbacks of other units are
            // left out.
            if (callback.contains("\"name\":\"" + unit + "\"")) {
                found.add(callback);
            }
        }
        return found;
    }

    @Test
    public void onlyTheDefaultUnitLoadsAndItsRewardedAdShowsRewardsAndPays() {
        init("r-extra");
        // extra sends nothing after init, because only the default unit loads up front.
        assertEquals(Collections.emptyList(), about("extra"));
        assertTrue(Game.callbacks(AdsPlugin2.class).contains("5 " + MAIN_REWARDED));
        int before = Game.callbacks(AdsPlugin2.class).size();

        assertTrue(ads.showAd("{\"name\":\"main\",\"trans_data\":\"p1\",\"tp\":2,\"replace\":false}"));
        Game.idle();
        // idle delivers these five callbacks of the show at once, in this order. The revenue
        // report carries the trans_data p1 as its place.
        assertEquals(Arrays.asList("2 " + MAIN_REWARDED, "9002 {\"rev\":0.01,\"net\":\"AppLovin\",\"ad\":\"r-main\",\"place\":\"p1\"}",
                "1 " + MAIN_REWARDED, "8 " + MAIN_REWARDED, "5 " + MAIN_REWARDED), since(before));
        // The show's sixth callback comes only after the clock moves 0.1 seconds, so it is checked
        // apart from the five that idle delivered.
        Game.waitSeconds(0.1);
        assertEquals("3 " + MAIN_REWARDED, since(before + 5).get(0));

        // The same show also reports revenue to Adjust and an ad_impression event to Firebase
        // Analytics, read back from their INFO logs.
        assertEquals(Arrays.asList("ad revenue applovin_max_sdk 0.01 USD AppLovin r-main p1"), Game.logs("Adjust"));
        assertEquals(Arrays.asList("event ad_impression {ad_format=REWARDED (String), ad_platform=appLovin (String), "
                + "ad_source=AppLovin (String), ad_unit_name=r-main (String), currency=USD (String), value=0.01 (Double)}"),
                Game.logs("FirebaseAnalytics"));
    }

    @Test
    public void anInterstitialShownInPlaceOfARewardedAdGrantsTheRewardOnClose() {
        init("r-extra");
        int before = Game.callbacks(AdsPlugin2.class).size();
        // With replace true, the interstitial stands in for a rewarded placement and sends the
        // rewarded sequence. The second show, with replace false, checks that a plain interstitial
        // lacks the reward callback.
        assertTrue(ads.showAd("{\"name\":\"main\",\"trans_data\":\"p2\",\"tp\":1,\"replace\":true}"));
        Game.waitSeconds(0.1);
        assertEquals(Arrays.asList("2 " + MAIN_INTERSTITIAL, "9002 {\"rev\":0.002,\"net\":\"AppLovin\",\"ad\":\"i-main\",\"place\":\"p2\"}",
                "1 " + MAIN_INTERSTITIAL, "8 " + MAIN_INTERSTITIAL, "5 " + MAIN_INTERSTITIAL, "3 " + MAIN_INTERSTITIAL), since(before));

        before = Game.callbacks(AdsPlugin2.class).size();
        ads.showAd("{\"name\":\"main\",\"trans_data\":\"p3\",\"tp\":1,\"replace\":false}");
        Game.waitSeconds(0.1);
        assertFalse("a plain interstitial grants nothing", since(before).contains("1 " + MAIN_INTERSTITIAL));
    }

    @Test
    public void statesOfOneUnitAndOfAllUnits() throws Exception {
        init("r-extra");
        JSONArray all = new JSONArray(ads.getAllAdState());
        assertEquals(2, all.length());
        for (int i = 0; i < all.length(); i++) {
            JSONObject unit = all.getJSONObject(i);
            // Only main is loaded after init, so load is true for it and false for extra.
            assertEquals(unit.getString("name").equals("main"), unit.getBoolean("load"));
        }
        assertEquals("{\"name\":\"main\",\"tp\":1,\"ad_unit_id\":\"i-main\",\"first\":true,\"rev\":0.002,\"load\":true}",
                ads.getAdUnitState("{\"name\":\"main\",\"tp\":1}"));
        // An unknown unit gives an empty string, not null.
        assertEquals("", ads.getAdUnitState("{\"name\":\"none\",\"tp\":1}"));
    }

    @Test
    public void aDisabledUnitNeitherShowsNorFetchesUntilEnabled() {
        init("r-extra");
        // extra starts disabled: showAd refuses it, and fetchVideo with its rewarded id sends
        // nothing.
        assertFalse(ads.showAd("{\"name\":\"extra\",\"trans_data\":\"p\",\"tp\":2,\"replace\":false}"));
        ads.fetchVideo(0, "r-extra");
        Game.idle();
        assertEquals(Collections.emptyList(), about("extra"));

        ads.enableAdUnit("extra");
        Game.idle();
        // Enabling extra loads it, and four callbacks name it.
        assertEquals(4, about("extra").size());
        assertTrue(ads.showAd("{\"name\":\"extra\",\"trans_data\":\"p\",\"tp\":2,\"replace\":false}"));
    }

    @Test
    public void failedLoadsRetryAfterTwoThenFourSecondsAndAtMostSixtyFour() {
        // extra's rewarded id is empty, so every load of it fails.
        init("");
        ads.enableAdUnit("extra");
        Game.idle();
        String extraRewarded = "{\"name\":\"extra\",\"tp\":2,\"ad_unit_id\":\"\",\"first\":false,\"rev\":-1.0}";
        assertTrue(about("extra").contains("6 " + extraRewarded));
        int before = about("extra").size();

        // Nothing comes within 1.9 seconds; two callbacks come at 2 seconds, none for 3.9 more,
        // then two at 4. Delays of 8, 16, 32 and 64 seconds add four retries (eight callbacks, 12
        // in all). One more 64-second wait adds a single retry, so the delay stops growing at 64.
        Game.waitSeconds(1.9);
        assertEquals(before, about("extra").size());
        Game.waitSeconds(0.1);
        assertEquals(Arrays.asList("8 " + extraRewarded, "6 " + extraRewarded), about("extra").subList(before, before + 2));
        Game.waitSeconds(3.9);
        assertEquals(before + 2, about("extra").size());
        Game.waitSeconds(0.1);
        assertEquals(before + 4, about("extra").size());
        Game.waitSeconds(8 + 16 + 32 + 64);
        assertEquals(before + 12, about("extra").size());
        Game.waitSeconds(64);
        assertEquals(before + 14, about("extra").size());
    }

    @Test
    public void beforeInitNothingShows() {
        // Before initAd, showAd returns false and fetch sends nothing.
        assertFalse(ads.showAd("{\"name\":\"main\",\"trans_data\":\"p\",\"tp\":2,\"replace\":false}"));
        ads.fetch(0, "");
        Game.idle();
        assertEquals(Collections.emptyList(), Game.callbacks(AdsPlugin2.class));
    }
}
