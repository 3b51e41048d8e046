package com.applovin.sdk;

import android.net.Uri;

/**
 * Stand-in for the AppLovin SDK's terms and privacy policy flow settings.
 */
public class AppLovinTermsAndPrivacyPolicyFlowSettings {
    boolean enabled;
    Uri privacyPolicyUri;
    Uri termsOfServiceUri;
    AppLovinSdkConfiguration.ConsentFlowUserGeography debugUserGeography;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPrivacyPolicyUri(Uri privacyPolicyUri) {
        this.privacyPolicyUri = privacyPolicyUri;
    }

    public void setTermsOfServiceUri(Uri termsOfServiceUri) {
        this.termsOfServiceUri = termsOfServiceUri;
    }

    public void setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography debugUserGeography) {
        this.debugUserGeography = debugUserGeography;
    }
}
