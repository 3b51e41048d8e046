package com.applovin.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AppLovin SDK (ad service); no server is reached. One instance per application.
 * initialize calls back on the main looper with a configuration whose consent-flow geography is
 * the debug geography of the settings, else unknown. The mediation debugger is an activity start.
 */
public class AppLovinSdk {
    private static AppLovinSdk instance;

    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinCmpService cmpService = new AppLovinCmpService();

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppLovinSdk(context.getApplicationContext());
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    /**
     * The configuration is ignored and the geography comes only from the debug setting, whereas
     * AppLovin's SDK contacts its servers to learn the user's region.
     */
    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        AppLovinSdkConfiguration.ConsentFlowUserGeography geography = settings.getTermsAndPrivacyPolicyFlowSettings().debugUserGeography;
        AppLovinSdkConfiguration sdkConfiguration = new AppLovinSdkConfiguration(
                geography == null ? AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN : geography);
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(sdkConfiguration));
    }

    public void showMediationDebugger() {
        context.startActivity(new Intent("com.applovin.sdk.MEDIATION_DEBUGGER").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
