/*
 * Stand-in for Unity's player class, which only a Unity build of a game supplies. It holds just
 * the members that this plug-in calls: the game's activity, and UnitySendMessage, which here logs
 * each reply under the tag "Unity" instead of handing it to a script. It is not part of the jar.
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
