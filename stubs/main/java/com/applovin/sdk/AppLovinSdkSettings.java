package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's settings.
 */
public class AppLovinSdkSettings {
    private final AppLovinTermsAndPrivacyPolicyFlowSettings termsAndPrivacyPolicyFlowSettings = new AppLovinTermsAndPrivacyPolicyFlowSettings();
    /**
     * Empty body: the identifier is dropped, unlike AppLovin's SDK, which keeps it.
     */
    public void setUserIdentifier(String userIdentifier) {
    }

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsAndPrivacyPolicyFlowSettings;
    }
}
