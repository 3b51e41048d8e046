package com.facebook;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's access token (sign-in service). The current token lives as long
 * as the process. A token also keeps the account it signs in, which the "me" Graph request
 * answers.
 */
public class AccessToken {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;
    private final Date dataAccessExpirationTime;
    final JSONObject account;

    public AccessToken(String token, String applicationId, String userId, Collection<String> permissions, JSONObject account) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
        // Fixed lifetimes here, 60 days from construction and 90 for data access, whereas the
        // Facebook SDK takes the expiry times as constructor arguments.
        this.expires = new Date(System.currentTimeMillis() + 60 * DAY);
        this.dataAccessExpirationTime = new Date(System.currentTimeMillis() + 90 * DAY);
        this.account = account;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public boolean isDataAccessExpired() {
        return new Date().after(dataAccessExpirationTime);
    }
}
