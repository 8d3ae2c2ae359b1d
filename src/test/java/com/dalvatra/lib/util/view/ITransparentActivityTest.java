/*
 * Drives ITransparentActivity the way a caller would: Companion.start is given a delegate, the
 * intent it fires is taken from the shadow application and built into a real activity, and that
 * activity passes onCreated and activity results on to the delegate. The tests check that a result
 * reaches the delegate, that a cancel is reported on destroy when no result came, and that the
 * activity finishes at once when it has no delegate.
 */
package com.dalvatra.lib.util.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ITransparentActivityTest {

    @Before
    public void setUp() {
        // Binds Utils to the test application before each test.
        Utils.init(RuntimeEnvironment.getApplication());
    }

    /** Starts a picker for result as the sign-in delegates do, and records what comes back. */
    static class PickerDelegate extends ITransparentActivity.TransActivityDelegate {
        /**
         * Each result as requestCode:resultCode:data, in the order received.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onCreated(ITransparentActivity activity, Bundle savedInstanceState) {
            // Request code 7 is the value the recorded results must echo back.
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT), 7);
        }

        @Override
        public void onActivityResult(ITransparentActivity activity, int requestCode, int resultCode, Intent data) {
            results.add(requestCode + ":" + resultCode + ":" + (data == null ? null : data.getDataString()));
        }
    }

    /**
     * Robolectric does not launch the intent start fires, so the intent is taken from the shadow
     * application and built into the activity, which setup then runs through its lifecycle.
     */
    private static ActivityController<ITransparentActivity> start(PickerDelegate delegate) {
        ITransparentActivity.Companion.start(delegate);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ITransparentActivity.class, started).setup();
    }

    @Test
    public void handsTheActivityResultToItsDelegate() {
        PickerDelegate delegate = new PickerDelegate();
        ActivityController<ITransparentActivity> controller = start(delegate);
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());

        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://picked/1")));
        // Destroying after a result adds nothing more, so the list holds just that one entry.
        controller.destroy();

        assertEquals(Collections.singletonList("7:-1:content://picked/1"), delegate.results);
    }

    @Test
    public void closingWithoutAResultReportsACancelForTheLastRequest() {
        PickerDelegate delegate = new PickerDelegate();
        // No result arrives before destroy, so the delegate gets request 7 with RESULT_CANCELED,
        // which is 0, and null data.
        start(delegate).destroy();

        assertEquals(Collections.singletonList("7:0:null"), delegate.results);
    }

    @Test
    public void finishesAtOnceWithoutADelegate() {
        // Built without an intent from start, so there is no delegate and the activity finishes
        // during setup.
        ITransparentActivity activity = Robolectric.buildActivity(ITransparentActivity.class).setup().get();

        assertTrue(activity.isFinishing());
    }
}
