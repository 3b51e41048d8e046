package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's login (sign-in service); no server is reached. The login screen
 * is an activity started for a result. Its result: an "error" extra is an error; RESULT_OK is a
 * login whose token, when the "token" extra came back, signs in the account of the "user_id",
 * "name" and "email" extras and becomes the current token; any other result is a cancel.
 */
public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private static final LoginManager instance = new LoginManager();

    private List<String> permissions = new ArrayList<>();
    private String applicationId;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (data != null && data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else if (resultCode == Activity.RESULT_OK) {
                AccessToken token = null;
                if (data != null && data.hasExtra("token")) {
                    JSONObject account = new JSONObject();
                    try {
                        account.put("id", data.getStringExtra("user_id"))
                                .putOpt("name", data.getStringExtra("name"))
                                .putOpt("email", data.getStringExtra("email"));
                    } catch (JSONException e) {
                    }
                    token = new AccessToken(data.getStringExtra("token"), applicationId,
                            data.getStringExtra("user_id"), permissions, account);
                    AccessToken.setCurrentAccessToken(token);
                }
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
        try {
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            applicationId = metaData == null ? null : metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Starts an activity by this action here; the Facebook SDK opens its own login screen, the
        // Facebook app or a browser tab.
        activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), LOGIN_REQUEST_CODE);
    }

    /**
     * Only the token is cleared here; the Facebook SDK's logOut also clears the current profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
