package com.google.firebase.remoteconfig;

/**
 * Stand-in for a Firebase Remote Config value.
 */
public class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }
}
