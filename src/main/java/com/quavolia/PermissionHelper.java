/*
 * Static entry points, called from Unity, for checking and requesting one runtime permission
 * identified by an int code. isPermissionGranted answers synchronously through
 * UnityHelper.notifyUnity. grantPermission packs its parameters into a PermissionFragment and
 * attaches it to the current activity, leaving the request and the callback to that fragment.
 */
package com.quavolia;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class PermissionHelper {

    private static final int REQUEST_CODE_PERMISSION = 100;  // Arbitrary integer > 0

    public static Boolean isSDKLevelHighOrEqualTo(int level) {
        return (Build.VERSION.SDK_INT >= level);
    }

    public static void isPermissionGranted(final int permissionEnumInt,
                                           final String callbackObject,
                                           final String callbackMethod) {
        try {
            String permissionToCheck = UnityHelper.getPermissionStringFromEnumInt(permissionEnumInt);
            // Below API 23 (M), permissions are granted at install time, so GRANTED is sent
            // without checking; the code is still mapped first, so an unknown code yields an error
            // even on old devices.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                UnityHelper.notifyUnity(callbackObject, callbackMethod, permissionEnumInt, UnityHelper.PERMISSION_GRANTED);
            } else {
                Activity currentActivity = UnityHelper.GetCurrentActivity();
                // Only checks whether the permission is held and never shows a dialog; any result
                // other than granted is reported as DENIED.
                int permissionCheck = currentActivity.checkCallingOrSelfPermission(permissionToCheck);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    UnityHelper.notifyUnity(callbackObject, callbackMethod, permissionEnumInt, UnityHelper.PERMISSION_GRANTED);
                    return;
                } else {
                    UnityHelper.notifyUnity(callbackObject, callbackMethod, permissionEnumInt, UnityHelper.PERMISSION_DENIED);
                }
            }
        } catch (Exception e) {
            UnityHelper.notifyUnity(callbackObject, callbackMethod, permissionEnumInt, e);
        }
    }

    public static void grantPermission(final int permissionEnumInt,
                                       final String callbackObject,
                                       final String callbackMethod,
                                       final boolean openAppSettings) {
        try {
            // The Bundle keys used here must match those that PermissionFragment reads in onStart
            // and onRequestPermissionsResult.
            Fragment permHelper = new PermissionFragment();
            Bundle args = new Bundle();
            args.putInt(PermissionFragment.PERMISSION_TO_CHECK, permissionEnumInt);
            args.putString(PermissionFragment.CALLBACK_OBJECT, callbackObject);
            args.putString(PermissionFragment.CALLBACK_METHOD, callbackMethod);
            args.putBoolean(PermissionFragment.OPEN_APP_SETTINGS, openAppSettings);
            permHelper.setArguments(args);

            Activity currentActivity = UnityHelper.GetCurrentActivity();
            FragmentManager fm = currentActivity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Add and commit the fragment. It will take care of the results
            // of the requested permission.
            ft.add(0, permHelper);
            // Container id 0 adds the fragment without a view; commit is asynchronous, so the
            // fragment's onStart and its request run once the transaction executes.
            ft.commit();

        } catch (Exception e) {
            // Only failures while building or adding the fragment reach this catch; the permission
            // outcome is reported later by the fragment.
            UnityHelper.notifyUnity(callbackObject, callbackMethod, permissionEnumInt, e);
        }
    }
}
