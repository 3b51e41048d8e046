/*
 * Checks that InAppRate.doRate returns false until queryReviewInfo and Game.idle have run, and
 * then starts the review intent and records the callbacks 0 ok and 0 finish. After that it returns
 * false again, so one fetched review info serves for one review only.
 */
package com.raldanex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valtarix.app.AppActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppRateTest {

    @Test
    public void reviewFlowNeedsReviewInfoAndUsesItOnce() {
        AppActivity activity = Game.launch().get();
        InAppRate rate = (InAppRate) PluginManager.getPlugin("InAppRate");
        assertFalse(rate.doRate());

        assertTrue(rate.queryReviewInfo());
        Game.idle();
        assertTrue(rate.doRate());
        Game.idle();
        assertEquals("com.google.android.play.core.review.REVIEW", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Arrays.asList("0 ok", "0 finish"), Game.callbacks(InAppRate.class));
        assertFalse(rate.doRate());
    }
}
