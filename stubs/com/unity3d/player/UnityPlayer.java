// Stand-in for the Unity engine's player class, which only a Unity game build provides. The host
// sets currentActivity to the game's activity; messages to the game's scripts are logged with tag
// "Unity" as "<object>.<method>: <text>".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs here, unlike Unity, which calls the method on that game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
