/*
 * Exercises IMSDKUnityBridge as Unity would. Each bridge call takes a message id, and its reply
 * arrives as JSON in UnityPlayer.messages, which the helpers search by method name and id after
 * running the main looper. setUp logs in a fresh pair of user ids for each test and builds a
 * second IMApi client for the friend, whose private and offline messages land in friendInbox. The
 * tests cover logout and off-site logout, the blacklist, conversations and unread counts, live and
 * offline text and image messages with history, blocked sends and resend, server messages and push
 * tokens, and calls made before init.
 */
package com.lannorio.unity3dAndroid_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalvatra.imsdk.IMApi;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** IM as Unity calls it, through IMSDKUnityBridge, with the IM replacement; another client is another player. */
@RunWith(RobolectricTestRunner.class)
public class IMSDKUnityBridgeTest {

    /**
     * JUnit makes a new instance for each test, so the bridge and these lists start fresh every
     * time.
     */
    private final IMSDKUnityBridge bridge = new IMSDKUnityBridge();
    /**
     * Each notification the registered handler receives, as its JSON with the isNotify flag
     * appended.
     */
    private final List<String> notified = new ArrayList<>();
    private String me;
    private String friend;
    private IMApi friendClient;
    /**
     * Results the friend's client receives, parsed, in order of arrival.
     */
    private final List<JSONObject> friendInbox = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // UnityPlayer's message list is static, so it is cleared to keep replies from earlier
        // tests out of this test's lookups.
        UnityPlayer.currentActivity = game;
        UnityPlayer.messages.clear();
        // An 8-character random suffix gives each test its own user ids, so data left by other
        // tests under other ids is never matched.
        String run = UUID.randomUUID().toString().substring(0, 8);
        me = "me-" + run;
        friend = "friend-" + run;
        bridge.imRegisterHandler((json, isNotify) -> notified.add(json + isNotify));
        // Init and login must both reply with code 0 before a test body runs.
        assertEquals(0, call(() -> bridge.imInit("init", "im-app", "im-secret", false), "init").getInt("code"));
        assertEquals(0, call(() -> bridge.imLogin("login", me, "sign"), "login").getInt("code"));
        friendClient = new IMApi();
        friendClient.init(RuntimeEnvironment.getApplication(), "im-app", "im-secret", null);
        // Both listeners feed one inbox, so a message counts whether it arrived live or at login.
        friendClient.registerPrivateMessageListener((code, message, json) -> friendInbox.add(parse(json)));
        friendClient.registerOfflineMessageListener((code, message, json) -> friendInbox.add(parse(json)));
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            // JSON that cannot be parsed fails the test, with the text as the failure message.
            throw new AssertionError(json);
        }
    }

    private static void runLooper() throws InterruptedException {
        // Runs every task queued on the main looper, where replies and callbacks are posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message Unity got from that method, for that message id if any, after the call. */
    private static JSONObject sent(String method, String unityMessageId) throws Exception {
        // Runs the looper first so pending replies are in the list, then scans a copy of it; in
        // each message, index 1 is the method and index 2 the JSON, the first match wins, and a
        // null id matches any reply from that method.
        runLooper();
        for (String[] message : UnityPlayer.messages.toArray(new String[0][])) {
            JSONObject json = new JSONObject(message[2]);
            if (message[1].equals(method) && (unityMessageId == null || unityMessageId.equals(json.optString("unityMessageId")))) {
                return json;
            }
        }
        return null;
    }

    private static JSONObject call(Runnable call, String unityMessageId) throws Exception {
        // Runs a bridge call and returns its OnIMRequestSDKResult reply with the same id, failing
        // when none came.
        call.run();
        JSONObject reply = sent("OnIMRequestSDKResult", unityMessageId);
        assertNotNull("no reply to " + unityMessageId, reply);
        return reply;
    }

    @Test
    public void logoutAndTheOffSiteNotification() throws Exception {
        bridge.imRegisterLogoutNotification();
        bridge.imRegisterOffsiteLogout();
        IMApi otherDevice = new IMApi();
        otherDevice.init(RuntimeEnvironment.getApplication(), "im-app", "im-secret", null);
        // Logging in as me from a second client makes the bridge report an off-site logout
        // carrying my id, after which requests such as a blacklist add answer NOT_LOGGED_IN.
        otherDevice.login(me, "sign", null);
        runLooper();
        assertEquals(me, sent("OnIMOffSiteLogoutCallback", null).getString("result"));
        assertEquals(IMApi.NOT_LOGGED_IN, call(() -> bridge.imBlacklistAdd("add", friend), "add").getInt("code"));

        // Logs in again so the explicit logout has a session to end; the logout replies 0 and its
        // callback carries my id.
        call(() -> bridge.imLogin("again", me, "sign"), "again");
        assertEquals(0, call(() -> bridge.imLogout("logout"), "logout").getInt("code"));
        assertEquals(me, sent("OnIMLogoutCallback", null).getString("result"));
    }

    @Test
    public void blacklistAddCheckListAndRemove() throws Exception {
        for (int i = 0; i < 3; i++) {
            // The lambda needs an effectively final value, so n copies i; this adds friend0,
            // friend1 and friend2.
            int n = i;
            call(() -> bridge.imBlacklistAdd("add" + n, friend + n), "add" + n);
        }
        assertTrue(call(() -> bridge.imBlacklistCheck("check", friend + 1), "check").getBoolean("result"));
        // Page 2 with a page size of 2 over three entries holds only friend2, the last one added,
        // so pages are counted from 1.
        JSONArray page2 = call(() -> bridge.imBlacklistFrom("page", 2, 2, false), "page").getJSONArray("result");
        assertEquals(1, page2.length());
        assertEquals(friend + 2, page2.getString(0));
        assertEquals(0, call(() -> bridge.imBlacklistRemove("remove", friend + 1), "remove").getInt("code"));
        assertFalse(call(() -> bridge.imBlacklistCheck("check2", friend + 1), "check2").getBoolean("result"));
        // Removing friend1 a second time gives NOT_FOUND, and a page size of 0 is refused with
        // INVALID_ARGUMENT.
        assertEquals(IMApi.NOT_FOUND, call(() -> bridge.imBlacklistRemove("remove2", friend + 1), "remove2").getInt("code"));
        assertEquals(IMApi.INVALID_ARGUMENT, call(() -> bridge.imBlacklistFrom("bad", 2, 0, false), "bad").getInt("code"));
    }

    @Test
    public void conversationsAndTheirUnreadCounts() throws Exception {
        bridge.imRegisterConversationListener();
        bridge.imRegisterConversationTotalUnreadListener();
        bridge.imRegisterPrivateMessage();
        // Creating a private conversation with the friend returns its id and sends a conversation
        // update.
        String id = call(() -> bridge.imCreateConversation("create", IMApi.PRIVATE, friend), "create")
                .getJSONObject("result").getString("conversationId");
        assertNotNull(sent("OnIMConversationUpdate", null));

        // Two messages from the logged-in friend raise my total unread to 2; the first
        // notification holds the content one and ends with isNotify true.
        friendClient.login(friend, "sign", null);
        friendClient.sendTextMessage(me, "one", null);
        friendClient.sendTextMessage(me, "two", null);
        runLooper();
        assertEquals(2, call(() -> bridge.imGetTotalUnread("unread"), "unread").getInt("result"));
        assertTrue(notified.get(0), notified.get(0).contains("\"content\":\"one\"") && notified.get(0).endsWith("true"));
        // Offset 0, an empty filter and a limit of 10 list the created conversation first, with
        // two as its last message.
        JSONArray list = call(() -> bridge.imQueryConversationList("list", 0, "", 10), "list").getJSONArray("result");
        assertEquals(id, list.getJSONObject(0).getString("conversationId"));
        assertEquals("two", list.getJSONObject(0).getJSONObject("lastMessage").getString("content"));

        // Opening the conversation clears its unread, and messages that arrive while it is open
        // don't count; after closing it, one new message counts as 1.
        bridge.imOpenConversation(id);
        runLooper();
        assertEquals(0, call(() -> bridge.imGetTotalUnread("read"), "read").getInt("result"));
        friendClient.sendTextMessage(me, "while open", null);
        runLooper();
        assertEquals(0, call(() -> bridge.imGetTotalUnread("open"), "open").getInt("result"));
        bridge.imCloseConversation(id);
        friendClient.sendTextMessage(me, "after close", null);
        runLooper();
        assertEquals(1, call(() -> bridge.imGetTotalUnread("closed"), "closed").getInt("result"));
        // Cleared so the total unread read below comes from the removal, which brings it to 0 and
        // leaves the list empty.
        UnityPlayer.messages.clear();
        bridge.imRemoveConversation(id);
        runLooper();
        assertEquals(0, sent("OnIMConversationTotalUnread", null).getInt("result"));
        assertEquals(0, call(() -> bridge.imQueryConversationList("empty", 0, "", 10), "empty").getJSONArray("result").length());
    }

    @Test
    public void textAndImageMessagesLiveAndOffline() throws Exception {
        // the friend is offline: the text waits for the next login
        String textId = bridge.imSendPrivateMessageText("hello", friend);
        runLooper();
        // The sender's own update carries the id that imSendPrivateMessageText returned.
        assertEquals(textId, sent("OnIMUpdatePrivateMsg", null).getJSONObject("result").getString("messageId"));
        friendClient.login(friend, "sign", null);
        // The friend's login delivers the waiting text as the first inbox entry.
        runLooper();
        assertEquals("hello", friendInbox.get(0).getJSONObject("result").getString("content"));

        File image = File.createTempFile("photo", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // The friend is online now, so the image arrives live as entry 1; its content is the file
        // name and byte count, here name:3 for three bytes.
        bridge.imSendPrivateMessageImage(image.getPath(), friend);
        runLooper();
        JSONObject live = friendInbox.get(1).getJSONObject("result");
        assertEquals("image", live.getString("type"));
        assertEquals(image.getName() + ":3", live.getString("content"));
        // A path to no file makes the send return null.
        assertEquals(null, bridge.imSendPrivateMessageImage("/no/such/file.png", friend));

        // the history, newest first, and the page before the newest
        String conversation = live.getString("conversationId");
        // A count of 1 with an empty start gives the newest message, the image, whose time then
        // starts the next page.
        JSONArray newest = call(() -> bridge.imSendPrivateMessageHistoryRecords("h1", conversation, 1, "", 0), "h1")
                .getJSONArray("result");
        assertEquals("image", newest.getJSONObject(0).getString("type"));
        String epoch = String.valueOf(newest.getJSONObject(0).getLong("time"));
        // Asking for up to 10 messages before that time returns only the older text, so the
        // message at the start time itself is left out.
        JSONArray older = call(() -> bridge.imSendPrivateMessageHistoryRecords("h2", conversation, 10, epoch, 0), "h2")
                .getJSONArray("result");
        assertEquals(1, older.length());
        assertEquals("hello", older.getJSONObject(0).getString("content"));
    }

    @Test
    public void aBlacklistedSenderIsRefusedAndResendsOnceAllowed() throws Exception {
        friendClient.login(friend, "sign", null);
        // With me blocked by the friend, my send is answered BLOCKED and nothing reaches the
        // inbox.
        friendClient.addBlackList(me, null);
        runLooper();
        UnityPlayer.messages.clear();
        String id = bridge.imSendPrivateMessageText("let me in", friend);
        runLooper();
        assertEquals(IMApi.BLOCKED, sent("OnIMUpdatePrivateMsg", null).getInt("code"));
        assertTrue(friendInbox.isEmpty());

        friendClient.removeBlackList(me, null);
        UnityPlayer.messages.clear();
        // After unblocking, resending by the same id gives code 0 and delivers the original text.
        bridge.imResendMessage(id);
        runLooper();
        assertEquals(0, sent("OnIMUpdatePrivateMsg", null).getInt("code"));
        assertEquals("let me in", friendInbox.get(0).getJSONObject("result").getString("content"));
    }

    @Test
    public void serverMessagesAndFirebase() throws Exception {
        bridge.imRegisterServerMessageListener();
        // A server message pushed to my id reaches Unity as its result.
        IMApi.pushServerMessage(me, "maintenance at noon");
        runLooper();
        assertEquals("maintenance at noon", sent("OnIMServerMessage", null).getString("result"));

        bridge.imRegisterFirebase("fcm-token");
        runLooper();
        assertEquals("fcm-token", sent("OnIMFirebaseCallback", null).getString("result"));
        bridge.imSetDebug(true);
        bridge.imRegisterFirebase("");
        runLooper();
        // An empty token is refused with INVALID_ARGUMENT, read from the last message in the list
        // rather than looked up by method.
        assertEquals(IMApi.INVALID_ARGUMENT, new JSONObject(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2]).getInt("code"));
    }

    @Test
    public void callsBeforeInit() throws Exception {
        // Reflection sets the initialized field of IMApi's shared instance back to false, so login
        // answers NOT_INITIALIZED, and init with an empty app id and secret is refused with
        // INVALID_ARGUMENT.
        Field initialized = IMApi.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(IMApi.Companion.getInstance(), false);
        assertEquals(IMApi.NOT_INITIALIZED, call(() -> bridge.imLogin("early", me, "sign"), "early").getInt("code"));
        assertEquals(IMApi.INVALID_ARGUMENT, call(() -> bridge.imInit("empty", "", "", false), "empty").getInt("code"));
    }
}
