/*
 * Wraps Facebook Login and the Graph profile lookup. The constructor registers one login callback
 * and picks up any cached access token, and login starts the read-permission flow on the UI
 * thread. Login results reach that callback only through onActivityResult. They are reported to
 * onCallback as 0 for success, 1 for a missing or expired token, 2 for cancel and 3 for error.
 * name and email are looked up only while both are null, either asynchronously after login or
 * synchronously in getUserInfo, with locker between the two. logout clears the token and cached
 * profile.
 */
package com.raldanex.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class Facebook extends Plugin implements PluginListener {
    AccessToken mToken;
    CallbackManager mCallbackManager;

    boolean mIsLogin = false;

    String name = null;
    String email = null;
    String user_id = null;

    /**
     * Guards the profile lookup; callers use tryLock with a timeout and give up instead of waiting
     * forever.
     */
    ReentrantLock locker = new ReentrantLock();

    public Facebook(Context context) {
        super(context);
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                mToken = loginResult.getAccessToken();
                if (mToken != null) {
                    user_id = mToken.getUserId();
                }
                // The profile query starts before the result is reported, so onCallback(0) is sent
                // without waiting for name or email.
                queryUserInfoAsync();
                if (isLogin()) {
                    onCallback(0, "");
                } else {
                    onCallback(1, "get token error");
                }
            }

            @Override
            public void onCancel() {
                onCallback(2, "login cancel");
                mToken = null;
            }

            @Override
            public void onError(FacebookException error) {
                onCallback(3, error.getLocalizedMessage());
                mToken = null;
            }
        });
        // A token restored from the SDK cache makes isLogin true without a new login.
        mToken = AccessToken.getCurrentAccessToken();
        if (mToken != null) {
            user_id = mToken.getUserId();
            queryUserInfoAsync();
        }
    }

    //region onNewIntent
    @Override
    public void onNewIntent(Intent intent) {
        //do nothing
    }
    //endregion onNewIntent

    //region onStart
    @Override
    public void onStart() {
        //do nothing
    }
    //endregion onStart

    //region onPause
    @Override
    public void onPause() {
        //do nothing
    }
    //endregion onPause

    //region onResume
    @Override
    public void onResume() {
        //do nothing
    }
    //endregion onResume

    //region onStop
    @Override
    public void onStop() {
        //do nothing
    }
    //endregion onStop

    //region onDestroy
    @Override
    public void onDestroy() {
        //do nothing
    }
    //endregion onDestroy

    //region onActivityResult
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding here is what delivers login results to the registered callback. It returns
        // false even when the result was consumed.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        return false;
    }
    //endregion onActivityResult

    public void login() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "email", "user_friends"));
            }
        });
    }

    public boolean isLogin() {
        // An expired token counts as logged out even though mToken is still held.
        return mToken != null && !mToken.isExpired();
    }

    /**
     * Returns null when there is no token. The isExpired field is filled from data-access expiry,
     * not token expiry.
     */
    public String getToken() {
        try {
            if (mToken == null) {
                return null;
            }
            JSONObject obj = new JSONObject();
            obj.put("applicationId", mToken.getApplicationId());
            obj.put("token", mToken.getToken());
            obj.put("permissions", mToken.getPermissions());
            obj.put("userId", mToken.getUserId());
            obj.put("isExpired", mToken.isDataAccessExpired());
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void logout() {
        LoginManager.getInstance().logOut();
        mToken = null;
        name = null;
        user_id = null;
        email = null;
    }

    /**
     * When neither name nor email is cached, this blocks on executeAndWait, a network call, so it
     * must not run on the main thread. If the lock is not taken within 1 second it returns "{}".
     * Otherwise it returns uid, name and email, and JSONObject.put drops any key whose value is
     * null.
     */
    public String getUserInfo() {

        try {
            if (!locker.tryLock(1, TimeUnit.SECONDS)) {
                return "{}";
            }
            if (this.name == null && email == null) {
                GraphRequest request = GraphRequest.newMeRequest(mToken, null);

                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);

                GraphResponse response = request.executeAndWait();
                JSONObject resp = null;
                try {
                    resp = response.getJSONObject();
                    if (resp != null) {
                        this.name = response.getJSONObject().getString("name");
                        // A missing email makes getString throw, which leaves name set and email
                        // null.
                        this.email = response.getJSONObject().getString("email");
                    }
                } catch (Exception ignored) {
                }
            }
            locker.unlock();
        } catch (Exception ignored) {
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", user_id);
            obj.put("name", name);
            obj.put("email", email);
        } catch (Exception ignored) {
        }

        return obj.toString();
    }

    /**
     * Does nothing without a token or when the profile is already cached. The lock taken here is
     * released in the Graph callback, not in this method.
     */
    public void queryUserInfoAsync() {
        if (mToken == null) {
            return;
        }
        if (this.name == null && email == null) {
            try {
                if (!locker.tryLock(5, TimeUnit.SECONDS)) {
                    return;
                }
                GraphRequest request = GraphRequest.newMeRequest(mToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            if (object != null) {
                                name = object.getString("name");
                                // optString with a null fallback keeps name when the profile has
                                // no email.
                                email = object.optString("email", null);
                            }
                        } catch (Exception e) {
                            name = null;
                            email = null;
                        }
                        locker.unlock();
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            } catch (Exception e) {
            }
        }
    }
}
