/*
 * Pulls a readable message out of an HTTP error body.
 */
package com.bravivio.androidsdk.networking.utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class JGGHttpUtilities {

    /**
     * The "message" of a JSON error body, or the body itself when it is not JSON or has none.
     */
    public static String getMessageFromErrorBody(String body) {
        try {
            // optString falls back to the whole body when "message" is missing; plain text or a
            // JSON array throws JSONException and is returned unchanged.
            return new JSONObject(body).optString("message", body);
        } catch (JSONException | NullPointerException e) {
            return body;
        }
    }
}
