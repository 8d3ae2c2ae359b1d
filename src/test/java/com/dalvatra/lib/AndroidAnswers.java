package com.dalvatra.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.util.view.ITransparentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Plays Android's part in the sign-in and purchase tests: the activities and the main looper. */
public final class AndroidAnswers {

    private AndroidAnswers() {
    }

    /** The app with a resumed activity on top, as when the game runs. */
    public static Activity startGame() {
        Utils.init(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so it is the resumed one on
        // top.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the transparent activity the code asked Android for. */
    public static ActivityController<ITransparentActivity> startTransparentActivity() {
        // Takes the intent off the started list, so each call gets the next activity started and
        // never the same one twice.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        return Robolectric.buildActivity(ITransparentActivity.class, intent).setup();
    }

    /** Runs the main looper, with background threads, until done. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The 10 second cap turns an answer that never comes into a failure instead of a hung
        // test.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs what was posted to the main looper; the sleep gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again after the loop so a timeout fails with this message.
        assertTrue("no answer in time", done.getAsBoolean());
    }
}
