/*
 * Reads a Firebase Dynamic Link from the launching intent at construction, and from each later
 * intent handed to onNewIntent. It reports the link's cdkey query parameter to onCallback with
 * code 0. The other lifecycle hooks do nothing, and onActivityResult returns false.
 */
package com.raldanex.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class Deeplink extends Plugin implements PluginListener, OnSuccessListener<PendingDynamicLinkData>, OnFailureListener {

    public Deeplink(Context context) {
        super(context);
        Log.e("Deeplink", "Deeplink init");
        // The success listener is tied to the activity, so the Tasks API drops it once the
        // activity stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(mActivity.getIntent())
                .addOnSuccessListener(mActivity, this);
    }

    @Override
    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
        Uri deepLink = null;
        // No callback is sent when the intent carries no link. getQueryParameter gives null when
        // cdkey is absent, so code 0 can carry null.
        if (pendingDynamicLinkData != null) {
            deepLink = pendingDynamicLinkData.getLink();
            String keyValue = deepLink.getQueryParameter("cdkey");
            onCallback(0, keyValue);
            Log.e("Deeplink", deepLink.toString());
        }
    }

    @Override
    public void onFailure(Exception e) {
        Log.w("Deeplink", "getDynamicLink:onFailure", e);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.e("Deeplink", "onNewIntent");
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(mActivity, this);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }
}
