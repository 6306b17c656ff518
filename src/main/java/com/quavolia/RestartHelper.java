/*
 * Restarts the app by scheduling its launch intent with AlarmManager for delay seconds ahead, then
 * finishing the current activity and ending the process.
 */
package com.quavolia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class RestartHelper {
    public static void restartApp(final int delay) {
        Activity currentActivity = UnityHelper.GetCurrentActivity();
        Intent mStartActivity = currentActivity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(currentActivity.getBaseContext().getPackageName());
        // With no launch intent, nothing is scheduled, yet the activity is still finished and the
        // process still exits.
        if (mStartActivity != null) {
            // Schedule the launch intent, then kill the current process below
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this pending intent fire only once.
            PendingIntent mPendingIntent = PendingIntent.getActivity(currentActivity.getBaseContext(),
                    0, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) currentActivity.getBaseContext()
                    .getSystemService(Context.ALARM_SERVICE);
            if (mgr != null) {
                // delay is in seconds: a delay of 3 sets a wall-clock RTC alarm 3000 ms from now.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay * 1000, mPendingIntent);
            }
        }
        currentActivity.finish();
        // Ends the process with status 2; the alarm is held by the system and outlives the
        // process.
        System.exit(2);
    }
}
