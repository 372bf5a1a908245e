/*
 * Whether the server requires an update, and the address to get it.
 */
package com.bravivio.androidsdk.dataclasses;

import com.google.gson.Gson;

public class VersionCheckResult {
    public boolean requireUpdate;
    public String updateUrl;

    public String debugString() {
        return new Gson().toJson(this);
    }
}
