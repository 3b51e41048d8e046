package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AppLovin SDK's privacy settings: the user's consent is logged.
 */
public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        // Only logs; AppLovin's SDK stores the consent.
        Log.i("AppLovinSdk", "user consent " + hasUserConsent);
    }
}
