/*
 * Checks that restartApp sets an RTC alarm to relaunch the launcher activity after the given
 * seconds, finishes the activity and exits with status 2, and that without a launch intent it
 * still finishes and exits but sets no alarm. exitStatus catches the System.exit call so the test
 * can keep going and inspect the AlarmManager.
 */
package com.quavolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Restarting the app. */
@RunWith(RobolectricTestRunner.class)
public class RestartHelperTest {

    @Test
    public void restartSchedulesTheLaunchIntentFinishesAndExits() throws Exception {
        Activity activity = UnityHost.start();
        // The times bracket the call, so a 5 second delay must trigger between before + 5000 and
        // after + 5000 ms.
        long before = System.currentTimeMillis();
        Integer status = UnityHost.exitStatus(() -> {
            RestartHelper.restartApp(5);
            return null;
        });
        long after = System.currentTimeMillis();

        assertEquals(Integer.valueOf(2), status);
        assertTrue(activity.isFinishing());
        ScheduledAlarm alarm = shadowOf(alarmManager(activity)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 5000 && alarm.getTriggerAtMs() <= after + 5000);
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(activity.getComponentName(), launch.getComponent());
        // Masking keeps other flags on the intent from failing the test; only these three must be
        // set.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, launch.getFlags() & flags);
    }

    @Test
    public void withoutALaunchIntentNoAlarmIsSetButTheAppStillExits() throws Exception {
        // A plain activity with no launcher filter, so the package manager finds no launch intent.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Set by hand, because UnityHost.start is not used here.
        UnityPlayer.currentActivity = activity;
        Integer status = UnityHost.exitStatus(() -> {
            RestartHelper.restartApp(5);
            return null;
        });

        assertEquals(Integer.valueOf(2), status);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(alarmManager(activity)).getNextScheduledAlarm());
    }

    /**
     * Fetches the activity's AlarmManager so its Robolectric shadow can be read.
     */
    private static AlarmManager alarmManager(Activity activity) {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }
}
