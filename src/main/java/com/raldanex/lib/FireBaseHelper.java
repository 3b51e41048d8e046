/*
 * Asks Firebase Messaging for the current registration token and, on success, stores it through
 * DeviceHelper.setFCMToken so later getFCMToken calls see it; on failure it only logs a warning.
 * The two overloads differ only in that the first then passes the finished task on to the caller's
 * listener.
 */
package com.raldanex.lib;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FireBaseHelper {

    public FireBaseHelper() {
    }

    public static void QueryFCMToken(final Context context, final OnCompleteListener<String> onCompleteListener) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FCM_TOKEN", "getInstanceId failed", task.getException());
                        } else {
                            String token = task.getResult();
                            DeviceHelper.setFCMToken(context, token);
                        }

                        // The listener runs after storing, for both success and failure, so it
                        // must check task.isSuccessful itself; a null listener is skipped.
                        if (onCompleteListener != null) {
                            onCompleteListener.onComplete(task);
                        }
                    }
                });
    }

    public static void QueryFCMToken(final Context context) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FCM_TOKEN", "getInstanceId failed", task.getException());
                        } else {
                            String token = task.getResult();
                            // A token is stored only on success; a failure leaves the previously
                            // cached token in place.
                            DeviceHelper.setFCMToken(context, token);
                        }
                    }
                });
    }
}
