package com.google.android.play.core.review;

/**
 * Stand-in for Play in-app review's review info, which launchReviewFlow takes.
 */
public class ReviewInfo {
}
