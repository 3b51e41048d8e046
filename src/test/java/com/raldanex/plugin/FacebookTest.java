/*
 * Robolectric tests of the Facebook plugin. login drives a real LoginManager request by answering
 * the started login screen with a chosen result. The tests check the token and profile after
 * success, the callback for each kind of failure, logout, and that a new plugin restores an
 * earlier login.
 */
package com.raldanex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.valtarix.app.AppActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private static final String ANN = "{\"uid\":\"42\",\"name\":\"Ann\",\"email\":\"ann@example.com\"}";

    private AppActivity activity;
    private Facebook facebook;

    @Before
    public void launch() {
        // The current token is static and outlives a test, so it is cleared here to start each
        // test logged out.
        AccessToken.setCurrentAccessToken(null);
        activity = Game.launch().get();
        facebook = (Facebook) PluginManager.getPlugin("Facebook");
    }

    /**
     * Starts a login and answers the login screen with this result, as the user would.
     */
    private void login(int resultCode, Intent data) {
        facebook.login();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Confirms that the screen the plugin started is the login request and not some other
        // activity.
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, screen.requestCode);
        shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode, data);
        Game.idle();
    }

    private static Intent ann() {
        return new Intent().putExtra("user_id", "42").putExtra("token", "tok1")
                .putExtra("name", "Ann").putExtra("email", "ann@example.com");
    }

    @Test
    public void loginGivesTokenAndUserInfo() throws Exception {
        login(Activity.RESULT_OK, ann());
        assertEquals(Arrays.asList("0 "), Game.callbacks(Facebook.class));
        assertTrue(facebook.isLogin());
        JSONObject token = new JSONObject(facebook.getToken());
        assertEquals("100000000000001", token.getString("applicationId"));
        assertEquals("tok1", token.getString("token"));
        assertEquals("42", token.getString("userId"));
        assertTrue(token.getString("permissions").contains("email"));
        assertFalse(token.getBoolean("isExpired"));
        assertEquals(ANN, facebook.getUserInfo());
    }

    @Test
    public void cancelErrorAndMissingTokenEachHaveTheirCode() {
        login(Activity.RESULT_CANCELED, null);
        login(Activity.RESULT_CANCELED, new Intent().putExtra("error", "network down"));
        login(Activity.RESULT_OK, null);
        // Each failure sends one callback with its own code and message: cancel without data,
        // cancel with an error extra, and OK without data.
        assertEquals(Arrays.asList("2 login cancel", "3 network down", "1 get token error"), Game.callbacks(Facebook.class));
        assertFalse(facebook.isLogin());
        assertNull(facebook.getToken());
    }

    @Test
    public void logoutClearsTokenAndProfile() {
        login(Activity.RESULT_OK, ann());
        facebook.logout();
        assertFalse(facebook.isLogin());
        assertNull(facebook.getToken());
        // After logout, getUserInfo gives {} rather than null.
        assertEquals("{}", facebook.getUserInfo());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void tokenFromAnEarlierLoginIsRestoredWhenThePluginIsCreated() {
        login(Activity.RESULT_OK, ann());
        // A second plugin on a new activity finds the token the first login left and reads the
        // profile without logging in again.
        Facebook next = new Facebook(Game.launch().get());
        Game.idle();
        assertTrue(next.isLogin());
        assertEquals(ANN, next.getUserInfo());
    }
}
