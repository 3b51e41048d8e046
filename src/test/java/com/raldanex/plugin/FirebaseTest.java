/*
 * Robolectric tests of the Firebase plugin. They check which event value types reach the Analytics
 * log and that a user id set before the SDKs exist is passed on once the main looper runs. They
 * also check that remote config is fetched at launch and answers a JSON array of names.
 */
package com.raldanex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtarix.app.AppActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {

    @Test
    public void eventsKeepStringNumberAndBooleanValuesAndSkipOthers() {
        Game.launch();
        Firebase firebase = (Firebase) PluginManager.getPlugin("Firebase");
        firebase.logEvent("{\"event\":\"level_up\",\"data\":{\"map\":\"forest\",\"level\":3,\"coins\":5000000000,"
                + "\"ratio\":0.5,\"boss\":true,\"items\":[1],\"extra\":{\"a\":1}}}");
        firebase.logEvent("{\"event\":\"broken\"");
        // Whole numbers log as Long, even 3, and decimals as Double. The array and object values
        // are dropped, keys appear sorted, and the unterminated JSON logs nothing.
        assertEquals(Arrays.asList("event level_up {boss=true (Boolean), coins=5000000000 (Long), level=3 (Long), "
                + "map=forest (String), ratio=0.5 (Double)}"), Game.logs("FirebaseAnalytics"));
    }

    @Test
    public void userIdSetBeforeTheSdksExistReachesThemOnceTheyDo() throws Exception {
        AppActivity activity = Game.launch().get();
        Firebase[] created = new Firebase[1];
        // Building the plugin off the main thread and setting the id before idle shows the id is
        // held until the main looper runs.
        Thread engine = new Thread(() -> created[0] = new Firebase(activity));
        engine.start();
        engine.join();
        created[0].setUserID("u1");
        assertEquals(Collections.emptyList(), Game.logs("FirebaseCrashlytics"));

        Game.idle();
        assertEquals(Arrays.asList("user id u1"), Game.logs("FirebaseAnalytics"));
        assertEquals(Arrays.asList("user id u1"), Game.logs("FirebaseCrashlytics"));
    }

    @Test
    public void remoteConfigIsFetchedAtStartAndAnswersKnownNames() {
        Game.launch();
        Firebase firebase = (Firebase) PluginManager.getPlugin("Firebase");
        assertTrue(firebase.isRemoteConfigFetched());
        // Only known names appear in the answer.
        assertEquals("{\"ab_group\":\"b\"}", firebase.getRemoteConfig("[\"ab_group\",\"no_such_key\"]"));
        // A bare name instead of a JSON array gives null.
        assertNull(firebase.getRemoteConfig("ab_group"));
    }
}
