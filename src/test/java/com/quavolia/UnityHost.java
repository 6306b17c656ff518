package com.quavolia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Plays the Unity game's part for the tests and the example, on Robolectric's Android. */
final class UnityHost {

    /** Starts a plain activity as Unity's player activity, the app's launcher, in currentActivity. */
    static Activity start() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ComponentName component = activity.getComponentName();
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, launcher);
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** What Unity received so far, as the stand-in logged it: "object.method: message". */
    static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Lets the main looper run, then answers Android's permission dialog, if it opened, as the
     * user would: "grant", "deny" (Android would ask again), "never" (Don't ask again) or "cancel"
     * (closed unanswered: empty arrays). Returns false when no dialog opened.
     */
    static boolean answerDialog(Activity activity, String answer) {
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            return false;
        }
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        Intent data = null;
        if (!answer.equals("cancel")) {
            boolean granted = answer.equals("grant");
            if (granted) {
                shadowOf(activity.getApplication()).grantPermissions(names);
            } else {
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(names[0], answer.equals("deny"));
            }
            int[] results = new int[names.length];
            Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        }
        shadowOf(activity).receiveResult(request.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The pages that Android was asked to open so far, beside the permission dialog. */
    static List<Intent> pagesOpened(Activity activity) {
        List<Intent> pages = new ArrayList<>();
        for (Intent page; (page = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(page.getAction())) {
                pages.add(page);
            }
        }
        return pages;
    }

    /** Runs the call with System.exit caught: returns the exit status, or null when it did not exit. */
    @SuppressWarnings("removal")
    static Integer exitStatus(Callable<?> call) throws Exception {
        Integer[] status = {null};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("System.exit(" + code + ")");
            }
        });
        try {
            call.call();
        } catch (SecurityException e) {
            if (status[0] == null) throw e;
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
