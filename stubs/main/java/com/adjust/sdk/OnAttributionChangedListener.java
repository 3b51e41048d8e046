package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's listener of that name.
 */
public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution adjustAttribution);
}
