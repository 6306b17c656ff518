/*
 * Drives the plug-in from the command line, one call after another, reading the calls and the
 * dialog answer from the system properties "calls" and "answer". Each call is split into a
 * class-and-method word and its arguments, invoked by reflection with System.exit caught, and
 * followed by answering any permission dialog it opened. When the call exited, the next alarm set
 * on the AlarmManager is printed with its delay from just before the call. After all calls,
 * everything Unity received and every page Android opened is printed once. UnityHost.start must
 * run first, since it sets the activity the plug-in uses.
 */
package com.quavolia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Plays Unity's part on Robolectric's Android, and nothing more: calls the plug-in by class and
 * method name, as Unity's AndroidJavaClass.CallStatic does, answers Android's permission dialog
 * and prints what came back. Not run by "mvn test"; the README gives its command, e.g.
 * mvn -q test -Dtest=Example -Dcalls="PermissionHelper.grantPermission 0 Permissions OnPermission false" -Danswer=deny
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity activity = UnityHost.start();
        // One answer, "grant" by default, is used for the dialog of every call.
        String answer = System.getProperty("answer", "grant");
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            // An empty "calls", or a stray ";", leaves a part that trims to "", which splits to a
            // single empty word and is skipped here.
            if (words[0].isEmpty()) continue;
            System.out.println("> " + call.trim());
            long now = System.currentTimeMillis();
            // One-element array, because the lambda below may only capture effectively final
            // locals; it carries the method's return value out.
            Object[] returned = {null};
            Integer status = UnityHost.exitStatus(() -> returned[0] = callStatic(words));
            if (returned[0] != null) System.out.println("returned " + returned[0]);
            // answerDialog first lets the main looper run, so a request posted by the call is seen
            // here; it returns false when no dialog opened.
            if (UnityHost.answerDialog(activity, answer)) System.out.println("permission dialog answered: " + answer);
            if (status != null) {
                System.out.println("exit status " + status);
                // The delay is the trigger time minus now, taken before the call: restarting with
                // 5 seconds prints about 5000 ms.
                ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                        .getNextScheduledAlarm();
                System.out.println(alarm == null ? "no alarm set" : "alarm type " + alarm.getType() + " in "
                        + (alarm.getTriggerAtMs() - now) + " ms: " + shadowOf(alarm.operation).getSavedIntent().toUri(0));
            }
        }
        // Both lists cover the whole run, because they are read only after the last call.
        for (String message : UnityHost.messages()) System.out.println("Unity received " + message);
        for (Intent page : UnityHost.pagesOpened(activity)) System.out.println("Android opened " + page.toUri(0));
    }

    /** Invokes com.quavolia.Class.method with the words turned into its parameters' types. */
    private static Object callStatic(String[] words) throws Exception {
        // "PermissionHelper.grantPermission" splits at its last dot into "PermissionHelper" and
        // "grantPermission"; a word without a dot gives -1, and substring then throws.
        int dot = words[0].lastIndexOf('.');
        Class<?> type = Class.forName("com.quavolia." + words[0].substring(0, dot));
        // The first public method found with the right name and parameter count is used;
        // getMethods returns them in no set order.
        for (Method method : type.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (!method.getName().equals(words[0].substring(dot + 1)) || parameters.length != words.length - 1) continue;
            Object[] arguments = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                String word = words[i + 1];
                // int words are parsed, so a non-number throws NumberFormatException; boolean
                // words are true only for "true" in any case; any other type gets the word itself.
                // "0 Permissions OnPermission false" becomes 0, "Permissions", "OnPermission",
                // false.
                arguments[i] = parameters[i] == int.class ? Integer.valueOf(word)
                        : parameters[i] == boolean.class ? Boolean.valueOf(word) : word;
            }
            try {
                return method.invoke(null, arguments);
            } catch (InvocationTargetException e) {
                // Unwrapping lets the SecurityException thrown on System.exit reach exitStatus,
                // which tells an exit from a real failure only by that type.
                throw (Exception) e.getCause();
            }
        }
        throw new NoSuchMethodException(words[0] + " with " + (words.length - 1) + " parameters");
    }
}
