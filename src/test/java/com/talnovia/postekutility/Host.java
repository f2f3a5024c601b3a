/*
 * Static helpers shared by the tests for waiting on app work that crosses threads. idleUntil
 * repeatedly drains the main looper and re-checks a condition, so results posted from the app's
 * background threads get handled. latestTip reads the message of the newest alert dialog, and
 * awaitTip waits on it through idleUntil. pickPrinter skips the list screen and delivers a made-up
 * addPrinter result to Setting.
 */
package com.talnovia.postekutility;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** What the tests need of the host: running the main looper while the app's threads work. */
public final class Host {

    /**
     * The private constructor means this class is never instantiated, because it has only static
     * helpers.
     */
    private Host() {
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition, so a condition that becomes true at
        // the last pass still succeeds.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // The short sleep gives the app's own threads time to post work before the next drain.
            Thread.sleep(20);
        }
    }

    /** The user picks a printer in addPrinter from Setting's Add button: addPrinter's result. */
    public static void pickPrinter(Activity main, String type, String message) {
        main.findViewById(R.id.Add).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Result code 1 with type, name and message extras is what this helper treats as a pick.
        // The name is always "P".
        shadowOf(main).receiveResult(started, 1, new Intent()
                .putExtra("type", type).putExtra("name", "P").putExtra("message", message));
    }

    /** The message of the latest tip the app showed (DialogWindows), or null. */
    public static String latestTip() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits until the latest tip reads the given text. */
    public static void awaitTip(String text) throws Exception {
        // The description is built once, when the call is made, so a timeout reports the tip that
        // was showing when the wait began.
        idleUntil("the tip \"" + text + "\" (latest: " + latestTip() + ")", () -> text.equals(latestTip()));
    }
}
