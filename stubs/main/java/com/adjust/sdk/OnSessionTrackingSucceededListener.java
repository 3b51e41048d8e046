package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's listener of that name.
 */
public interface OnSessionTrackingSucceededListener {
    void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess);
}
