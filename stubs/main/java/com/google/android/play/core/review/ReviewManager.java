package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play in-app review (app store); no store is reached. requestReviewFlow gives a
 * ReviewInfo; launchReviewFlow starts the review screen as an activity and completes.
 */
public class ReviewManager {
    /**
     * Always succeeds here; Play's request can fail with a ReviewException.
     */
    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        activity.startActivity(new Intent("com.google.android.play.core.review.REVIEW"));
        return Tasks.forResult(null);
    }
}
