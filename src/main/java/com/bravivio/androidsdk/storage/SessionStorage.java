/*
 * Stores one Session as Gson JSON under a single key in a private SharedPreferences file; each
 * save, load, check and delete reopens that same file through getPref.
 */
package com.bravivio.androidsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.bravivio.androidsdk.dataclasses.Session;

public class SessionStorage {

    private static final String storageName = "JGG_SDK_STORAGE";
    private static final String tokenKey = "CACHED_JGG_TOKEN";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
    }

    public static void putSession(Session session, Context context) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getSession sees the new value.
        getPref(context).edit().putString(tokenKey, new Gson().toJson(session)).apply();
    }

    public static Session getSession(Context context) {
        Gson gson = new Gson();
        String val = getPref(context).getString(tokenKey, "");
        // A missing key reads as the empty string, so getSession returns null without parsing
        // anything.
        if(val.isEmpty())
            return null;
        return gson.fromJson(val, Session.class);
    }

    public static boolean hasSession(Context context) {
        String val = getPref(context).getString(tokenKey, "");
        return !val.isEmpty();
    }

    public static void deleteSession(Context context) {
        // clear() removes every key in this preference file, not only tokenKey.
        getPref(context).edit().clear().apply();
    }

}
