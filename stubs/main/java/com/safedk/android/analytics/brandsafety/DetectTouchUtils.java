package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;

/**
 * Stand-in for SafeDK's touch report: the touch is reported to the Android log.
 */
public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
        Log.i("SafeDK", "touch " + sdkPackage + " " + MotionEvent.actionToString(event.getAction()));
    }
}
