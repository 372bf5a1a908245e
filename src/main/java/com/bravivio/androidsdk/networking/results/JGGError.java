/*
 * An HTTP failure as a status code and message; debugString gives, for example, "JGGError 404:
 * unknown game".
 */
package com.bravivio.androidsdk.networking.results;

public class JGGError {
    public final int statusCode;
    public final String message;

    public JGGError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public String debugString() {
        return "JGGError " + statusCode + ": " + message;
    }
}
