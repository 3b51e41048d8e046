package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's listener of that name.
 */
public interface OnSessionTrackingFailedListener {
    /**
     * This stub's Adjust never calls it, as no session fails here; the SDK calls it when session
     * tracking fails.
     */
    void onFinishedSessionTrackingFailed(AdjustSessionFailure adjustSessionFailure);
}
