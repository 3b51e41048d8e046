/*
 * Receives token refreshes from Firebase Messaging and stores each new token through DeviceHelper,
 * so getFCMToken returns it without a fresh query.
 */
package com.raldanex.lib;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * 继承FirebaseMessagingService，并重写onNewToken获取device token
 */
public class MessagingService extends FirebaseMessagingService {

    //获取device token

    @Override
    public void onNewToken(String fcm_token) {
        super.onNewToken(fcm_token);
        DeviceHelper.setFCMToken(getApplicationContext(), fcm_token);
        Log.d("FCM_TOKEN", fcm_token);
    }

}
