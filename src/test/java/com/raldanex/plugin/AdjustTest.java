/*
 * Robolectric tests of the Adjust plugin, fetched from PluginManager by name after Game.launch.
 * They check the id, attribution and init result after the first resume and their absence before
 * it, event logging with callback data and revenue, and that crashTest throws.
 */
package com.raldanex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valtarix.app.AppActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest {

    @Test
    public void sessionTrackedOnResumeGivesAdidAttributionAndInitResult() throws Exception {
        Game.launch();
        Adjust adjust = (Adjust) PluginManager.getPlugin("Adjust");
        String adid = adjust.getAdjustID();
        assertNotNull(adid);
        assertEquals(adid, com.adjust.sdk.Adjust.getAdid());
        JSONObject attribution = new JSONObject(adjust.getAdjustAttribution());
        assertEquals(adid, attribution.getString("adid"));
        assertEquals("Organic", attribution.getString("network"));
        assertEquals(adid, new JSONObject(adjust.getInitResult()).getString("adid"));
    }

    @Test
    public void beforeTheFirstResumeThereIsNoAttribution() {
        // Only onCreate runs here, while Game.launch also starts and resumes the activity, so the
        // plugin exists before the first resume.
        Robolectric.buildActivity(AppActivity.class).create();
        Adjust adjust = (Adjust) PluginManager.getPlugin("Adjust");
        assertEquals("", adjust.getAdjustAttribution());
        assertEquals(null, adjust.getAdjustID());
        assertEquals(null, adjust.getInitResult());
    }

    @Test
    public void eventsCarryCallbackParametersAndRevenueOnlyWithAnOrderId() {
        Game.launch();
        Adjust adjust = (Adjust) PluginManager.getPlugin("Adjust");
        adjust.logEvent("{\"token\":\"lvl5\",\"data\":{\"level\":\"5\"}}");
        adjust.logEvent("{\"token\":\"buy\",\"data\":{},\"tid\":\"o1\",\"price\":0.99,\"currency\":\"USD\"}");
        adjust.logEvent("{\"token\":\"bad\",\"tid\":\"o2\"}");
        adjust.logEvent("not json");
        // Only the first two events reach the log. The third, which has a tid but no data object,
        // logs nothing, and so does the fourth, which is not JSON. Revenue and order text appear
        // only on the event with a tid.
        assertEquals(Arrays.asList("event lvl5 {level=5}", "event buy {} revenue 0.99 USD order o1"), Game.logs("Adjust"));
    }

    @Test(expected = RuntimeException.class)
    public void crashTestThrows() {
        Game.launch();
        ((Adjust) PluginManager.getPlugin("Adjust")).crashTest();
    }
}
