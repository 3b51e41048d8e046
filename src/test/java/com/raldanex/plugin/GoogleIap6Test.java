/*
 * Robolectric tests of GoogleIap6 against the test billing client. launch connects, and the tests
 * read the plugin's callbacks in order. They cover product detail queries, purchase flows that end
 * cancelled or paid, restoring an owned purchase on resume, consuming once, a flow whose launch
 * meets a closed connection, and reconnecting on start.
 */
package com.raldanex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.valtarix.app.AppActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoogleIap6Test {
    private ActivityController<AppActivity> controller;
    private GoogleIap6 iap;

    @Before
    public void launch() {
        controller = Game.launch();
        iap = (GoogleIap6) PluginManager.getPlugin("GoogleIap6");
        // Runs anything getPlugin posted, so each test starts from the connected state alone.
        Game.idle();
    }

    private String last() {
        List<String> callbacks = Game.callbacks(GoogleIap6.class);
        // The newest callback; throws if none has been sent.
        return callbacks.get(callbacks.size() - 1);
    }

    @Test
    public void connectsQueriesDetailsAndAnUnpaidPurchaseEndsCancelled() throws Exception {
        iap.queryProductDetail("[\"starter_pack\",\"no_such_product\"]");
        Game.idle();
        // Only products the store knows are kept, so the unknown id is dropped.
        JSONArray details = new JSONArray(iap.getProductDetail());
        assertEquals(1, details.length());
        JSONObject product = details.getJSONObject(0);
        assertEquals("starter_pack", product.getString("productId"));
        assertEquals("Starter Pack", product.getString("title"));
        assertEquals("inapp", product.getString("type"));
        assertEquals("$1.99", product.getString("price"));
        // $1.99 is 1,990,000 micros, at a million micros per currency unit.
        assertEquals(1990000, product.getLong("price_amount_micros"));
        assertEquals("USD", product.getString("price_currency_code"));

        // pay takes either a JSON object with pid and oid or the two as separate arguments.
        assertTrue(iap.pay("{\"pid\":\"starter_pack\",\"oid\":\"o1\"}"));
        Game.idle();
        iap.pay("no_such_product", "o2");
        Game.idle();
        iap.consume("not-owned");
        Game.idle();
        // Without payForNextPurchase the flow ends with the user-cancel callback. An unknown
        // product and consuming a token never bought each fail with their own message.
        assertEquals(Arrays.asList("5 ", "4 {}", "8 User canceled", "2 product not found", "3 Item not owned"),
                Game.callbacks(GoogleIap6.class));
    }

    @Test
    public void aPaidPurchaseIsReportedRestoredOnResumeAndConsumedOnce() throws Exception {
        // The test billing client completes the next purchase of gems_550 as paid.
        BillingClient.payForNextPurchase("gems_550");
        iap.pay("gems_550", "o1");
        Game.idle();
        assertTrue(last().startsWith("0 "));
        JSONObject purchase = new JSONObject(last().substring(2));
        assertEquals("o1", purchase.getString("oid"));
        assertEquals("gems_550", purchase.getString("pid"));

        // Resuming makes the plugin look up owned purchases, and it reports the unconsumed one
        // again with the same JSON under another code.
        controller.pause().resume();
        Game.idle();
        assertEquals("7 " + purchase, last());

        String token = purchase.getString("token");
        iap.consume(token);
        Game.idle();
        assertEquals("1 " + token, last());
        // A token can be consumed once; the second consume finds nothing owned.
        iap.consume(token);
        Game.idle();
        assertEquals("3 Item not owned", last());
    }

    @Test
    public void detailsArrivingWhileAFlowIsOpenLaunchNoSecondFlow() {
        iap.queryProductDetail("[\"gems_100\"]");
        Game.idle();
        // This query is still pending when pay opens the flow. When its details arrive no second
        // flow starts, as the single started activity and the lone cancel show.
        iap.queryProductDetail("[\"gems_550\"]");
        iap.pay("gems_100", "o1");
        Game.idle();
        assertEquals("gems_100", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("productId"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(Arrays.asList("5 ", "4 {}", "4 {}", "8 User canceled"), Game.callbacks(GoogleIap6.class));
    }

    @Test
    public void aFlowThatFailsToLaunchEndsAsAFailedPurchase() throws Exception {
        iap.queryProductDetail("[\"gems_100\"]");
        Game.idle();
        // The game's thread pays; the connection ends before the flow launches on the UI thread.
        Thread game = new Thread(() -> iap.pay("gems_100", "o1"));
        game.start();
        game.join();
        // onDestroy runs before idle lets the posted launch run, so the launch meets a closed
        // connection and fails. A new connection callback follows.
        iap.onDestroy();
        Game.idle();
        assertEquals(Arrays.asList("5 ", "4 {}", "2 Service disconnected", "5 "), Game.callbacks(GoogleIap6.class));
    }

    @Test
    public void destroyEndsTheConnectionAndStartReconnects() {
        iap.onDestroy();
        // pay refuses at once while disconnected; onStart connects again with the same callback as
        // the first connection.
        assertFalse(iap.pay("gems_100", "o1"));
        iap.onStart();
        Game.idle();
        assertEquals(Arrays.asList("5 ", "5 "), Game.callbacks(GoogleIap6.class));
    }
}
