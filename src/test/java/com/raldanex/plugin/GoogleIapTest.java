/*
 * Robolectric tests of GoogleIap against the test billing client. launch connects, and the tests
 * read the plugin's callbacks in order. They cover sku detail queries, paying for a sku not yet
 * queried, cancelled and paid purchases, restoring on resume, consuming once, a flow whose launch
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
public class GoogleIapTest {
    private ActivityController<AppActivity> controller;
    private GoogleIap iap;

    @Before
    public void launch() {
        controller = Game.launch();
        iap = (GoogleIap) PluginManager.getPlugin("GoogleIap");
        // Runs anything getPlugin posted, so each test starts from the connected state alone.
        Game.idle();
    }

    private String last() {
        List<String> callbacks = Game.callbacks(GoogleIap.class);
        // The newest callback; throws if none has been sent.
        return callbacks.get(callbacks.size() - 1);
    }

    @Test
    public void connectsQueriesDetailsAndAnUnpaidPurchaseEndsCancelled() throws Exception {
        iap.querySkuDetail("[\"gems_100\",\"no_such_sku\"]");
        Game.idle();
        // Only skus the store knows are kept, so the unknown one is dropped.
        JSONArray details = new JSONArray(iap.getSkusDetail());
        assertEquals(1, details.length());
        assertEquals("gems_100", details.getJSONObject(0).getString("productId"));
        assertEquals("$0.99", details.getJSONObject(0).getString("price"));

        // pay takes either a JSON object with pid and oid or the two as separate arguments.
        assertTrue(iap.pay("{\"pid\":\"gems_100\",\"oid\":\"o1\"}"));
        Game.idle();
        iap.consume("not-owned");
        Game.idle();
        // Without payForNextPurchase the flow ends with the user-cancel callback; consuming a
        // token never bought fails.
        assertEquals(Arrays.asList("5 ", "4 {}", "8 User canceled", "3 Item not owned"), Game.callbacks(GoogleIap.class));
    }

    @Test
    public void anUncachedSkuIsQueriedBeforePayingAndAnUnknownOneFails() {
        // gems_550 was never queried, so pay queries it, producing the details callback, and then
        // opens the flow. The unknown sku then fails with its own message.
        iap.pay("gems_550", "o1");
        Game.idle();
        iap.pay("no_such_sku", "o2");
        Game.idle();
        iap.querySkuDetail("[\"gems_550\"]");
        Game.idle();
        assertEquals(Arrays.asList("5 ", "4 {}", "8 User canceled", "2 sku not found"), Game.callbacks(GoogleIap.class));
    }

    @Test
    public void aPaidPurchaseIsReportedRestoredOnResumeAndConsumedOnce() throws Exception {
        // The test billing client completes the next purchase of gems_100 as paid.
        BillingClient.payForNextPurchase("gems_100");
        iap.pay("gems_100", "o1");
        Game.idle();
        assertTrue(last().startsWith("0 "));
        JSONObject purchase = new JSONObject(last().substring(2));
        assertEquals("o1", purchase.getString("oid"));
        assertEquals("gems_100", purchase.getString("pid"));
        // tid holds the store's order id, which begins with GPA.
        assertTrue(purchase.getString("tid").startsWith("GPA."));

        controller.pause().resume();
        Game.idle();
        // Resuming makes the plugin look up owned purchases, and it reports the unconsumed one
        // again with the same JSON under another code.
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
        iap.querySkuDetail("[\"gems_100\"]");
        Game.idle();
        // This query is still pending when pay opens the flow. When its details arrive no second
        // flow starts, as the single started activity shows.
        iap.querySkuDetail("[\"gems_550\"]");
        iap.pay("gems_100", "o1");
        Game.idle();
        assertEquals("gems_100", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("productId"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(Arrays.asList("5 ", "4 {}", "4 {}", "8 User canceled"), Game.callbacks(GoogleIap.class));
    }

    @Test
    public void aFlowThatFailsToLaunchEndsAsAFailedPurchase() throws Exception {
        iap.querySkuDetail("[\"gems_100\"]");
        Game.idle();
        // The game's thread pays; the connection ends before the flow launches on the UI thread.
        Thread game = new Thread(() -> iap.pay("gems_100", "o1"));
        game.start();
        game.join();
        // onDestroy runs before idle lets the posted launch run, so the launch meets a closed
        // connection and fails. A new connection callback follows.
        iap.onDestroy();
        Game.idle();
        assertEquals(Arrays.asList("5 ", "4 {}", "2 Service disconnected", "5 "), Game.callbacks(GoogleIap.class));
    }

    @Test
    public void destroyEndsTheConnectionAndStartReconnects() {
        iap.onDestroy();
        // pay refuses at once while disconnected; onStart connects again with the same callback as
        // the first connection.
        assertFalse(iap.pay("gems_100", "o1"));
        iap.onStart();
        Game.idle();
        assertEquals(Arrays.asList("5 ", "5 "), Game.callbacks(GoogleIap.class));
        // Once reconnected, pay is accepted again.
        assertTrue(iap.pay("gems_100", "o1"));
    }
}
