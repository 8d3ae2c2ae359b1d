/*
 * Drives the library through UnityGame's bridge under Robolectric and checks what VoyageBackend
 * records: role uploads, heartbeats and operation events. Bridge calls answer asynchronously, and
 * game.reply(tag) returns the JSON reply for the tag that was passed to the call. Each test first
 * notes the size of the backend's lists and then inspects only the entries added after that point,
 * so earlier traffic does not count. Time moves only when the main looper is idled by hand, with
 * short real sleeps between steps so that network threads can answer.
 */
package com.lannorio.unity3dAndroid_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvatra.voyage.business.OperationEventBusiness;
import com.dalvatra.voyage.enums.BusinessCode;
import com.dalvatra.voyage.enums.SdkEvent;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import backend.VoyageBackend;

/** Role upload, the anti-addiction heartbeat and operation events, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoyageReportingTest {

    /**
     * Starts an initialized game and logs in as guest, and fails at once unless the login reply's
     * code is 0.
     */
    private static UnityGame loggedIn() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        game.bridge.guestLogin("guest", false);
        assertEquals(0, game.reply("guest").getInt("code"));
        return game;
    }

    @Test
    public void roleInfoIsUploadedWithItsExtensionFields() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        game.bridge.uploadRoleInfo("early", "{\"roleId\":\"r1\"}", true);
        // A role upload made before any login is refused with NOT_LOGIN's code.
        assertEquals(BusinessCode.NOT_LOGIN.getCode(), game.reply("early").getInt("code"));

        game.bridge.guestLogin("guest", false);
        game.reply("guest");
        // The new role is appended after the roles already recorded, so it is read at index
        // before.
        int before = UnityGame.backend().roles.size();
        game.bridge.uploadRoleInfo("create", "{\"serverId\":\"s1\",\"serverName\":\"Asia\",\"roleId\":\"r1\","
                + "\"roleName\":\"Ann\",\"roleLv\":3,\"rolePower\":1200,\"vipLv\":1,\"pet\":\"cat\"}", true);
        JSONObject created = game.reply("create");
        assertEquals(created.toString(), 0, created.getInt("code"));

        Map<String, String> role = UnityGame.backend().roles.get(before);
        assertEquals("r1", role.get("roleId"));
        // Numeric fields are stored as strings, so roleLv 3 becomes "3" and rolePower 1200 becomes
        // "1200". creatingRole comes from the upload's last argument.
        assertEquals("3", role.get("roleLv"));
        assertEquals("1200", role.get("rolePower"));
        assertEquals("true", role.get("creatingRole"));
        // pet, which no other role field names, arrives inside the ext JSON string.
        assertEquals("cat", new org.json.JSONObject(role.get("ext")).getString("pet"));
    }

    /** Lets that many seconds pass on the main looper, in step with the network, unless more heartbeats come. */
    private static void waitForHeartbeats(VoyageBackend backend, int count, int seconds) throws InterruptedException {
        // Each round advances the looper by 500 ms, so seconds * 2 rounds cover the span: 5 s is
        // up to 10 rounds. The loop stops once the count is exceeded, so an extra heartbeat fails
        // the assertion instead of slipping past. The 20 ms real sleep gives the network side time
        // to deliver.
        for (int i = 0; i < seconds * 2 && backend.heartbeats.size() <= count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertEquals(count, backend.heartbeats.size());
    }

    @Test
    public void theHeartbeatRunsWhileLoggedInAndStopsAtLogout() throws Exception {
        VoyageBackend backend = UnityGame.backend();
        int before = backend.heartbeats.size();
        // the second heartbeat is answered only after the logout
        CountDownLatch loggedOut = new CountDownLatch(1);
        // Runs before the backend answers each heartbeat. Once the second heartbeat has arrived,
        // it holds that answer until the latch is released.
        backend.beforeHeartbeatAnswer = () -> {
            try {
                if (backend.heartbeats.size() == before + 2) {
                    loggedOut.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        };
        UnityGame game = loggedIn();
        // The first heartbeat must come within 5 s of login.
        waitForHeartbeats(backend, before + 1, 5);
        // the config's interval is 60 s
        waitForHeartbeats(backend, before + 2, 65);

        game.bridge.logout("logout");
        game.reply("logout");
        loggedOut.countDown();
        // Removing the hook lets any later heartbeat be answered at once, so the 180 s wait below
        // would count a third heartbeat if one were sent after logout.
        backend.beforeHeartbeatAnswer = null;
        waitForHeartbeats(backend, before + 2, 180);
    }

    private static boolean received(VoyageBackend backend, SdkEvent event, int from) {
        List<JsonObject> events;
        // Copies the new tail while holding the backend's lock, then scans the copy outside the
        // lock. Events match by eventId only.
        synchronized (backend) {
            // the backend adds events under its lock
            events = new ArrayList<>(backend.events.subList(from, backend.events.size()));
        }
        for (JsonObject sent : events) {
            if (sent.get("eventId").getAsInt() == event.getEventId()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eventsAreSentAndAFailedBatchIsKept() throws Exception {
        VoyageBackend backend = UnityGame.backend();
        int from = backend.events.size();
        UnityGame game = UnityGame.start().initialized();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s of real time, idling the main looper each round, until INIT_SUCCESS
        // reaches the backend.
        while (!received(backend, SdkEvent.INIT_SUCCESS, from) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(received(backend, SdkEvent.INIT_SUCCESS, from));

        // From here the backend refuses event batches, so the login's REGISTER_SUCCESS must not be
        // recorded.
        backend.refuseEvents = true;
        game.bridge.guestLogin("guest", false);
        game.reply("guest");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!received(backend, SdkEvent.REGISTER_SUCCESS, from));
        // an event cached while a refused batch is under way is kept beside it
        OperationEventBusiness events = OperationEventBusiness.INSTANCE;
        events.reportEvent(SdkEvent.CREATE_ORDER_FAILED, events.uploadArgument(1, "sent", false, null, null));
        events.reportEvent(SdkEvent.PURCHASE_FAILED, events.uploadArgument(2, "cached", true, null, null));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        // Batches are accepted again. After the logout, the test waits up to 5 s for the refused
        // REGISTER_SUCCESS, then also expects the PURCHASE_FAILED that was cached during the
        // refusal.
        backend.refuseEvents = false;
        game.bridge.logout("logout");
        game.reply("logout");
        end = System.currentTimeMillis() + 5000;
        while (!received(backend, SdkEvent.REGISTER_SUCCESS, from) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(received(backend, SdkEvent.REGISTER_SUCCESS, from));
        assertTrue(received(backend, SdkEvent.PURCHASE_FAILED, from));
    }
}
