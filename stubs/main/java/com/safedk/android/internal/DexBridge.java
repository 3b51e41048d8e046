package com.safedk.android.internal;

import android.content.Context;

import com.safedk.android.utils.Logger;

/**
 * Stand-in for SafeDK's hook into Application.onCreate: it only logs that the hook ran.
 */
public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
        Logger.d("appClassOnCreateBefore " + context.getPackageName());
    }
}
