// Stand-in for Unity's player class, which the Unity engine supplies in a real game. It holds only
// the members this plug-in calls; UnitySendMessage logs the message that Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Tests parse this exact tag and text as replies.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
