/*
 * Asks GaidClient for the advertising id on a Robolectric device and expects exactly one callback,
 * with FAILED and a null result, after waiting for it to arrive.
 */
package com.dalvatra.lib.gaid;

import static com.dalvatra.lib.AndroidAnswers.runUntil;
import static com.dalvatra.lib.AndroidAnswers.startGame;
import static org.junit.Assert.assertEquals;

import com.dalvatra.lib.api.IJsonCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GaidClientTest {

    @Test
    public void aDeviceWithoutPlayServicesHasNoAdvertisingId() throws Exception {
        List<String> calls = new ArrayList<>();
        IJsonCallback callback = (code, message, result) -> calls.add(code + " " + message + " " + result);
        GaidClient.INSTANCE.getGaid(startGame(), callback);
        runUntil(() -> !calls.isEmpty());

        // The result is joined into the recorded string, so a non-null id would change the
        // trailing " null" and fail the check.
        assertEquals(List.of(GaidCode.FAILED.code() + " " + GaidCode.FAILED.message() + " null"), calls);
    }
}
