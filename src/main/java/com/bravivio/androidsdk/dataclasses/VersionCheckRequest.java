/*
 * The body of the version check, built from the SDK's game id and the installed app's versionCode.
 */
package com.bravivio.androidsdk.dataclasses;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bravivio.androidsdk.JGGSDK;

public class VersionCheckRequest {
    public String gameId;
    /** The installed app's versionCode, 0 when it can't be read. */
    public int version;

    /**
     * JGGSDK.gameId is read here, at construction, so it must be set before; a later change does
     * not reach a request already built.
     */
    public VersionCheckRequest(Context context) {
        gameId = JGGSDK.gameId;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            version = 0;
        }
    }
}
