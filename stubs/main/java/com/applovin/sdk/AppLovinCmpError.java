package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's consent flow error.
 */
public class AppLovinCmpError {
}
