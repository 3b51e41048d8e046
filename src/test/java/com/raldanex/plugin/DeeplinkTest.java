/*
 * Checks that the Deeplink plugin sends the cdkey from the launch link and from a later view
 * intent, and sends nothing for an intent without a link.
 */
package com.raldanex.plugin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.valtarix.app.AppActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest {

    @Test
    public void cdkeyComesFromTheLaunchLinkAndFromNewIntents() {
        ActivityController<AppActivity> controller = Game.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://game.page.link/?link=https%3A%2F%2Fgame.example%2Fgift%3Fcdkey%3DABC")));
        PluginManager.getPlugin("Deeplink");
        Game.idle();
        controller.newIntent(new Intent().putExtra("from", "push"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/gift?cdkey=XYZ")));
        Game.idle();
        assertEquals(Arrays.asList("0 ABC", "0 XYZ"), Game.callbacks(Deeplink.class));
    }
}
