/*
 * Runs one static method of the plug-in the way a Unity game would, then prints to standard output
 * what the call left behind. A Robolectric activity becomes UnityPlayer.currentActivity, and the
 * method is found by reflection and invoked. The test then waits for threads the call started,
 * drains the main looper, and prints the return value, any alert dialog still showing with its
 * visible buttons, each started activity, and each log line.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;

/**
 * Does Unity's part and no more: a resumed game activity, then one static call, named by
 * -Dcall=package.Class.method with its String arguments in -Dargs, separated by '|'. Surefire's
 * default includes do not match this name, so it runs only when named:
 * mvn -q test -Dtest=UnityHost -Dcall=... -Dargs=...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void call() throws Exception {
        // Created before the call, so any code that reads UnityPlayer.currentActivity finds a
        // resumed activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the log here keeps setup lines out of the printed log, so only lines from the
        // call remain.
        ShadowLog.clear();

        String call = System.getProperty("call");
        String joined = System.getProperty("args", "");
        // An unset or empty property gives no arguments, since splitting "" would give one empty
        // string; the limit of -1 keeps trailing empty fields, so "a||" gives "a", "" and "".
        String[] args = joined.isEmpty() ? new String[0] : joined.split("\\|", -1);
        Class<?>[] parameters = new Class<?>[args.length];
        // Every parameter is String, so only a method taking exactly that many Strings matches;
        // any other gives NoSuchMethodException.
        Arrays.fill(parameters, String.class);
        // The last dot splits class from method, so a.b.C.m gives class a.b.C and method m; a name
        // with no dot fails in substring.
        int dot = call.lastIndexOf('.');
        // Like Unity's JNI call, this reaches private methods too.
        Method method = Class.forName(call.substring(0, dot)).getDeclaredMethod(call.substring(dot + 1), parameters);
        method.setAccessible(true);

        // Snapshot of live threads, so the threads the call starts can be told apart and joined
        // below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The cast passes the String array as the argument list, not as a single argument.
        Object result = method.invoke(null, (Object[]) args);
        if (method.getReturnType() != void.class) {
            // An array result prints one element per line as returned[0], returned[1] and so on; a
            // null result prints "returned: null".
            if (result != null && result.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(result); i++) {
                    System.out.println("returned[" + i + "]: " + Array.get(result, i));
                }
            } else {
                System.out.println("returned: " + result);
            }
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Waits at most ten seconds per new thread, so work that is still running after
                // that may be missing from the output.
                thread.join(10000);
            }
        }
        // Runs tasks posted to the main thread, including those posted by the joined threads,
        // before dialogs and activities are inspected.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE) {
                    System.out.println("  button: " + button.getText());
                }
            }
        }
        Intent started;
        // getNextStartedActivity removes each intent it returns, so the loop prints every started
        // activity in order and stops at null.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started: " + started + " " + started.getExtras());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("log: " + item.tag + ": " + item.msg);
        }
    }
}
