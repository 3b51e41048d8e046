/*
 * Initializes the AIHelpSupport SDK from a JSON config and forwards support UI and user-id calls
 * to it. isInit becomes true once the SDK's init callback runs, whatever its isInitialized value.
 */
package com.raldanex.plugin;

import android.content.Context;

import net.aihelp.config.UserConfig;
import net.aihelp.init.AIHelpSupport;
import net.aihelp.ui.listener.OnAIHelpInitializedCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class Help extends Plugin {
    private boolean isInit = false;

    public Help(Context context) {
        super(context);
    }

    public void initSdk(String json) {
        try {
            // Needs string keys "sdk_key", "domain" and "appid"; if any is missing, the exception
            // is swallowed and the SDK is not initialized.
            JSONObject jsonObject = new JSONObject(json);
            String sdk_key = jsonObject.getString("sdk_key");
            String domain = jsonObject.getString("domain");
            String appid = jsonObject.getString("appid");
            AIHelpSupport.setOnAIHelpInitializedCallback(new OnAIHelpInitializedCallback() {
                @Override
                public void onAIHelpInitialized(boolean isInitialized, String msg) {
                    isInit = true;
                }
            });
            AIHelpSupport.init(mContext, sdk_key, domain, appid);
        } catch (JSONException e) {
        }
    }

    public void showSupport() {
        AIHelpSupport.show("E001");
    }

    public void showFaq() {
    }

    public void setUserInfo(String userInfoJson) {
        try {
            JSONObject jsonObject = new JSONObject(userInfoJson);
            String uid = jsonObject.getString("uid");
            // The single "uid" value is used as both the user id and the user name.
            AIHelpSupport.updateUserInfo(new UserConfig
                    .Builder()
                    .setUserId(uid)
                    .setUserName(uid)
                    .build()
            );
        } catch (JSONException ignore) {

        }

    }
}
