package com.applovin.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AppLovin SDK's consent (CMP) service: the consent screen is an activity start,
 * after which the listener is told the flow completed.
 */
public class AppLovinCmpService {
    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        activity.startActivity(new Intent("com.applovin.sdk.CONSENT_FLOW"));
        // Reports completion at once, not when the user finishes the consent flow as in AppLovin's
        // SDK.
        new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(null));
    }

    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }
}
