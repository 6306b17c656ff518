/*
 * Bridges permission results to Unity. It fetches the activity Unity runs in, maps between the int
 * codes and Android permission names, and sends result strings to a named Unity object and method
 * via UnityPlayer.UnitySendMessage. Every result is formatted as "<code>|<message>", so a grant
 * for code 0 arrives as "0|GRANTED".
 */
package com.quavolia;

import android.Manifest;
import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

class UnityHelper {
    // return string in format "{int PermissionEnumInt}|{string Message}"

    public static final String PERMISSION_GRANTED = "GRANTED";
    public static final String PERMISSION_DENIED = "DENIED";
    public static final String DENIED_NEVER_ASK_AGAIN = "DENIED_NEVER_ASK_AGAIN";
    public static final String PERMISSION_ERROR = "ERROR";
    public static final String INVALID_PARAMETERS = "INVALID_PARAMETERS";

    public static Activity GetCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Only code 0 is known; any other value throws rather than returning null, with a message that
     * names the code.
     */
    public static String getPermissionStringFromEnumInt(int permissionEnumInt) throws Exception{
        switch (permissionEnumInt){
            case 0:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            default:
                // Error
                throw new Exception(String.format(Locale.ENGLISH, "Error. Unknown permissionEnum %d", permissionEnumInt));
        }
    }

    /**
     * Inverse of getPermissionStringFromEnumInt; a null permission makes the string switch throw
     * NullPointerException, and any unknown name throws with the name in the message.
     */
    public static int getPermissionEnumIntFromString(String permission) throws Exception {
        switch (permission) {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return 0;
            default:
                // Error
                throw new Exception(String.format("Error. Unknown permission %s", permission));
        }
    }

    /**
     * Turns an exception into "ERROR_<message>", so code 0 with message "boom" arrives as
     * "0|ERROR_boom"; a null message gives "ERROR_null".
     */
    public static void notifyUnity(String callbackObject, String callbackMethod, int permissionEnumInt, Exception e) {
        notifyUnity(callbackObject, callbackMethod, permissionEnumInt, String.format("%s_%s", PERMISSION_ERROR, e.getMessage()));
    }

    public static void notifyUnity(String callbackObject, String callbackMethod, int permissionEnumInt, String message) {
        // %s prints the int code in decimal, producing the "<code>|<message>" shape.
        notifyUnity(callbackObject, callbackMethod, String.format("%s|%s", permissionEnumInt, message));
    }

    private static void notifyUnity(String callbackObject, String callbackMethod, String message) {
        UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, message);
    }
}
