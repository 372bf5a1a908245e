/*
 * The logged-in user's session, as stored after a login.
 */
package com.bravivio.androidsdk.dataclasses;

public class Session {
    public String userId;
    public String nickname;
    public String accessToken;
    public String gameId;
}
