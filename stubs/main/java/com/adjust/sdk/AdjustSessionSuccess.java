package com.adjust.sdk;

import org.json.JSONObject;

/**
 * Stand-in for the Adjust SDK's tracked session.
 */
public class AdjustSessionSuccess {
    /**
     * No message or timestamp field, unlike the SDK's class.
     */
    public String adid;
    public JSONObject jsonResponse;
}
