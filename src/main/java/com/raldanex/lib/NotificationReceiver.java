/*
 * Turns a broadcast carrying "title", "desc" and an optional "id" into a high-priority
 * notification that opens the app's launch activity, unless the app is already in the foreground.
 * On Android 8.0 and later it posts on one fixed channel, created on demand or ahead of time by
 * registNotificationChannel. Failures while building or posting are swallowed.
 */
package com.raldanex.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Fallback id counter shared by all broadcasts in this process; it restarts at 0 with the
     * process.
     */
    private static int notify_id = 0;
    private static final String PUSH_CHANNEL_ID = "2023101011";
    private static final String PUSH_CHANNEL_NAME = "Local Notification";
    private static final String PUSH_CHANNEL_DESC = "Game Event Notify";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("desc");
        // The default is evaluated before the call, so the counter advances even when an "id"
        // extra is present; broadcasts without one get 0, then 1, and so on.
        int notificationId = intent.getIntExtra("id", notify_id++);
        showNotification(context, notificationId, title, text);
    }

    private static void showNotification(Context context, int notificationId, String title, String text) {
        if (DeviceHelper.isTopActivity(context)) {
            return;
        }
        PendingIntent pi = null;
        // If the package has no launch intent, putExtra throws and the outer catch drops the
        // notification.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            launchIntent.putExtra("from", notificationId);
            try {
                // Using the id as request code keeps PendingIntents for different ids apart; if
                // creation fails, pi stays null and the notification has no tap action.
                pi = PendingIntent.getActivity(context, notificationId, launchIntent, PendingIntent.FLAG_MUTABLE);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Looks up mipmap/icon by name; getIdentifier returns 0 when it is absent.
            int iconId = getResID(context, "mipmap", "icon");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PUSH_CHANNEL_ID)
                    .setSmallIcon(iconId).setContentIntent(pi)
                    .setAutoCancel(true).setContentTitle(title).setDefaults(Notification.DEFAULT_ALL)
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0以上的系统 要分 channel
                NotificationChannel ch = nm.getNotificationChannel(PUSH_CHANNEL_ID);
                if(ch == null){
                    NotificationChannel n = new NotificationChannel(PUSH_CHANNEL_ID,
                            PUSH_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                    n.setDescription(PUSH_CHANNEL_DESC);
                    nm.createNotificationChannel(n);
                }else if(ch.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
                    Log.e("Notification", "Notification Importance is too low");
                }
            }
            Notification notification = builder.build();


            // 用 Notification 提供 Notification Manager
            nm.notify(notificationId, notification);

        } catch (Throwable e) {

        }
    }

    private static int getResID(Context context, String resourceType, String resourceName) {
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }

    /**
     * Creates the channel only if it is missing, so repeated calls change nothing; below Android
     * 8.0 it does nothing at all.
     */
    static public void registNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel ch = nm.getNotificationChannel(PUSH_CHANNEL_ID);
                //判断渠道是否存在
                if (ch == null) {
                    NotificationChannel channel;
                    channel = new NotificationChannel(PUSH_CHANNEL_ID, PUSH_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription(PUSH_CHANNEL_DESC);
                    nm.createNotificationChannel(channel);
                }
            } catch (Throwable e) {

            }
        }
    }

}
