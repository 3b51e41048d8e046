/*
 * Shows the in-app review dialog in two steps. queryReviewInfo fetches a ReviewInfo and reports 0
 * or an error code through onCallback. doRate launches the review with that ReviewInfo and then
 * clears it, so each review needs a fresh query.
 */
package com.raldanex.plugin;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class InAppRate extends Plugin {

    ReviewManager reviewManager;
    ReviewInfo reviewInfo;

    public InAppRate(Context context) {
        super(context);
        reviewManager = ReviewManagerFactory.create(mContext);
    }

    public boolean queryReviewInfo() {
        if (reviewManager == null) return false;
        // Cleared before the request so doRate returns false until this query succeeds.
        reviewInfo = null;
        mActivity.runOnUiThread(() -> {
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    reviewInfo = task.getResult();
                    onCallback(0, "ok");
                } else {
                    // There was some problem, report the error code.
                    try {
                        // If the exception is not a ReviewException, or is null, the cast or call
                        // throws and the error is reported as -1.
                        onCallback(((ReviewException) task.getException()).getErrorCode(), "error");
                    } catch (Exception e) {
                        onCallback(-1, "error");
                    }
                }
            });
        });
        return true;
    }

    public boolean doRate() {
        if (reviewManager == null) return false;
        if (reviewInfo == null) return false;
        // Captured into a local so that the runnable uses this ReviewInfo even if the field
        // changes before it runs.
        ReviewInfo info = reviewInfo;
        mActivity.runOnUiThread(() -> {
            reviewManager.launchReviewFlow(mActivity, info).addOnCompleteListener(task -> {
                reviewInfo = null;
                // Runs on completion whether or not a review was shown, and always reports 0 with
                // "finish".
                onCallback(0, "finish");
            });
        });
        return true;
    }
}
