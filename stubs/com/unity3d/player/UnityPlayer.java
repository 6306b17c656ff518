// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer: Unity is the host that loads this
// plug-in and is not rebuilt here. It holds only what the plug-in calls, and is left out of the jar,
// because Unity brings the real class.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Logs "<gameObject>.<methodName>: <message>" under the tag "Unity" in place of the engine. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
