/*
 * Checks the SDK-level comparison and isPermissionGranted, which answers Unity with GRANTED,
 * DENIED or an error for enum 0 (WRITE_EXTERNAL_STORAGE) and the unknown enum 1. Each test starts
 * a fresh host, and one lowers SDK_INT for a single call to reach the pre-API-23 path.
 */
package com.quavolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The SDK level, and checking a permission. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private Activity activity;

    @Before
    public void startUnity() {
        activity = UnityHost.start();
    }

    @Test
    public void sdkLevelIsComparedWithTheDevicesApiLevel() {
        // Both assertions hold only on API level 35, so the device level is 35: 35 counts as high
        // or equal and 36 does not.
        assertTrue(PermissionHelper.isSDKLevelHighOrEqualTo(35));
        assertFalse(PermissionHelper.isSDKLevelHighOrEqualTo(36));
    }

    @Test
    public void grantedPermissionSendsGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionHelper.isPermissionGranted(0, "Permissions", "OnPermission");
        assertEquals(Arrays.asList("Permissions.OnPermission: 0|GRANTED"), UnityHost.messages());
    }

    @Test
    public void permissionNotGrantedSendsDenied() {
        // Robolectric grants nothing by default, so the check reports DENIED.
        PermissionHelper.isPermissionGranted(0, "Permissions", "OnPermission");
        assertEquals(Arrays.asList("Permissions.OnPermission: 0|DENIED"), UnityHost.messages());
    }

    @Test
    public void unknownEnumSendsError() {
        PermissionHelper.isPermissionGranted(1, "Permissions", "OnPermission");
        assertEquals(Arrays.asList("Permissions.OnPermission: 1|ERROR_Error. Unknown permissionEnum 1"),
                UnityHost.messages());
    }

    @Test
    public void belowApi23SendsGrantedWithoutACheck() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared with later tests, so the finally block puts it back
        // even when the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            PermissionHelper.isPermissionGranted(0, "Permissions", "OnPermission");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Below API 23 the answer is GRANTED although the permission was never granted.
        assertEquals(Arrays.asList("Permissions.OnPermission: 0|GRANTED"), UnityHost.messages());
    }
}
