package com.applovin.sdk;

import android.net.Uri;

/**
 * Stand-in for the AppLovin SDK's terms and privacy policy flow settings: only the debug user
 * geography counts here.
 */
public class AppLovinTermsAndPrivacyPolicyFlowSettings {
    AppLovinSdkConfiguration.ConsentFlowUserGeography debugUserGeography;

    public void setEnabled(boolean enabled) {
    }

    public void setPrivacyPolicyUri(Uri privacyPolicyUri) {
    }

    public void setTermsOfServiceUri(Uri termsOfServiceUri) {
    }

    public void setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography debugUserGeography) {
        this.debugUserGeography = debugUserGeography;
    }
}
