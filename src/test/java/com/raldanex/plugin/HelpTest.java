/*
 * Checks that the Help plugin's support screen starts nothing after an initSdk whose JSON has no
 * appid. Once initSdk is given an appid and Game.idle has run, the screen opens with action
 * net.aihelp.SUPPORT and entrance E001, and setUserInfo then logs the uid.
 */
package com.raldanex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valtarix.app.AppActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void supportScreenOpensOnceInitialisedAndKeepsTheUser() {
        AppActivity activity = Game.launch().get();
        Help help = (Help) PluginManager.getPlugin("Help");
        help.initSdk("{\"sdk_key\":\"key\",\"domain\":\"help.example\"}");
        help.showSupport();
        // getNextStartedActivity on the application's shadow gives null when nothing was started,
        // so without an appid showSupport must not even try to open a screen.
        assertNull("no init without an appid", shadowOf(activity.getApplication()).getNextStartedActivity());

        help.initSdk("{\"sdk_key\":\"key\",\"domain\":\"help.example\",\"appid\":\"app1\"}");
        Game.idle();
        help.showSupport();
        Intent support = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("net.aihelp.SUPPORT", support.getAction());
        assertEquals("E001", support.getStringExtra("entrance"));

        help.setUserInfo("{\"uid\":\"u9\"}");
        assertEquals(Arrays.asList("user u9 u9"), Game.logs("AIHelp"));
    }
}
