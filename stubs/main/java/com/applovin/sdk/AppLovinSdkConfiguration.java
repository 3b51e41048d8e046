package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's configuration, handed to the initialization listener.
 */
public class AppLovinSdkConfiguration {
    private final ConsentFlowUserGeography consentFlowUserGeography;

    AppLovinSdkConfiguration(ConsentFlowUserGeography consentFlowUserGeography) {
        this.consentFlowUserGeography = consentFlowUserGeography;
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        return consentFlowUserGeography;
    }

    public enum ConsentFlowUserGeography {
        UNKNOWN, GDPR, OTHER
    }
}
