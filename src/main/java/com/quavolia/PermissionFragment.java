/*
 * Runs one runtime-permission request on behalf of the Unity activity and reports the outcome
 * through UnityHelper.notifyUnity. Its arguments Bundle, filled by
 * PermissionHelper.grantPermission under the four key constants, carries the callback object and
 * method, the permission as an int code, and whether to open the app settings screen. onStart
 * either answers at once (already granted, or an error) or calls requestPermissions, and the
 * system then delivers the user's answer to onRequestPermissionsResult. The fragment removes
 * itself once it has answered in onStart or once a result with its request code arrives.
 */
package com.quavolia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionFragment extends Fragment {

    /**
     * Tags the request made in onStart; onRequestPermissionsResult ignores results carrying any
     * other code.
     */
    private static final int REQUEST_CODE_PERMISSION = 100;  // Arbitrary integer > 0
    public static final String CALLBACK_OBJECT = "callbackObject";
    public static final String CALLBACK_METHOD = "callbackMethod";
    public static final String PERMISSION_TO_CHECK = "permissionEnumToCheck";
    public static final String OPEN_APP_SETTINGS = "openAppSettings";

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onStart() {
        super.onStart();

        // Arguments are read again in onRequestPermissionsResult rather than kept in fields, so
        // the Bundle set before the fragment was added is the only state the two callbacks share.
        Bundle args = getArguments();
        String callbackObject = args.getString(CALLBACK_OBJECT);
        String callbackMethod = args.getString(CALLBACK_METHOD);
        int permissionEnumInt = args.getInt(PERMISSION_TO_CHECK); // Enum passed as an int
        try {
            // Check if we have permissions
            Activity currentActivity = UnityHelper.GetCurrentActivity();
            String[] permissionArray = null; // For requestPermissions()

            // Maps the int code to a manifest permission: code 0 gives WRITE_EXTERNAL_STORAGE, and
            // any other code throws, which the catch below reports as an error string.
            String permissionToCheck = UnityHelper.getPermissionStringFromEnumInt(permissionEnumInt);
            if (permissionToCheck != null) {
                permissionArray = new String[]{permissionToCheck};
            } else {
                UnityHelper.notifyUnity(callbackObject, callbackMethod, permissionEnumInt, UnityHelper.INVALID_PARAMETERS);
                // No permission result will follow on this path, so the fragment is removed here.
                getFragmentManager().beginTransaction().remove(this).commit();
                return;
            }
            // Handle permission
            if (ContextCompat.checkSelfPermission(currentActivity, permissionToCheck)
                    != PackageManager.PERMISSION_GRANTED) {

                // The dialog box is not shown if Don't ask again is checked.
                // Asked through the fragment, so that its onRequestPermissionsResult gets the answer.
                requestPermissions(permissionArray, REQUEST_CODE_PERMISSION);
            } else {
                // We have the permission. Proceed to the next step.
                UnityHelper.notifyUnity(callbackObject, callbackMethod, permissionEnumInt, UnityHelper.PERMISSION_GRANTED);
                getFragmentManager().beginTransaction().remove(this).commit();
            }
        } catch (Exception e) {
            // Unity receives "<code>|ERROR_<message>", for example "3|ERROR_Error. Unknown
            // permissionEnum 3".
            UnityHelper.notifyUnity(callbackObject, callbackMethod, permissionEnumInt, e);
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Results for other request codes are left alone, and the fragment stays attached in that
        // case.
        if (requestCode != REQUEST_CODE_PERMISSION) return;

        // Fetched before the try block because the removal at the end of this method uses this
        // activity's fragment manager on every path.
        Activity currentActivity = UnityHelper.GetCurrentActivity();

        Bundle args = getArguments();
        String callbackObject = args.getString(CALLBACK_OBJECT);
        String callbackMethod = args.getString(CALLBACK_METHOD);
        int permissionEnumInt = args.getInt(PERMISSION_TO_CHECK); // Enum passed as an int
        int grantedPermissionEnumInt;

        try {
            String permissionToCheck = UnityHelper.getPermissionStringFromEnumInt(permissionEnumInt);
            if (permissionToCheck != null) {
                // The code sent back is derived from the permission the system echoes in
                // permissions[0], with WRITE_EXTERNAL_STORAGE giving 0; an empty array throws here
                // and is reported through the catch.
                grantedPermissionEnumInt = UnityHelper.getPermissionEnumIntFromString(permissions[0]);

                // An empty grantResults matches neither branch, so nothing is sent to Unity,
                // though the fragment is still removed below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityHelper.notifyUnity(callbackObject, callbackMethod, grantedPermissionEnumInt, UnityHelper.PERMISSION_GRANTED);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Check if we have Don't ask again set
                    Boolean openAppSettings = args.getBoolean(OPEN_APP_SETTINGS);
                    // True after an ordinary refusal, so Unity gets DENIED and may ask again
                    // later.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permissionToCheck)) {
                        UnityHelper.notifyUnity(callbackObject, callbackMethod, grantedPermissionEnumInt, UnityHelper.PERMISSION_DENIED);
                    } else if (openAppSettings) {
                        // When the user chose never to ask again and openAppSettings is set, the
                        // app's details settings screen is opened with a "package:<name>" URI
                        // instead of sending a callback.
                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse(String.format("package:%s", currentActivity.getPackageName())));
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentActivity.startActivity(i);
                    } else {
                        // Without openAppSettings, the permanent refusal is reported as
                        // DENIED_NEVER_ASK_AGAIN.
                        UnityHelper.notifyUnity(callbackObject, callbackMethod, grantedPermissionEnumInt, UnityHelper.DENIED_NEVER_ASK_AGAIN);
                    }
                }
            } else {
                UnityHelper.notifyUnity(callbackObject, callbackMethod, permissionEnumInt, UnityHelper.INVALID_PARAMETERS);
            }
        } catch (Exception e) {
            UnityHelper.notifyUnity(callbackObject, callbackMethod, permissionEnumInt, e);
        }

        FragmentManager fm = currentActivity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(this);
        ft.commit();
    }
}
