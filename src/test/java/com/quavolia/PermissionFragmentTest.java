/*
 * Checks what grantPermission sends Unity for each way the user can answer Android's permission
 * dialog, with the answer delivered through the activity's real result path. Each test starts a
 * fresh host, asks with permission enum 0 (WRITE_EXTERNAL_STORAGE, as granting that makes it pass)
 * or the unknown 1, then reads the messages Unity logged. Where it matters, a test also checks
 * that the helper's fragment was removed from the activity and which pages Android was asked to
 * open.
 */
package com.quavolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Asking for a permission, answered through Android's own result dispatch. */
@RunWith(RobolectricTestRunner.class)
public class PermissionFragmentTest {

    /**
     * Set anew before each test by startUnity.
     */
    private Activity activity;

    @Before
    public void startUnity() {
        activity = UnityHost.start();
    }

    /**
     * Returns whether a permission dialog opened; its answer has been delivered by the time this
     * returns.
     */
    private boolean ask(int permissionEnumInt, boolean openAppSettings, String answer) {
        PermissionHelper.grantPermission(permissionEnumInt, "Permissions", "OnPermission", openAppSettings);
        return UnityHost.answerDialog(activity, answer);
    }

    @Test
    public void grantedInTheDialogSendsGrantedAndRemovesTheFragment() {
        assertTrue(ask(0, false, "grant"));
        assertEquals(Arrays.asList("Permissions.OnPermission: 0|GRANTED"), UnityHost.messages());
        // An empty fragment list shows the request's fragment was removed once the result came in.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void alreadyGrantedSendsGrantedWithoutADialog() {
        // Granting beforehand means no dialog opens, so ask returns false.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(ask(0, false, "grant"));
        assertEquals(Arrays.asList("Permissions.OnPermission: 0|GRANTED"), UnityHost.messages());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void deniedWithRationaleSendsDenied() {
        // "deny" leaves the rationale flag set, so the answer is DENIED and openAppSettings has no
        // effect on the message.
        assertTrue(ask(0, true, "deny"));
        assertEquals(Arrays.asList("Permissions.OnPermission: 0|DENIED"), UnityHost.messages());
    }

    @Test
    public void deniedForGoodSendsNeverAskAgainOrOpensTheAppSettings() {
        // "never" clears the rationale flag; without openAppSettings the helper only reports
        // DENIED_NEVER_ASK_AGAIN and opens nothing.
        assertTrue(ask(0, false, "never"));
        assertEquals(Arrays.asList("Permissions.OnPermission: 0|DENIED_NEVER_ASK_AGAIN"), UnityHost.messages());
        assertTrue(UnityHost.pagesOpened(activity).isEmpty());

        // With openAppSettings the same answer sends no new message, since the log still holds
        // only the first one, and opens the app's settings page instead.
        assertTrue(ask(0, true, "never"));
        assertEquals(1, UnityHost.messages().size());
        List<Intent> pages = UnityHost.pagesOpened(activity);
        assertEquals(1, pages.size());
        Intent settings = pages.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The page targets this app through a "package:" URI of its own package name.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
    }

    @Test
    public void unknownEnumSendsErrorWithoutADialog() {
        // Enum 1 is rejected before any dialog, so ask returns false and no fragment remains.
        assertFalse(ask(1, false, "grant"));
        assertEquals(Arrays.asList("Permissions.OnPermission: 1|ERROR_Error. Unknown permissionEnum 1"),
                UnityHost.messages());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void interruptedRequestSendsErrorAndRemovesTheFragment() {
        // "cancel" returns RESULT_CANCELED with no data, so the result arrays are empty; the error
        // text is that of reading element 0, and the fragment is still removed.
        assertTrue(ask(0, false, "cancel"));
        assertEquals(Arrays.asList("Permissions.OnPermission: 0|ERROR_Index 0 out of bounds for length 0"),
                UnityHost.messages());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }
}
