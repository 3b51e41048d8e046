package net.aihelp.init;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.aihelp.config.UserConfig;
import net.aihelp.ui.listener.OnAIHelpInitializedCallback;

/**
 * Stand-in for the AIHelp SDK (support service); no server is reached. init reports through the
 * callback whether it was given a key, domain and app id; show starts the support screen of an
 * entrance as an activity once init was called; updateUserInfo keeps and logs the user.
 */
public class AIHelpSupport {
    private static final String TAG = "AIHelp";
    private static Context context;
    private static OnAIHelpInitializedCallback initializedCallback;
    private static UserConfig user;

    public static void setOnAIHelpInitializedCallback(OnAIHelpInitializedCallback callback) {
        initializedCallback = callback;
    }

    public static void init(Context appContext, String apiKey, String domain, String appId) {
        context = appContext.getApplicationContext();
        boolean initialized = !apiKey.isEmpty() && !domain.isEmpty() && !appId.isEmpty();
        OnAIHelpInitializedCallback callback = initializedCallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    callback.onAIHelpInitialized(initialized, initialized ? "initialized" : "missing api key, domain or app id"));
        }
    }

    public static void show(String entranceId) {
        if (context == null) {
            Log.w(TAG, "show before init");
            return;
        }
        context.startActivity(new Intent("net.aihelp.SUPPORT").putExtra("entrance", entranceId)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void updateUserInfo(UserConfig userConfig) {
        user = userConfig;
        Log.i(TAG, "user " + user.getUserId() + " " + user.getUserName());
    }
}
