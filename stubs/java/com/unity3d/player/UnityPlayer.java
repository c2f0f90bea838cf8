// Plain stand-in for the Unity engine, which hosts the game and is not rebuilt here: it logs each
// message that the SDK's Unity bridge sends, so a run shows what Unity would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
