// Stand-in for the Unity engine's UnityPlayer: the engine is not rebuilt here. It holds the engine's
// activity and writes each message to the game's scripts to the log under TAG, as they would receive it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        // Only logs, where Unity's delivers it to the GameObject.
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
