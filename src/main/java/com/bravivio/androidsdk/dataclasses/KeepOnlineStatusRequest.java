/*
 * The body of a keep-online request, carrying only the session's access token.
 */
package com.bravivio.androidsdk.dataclasses;

public class KeepOnlineStatusRequest {
    public String accessToken;

    public KeepOnlineStatusRequest(String accessToken) {
        this.accessToken = accessToken;
    }
}
