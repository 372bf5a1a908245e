/*
 * The server's reply to a keep-online request, printable as JSON.
 */
package com.bravivio.androidsdk.dataclasses;

import com.google.gson.Gson;

public class KeepOnlineStatusResult {
    public String status;

    public String debugString() {
        return new Gson().toJson(this);
    }
}
