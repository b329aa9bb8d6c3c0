/*
 * Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which only a Unity build
 * provides. The caller sets currentActivity as Unity does; each message sent to a Unity object
 * is written to the log under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
