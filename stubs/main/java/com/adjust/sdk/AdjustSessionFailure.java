package com.adjust.sdk;

import org.json.JSONObject;

/**
 * Stand-in for the Adjust SDK's failed session.
 */
public class AdjustSessionFailure {
    /**
     * Only the JSON response is kept; the SDK's failure also has message, timestamp, adid and
     * willRetry.
     */
    public JSONObject jsonResponse;
}
