package com.dalvatra.imsdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalvatra.lib.api.IJsonCallback;
import com.dalvatra.lib.im.config.IMConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/*
 * Replacement for the IM SDK and its server (neither can be had here): a small working IM in
 * memory. One server (SERVER) holds users, conversations, messages, blacklists and unread counts;
 * each IMApi is a client of it: the app's is Companion.getInstance(), and another client stands
 * for another user or another device. Users log in by id; a second login of the same user
 * elsewhere logs the first one out with the off-site notification. Messages between users are
 * stored in their private conversation and delivered to the receiver's listeners, or held as
 * offline messages until the receiver logs in; a sender the receiver blacklisted is refused.
 * Results come back on the main thread as JSON {code, message, result}.
 */
public final class IMApi {

    public static final int SUCCESS = 0;
    public static final int NOT_INITIALIZED = -1;
    public static final int NOT_LOGGED_IN = -2;
    public static final int INVALID_ARGUMENT = -3;
    public static final int BLOCKED = 20007;
    public static final int NOT_FOUND = 20008;
    public static final int PRIVATE = 1;

    public static final Companion Companion = new Companion();
    private static final IMApi APP_CLIENT = new IMApi();
    private static final Server SERVER = new Server();
    private static final Gson GSON = new Gson();

    public static final class Companion {
        private Companion() {
        }

        public IMApi getInstance() {
            return APP_CLIENT;
        }
    }

    /** One message of a private conversation. */
    static final class Message {
        String messageId;
        String conversationId;
        String from;
        String to;
        String type;
        String content;
        long time;
        String status;
    }

    /** One user's view of a conversation. */
    static final class Conversation {
        String conversationId;
        int conversationType = PRIVATE;
        String withId;
        int unread;
        long updateTime;
        Message lastMessage;
        transient boolean open;
    }

    /** The IM server: everything the clients share. */
    static final class Server {
        final AtomicLong clock = new AtomicLong();
        final Map<String, IMApi> online = new HashMap<>();
        final Map<String, Map<String, Conversation>> conversations = new HashMap<>();
        final Map<String, List<Message>> history = new HashMap<>();
        final Map<String, Message> messages = new HashMap<>();
        final Map<String, Set<String>> blacklists = new HashMap<>();
        final Map<String, List<Message>> offline = new HashMap<>();
        final Map<String, String> firebaseTokens = new HashMap<>();

        /** Increasing times, so that paging by time is exact. */
        long now() {
            return clock.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        }

        Map<String, Conversation> of(String userId) {
            return conversations.computeIfAbsent(userId, id -> new LinkedHashMap<>());
        }

        Set<String> blacklist(String userId) {
            return blacklists.computeIfAbsent(userId, id -> new LinkedHashSet<>());
        }

        Conversation conversation(String userId, String withId) {
            String id = "c2c_" + (userId.compareTo(withId) < 0 ? userId + "_" + withId : withId + "_" + userId);
            return of(userId).computeIfAbsent(id, key -> {
                Conversation conversation = new Conversation();
                conversation.conversationId = key;
                conversation.withId = withId;
                conversation.updateTime = now();
                return conversation;
            });
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean initialized;
    private String userId;
    private IJsonCallback logoutListener;
    private IJsonCallback offsiteListener;
    private IJsonCallback privateListener;
    private IJsonCallback offlineListener;
    private IJsonCallback conversationListener;
    private IJsonCallback serverMessageListener;
    private IJsonCallback totalUnreadListener;

    /** Another client, for another user or another device. */
    public IMApi() {
    }

    private void log(String what) {
        if (IMConfig.Companion.require().isLogEnabled()) {
            Log.d("IMApi", (userId == null ? "-" : userId) + ": " + what);
        }
    }

    private void answer(IJsonCallback callback, int code, String message, Object result) {
        if (callback == null) {
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("message", message);
        json.add("result", GSON.toJsonTree(result));
        String text = json.toString();
        main.post(() -> callback.onCallback(code, message, text));
    }

    /** True, with the reason answered, unless initialized and logged in. */
    private boolean refused(IJsonCallback callback) {
        if (!initialized) {
            answer(callback, NOT_INITIALIZED, "not initialized", null);
            return true;
        }
        if (userId == null) {
            answer(callback, NOT_LOGGED_IN, "not logged in", null);
            return true;
        }
        return false;
    }

    public void init(Application application, String appId, String appSecret, IJsonCallback callback) {
        if (application == null || appId == null || appId.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            answer(callback, INVALID_ARGUMENT, "appId and appSecret are required", null);
            return;
        }
        initialized = true;
        log("init " + appId);
        answer(callback, SUCCESS, "success", null);
    }

    public void login(String userId, String userSign, IJsonCallback callback) {
        if (!initialized) {
            answer(callback, NOT_INITIALIZED, "not initialized", null);
            return;
        }
        if (userId == null || userId.isEmpty() || userSign == null || userSign.isEmpty()) {
            answer(callback, INVALID_ARGUMENT, "userId and userSign are required", null);
            return;
        }
        List<Message> held;
        synchronized (SERVER) {
            if (this.userId != null) {
                // the client's earlier user is no longer online here
                SERVER.online.remove(this.userId, this);
            }
            IMApi elsewhere = SERVER.online.put(userId, this);
            if (elsewhere != null && elsewhere != this) {
                elsewhere.userId = null;
                elsewhere.answer(elsewhere.offsiteListener, SUCCESS, "logged in on another device", userId);
            }
            this.userId = userId;
            held = SERVER.offline.remove(userId);
        }
        log("login");
        answer(callback, SUCCESS, "success", userId);
        if (held != null) {
            for (Message message : held) {
                answer(offlineListener, SUCCESS, "offline message", message);
            }
        }
    }

    public void logout(IJsonCallback callback) {
        if (refused(callback)) {
            return;
        }
        synchronized (SERVER) {
            SERVER.online.remove(userId, this);
        }
        String was = userId;
        userId = null;
        log("logout " + was);
        answer(callback, SUCCESS, "success", was);
        answer(logoutListener, SUCCESS, "logged out", was);
    }

    public void registerLogoutListener(IJsonCallback callback) {
        logoutListener = callback;
    }

    public void registerOffsiteLoginListener(IJsonCallback callback) {
        offsiteListener = callback;
    }

    public void registerPrivateMessageListener(IJsonCallback callback) {
        privateListener = callback;
    }

    public void registerOfflineMessageListener(IJsonCallback callback) {
        offlineListener = callback;
    }

    public void registerConversationListener(IJsonCallback callback) {
        conversationListener = callback;
    }

    public void registerServerMessageListener(IJsonCallback callback) {
        serverMessageListener = callback;
    }

    public void registerConversationTotalUnreadListener(IJsonCallback callback) {
        totalUnreadListener = callback;
    }

    public void addBlackList(String blockedUserId, IJsonCallback callback) {
        if (refused(callback)) {
            return;
        }
        synchronized (SERVER) {
            SERVER.blacklist(userId).add(blockedUserId);
        }
        answer(callback, SUCCESS, "success", blockedUserId);
    }

    public void removeBlackList(String blockedUserId, IJsonCallback callback) {
        if (refused(callback)) {
            return;
        }
        boolean removed;
        synchronized (SERVER) {
            removed = SERVER.blacklist(userId).remove(blockedUserId);
        }
        answer(callback, removed ? SUCCESS : NOT_FOUND, removed ? "success" : "not in the blacklist", blockedUserId);
    }

    public void checkBlackList(String blockedUserId, IJsonCallback callback) {
        if (refused(callback)) {
            return;
        }
        boolean listed;
        synchronized (SERVER) {
            listed = SERVER.blacklist(userId).contains(blockedUserId);
        }
        answer(callback, SUCCESS, "success", listed);
    }

    /** pageNum counts from 1; the cache flag has nothing to skip in memory. */
    public void loadBlackList(int pageNum, int pageSize, boolean useCache, IJsonCallback callback) {
        if (refused(callback)) {
            return;
        }
        if (pageNum < 1 || pageSize < 1) {
            answer(callback, INVALID_ARGUMENT, "pageNum and pageSize start at 1", null);
            return;
        }
        List<String> page;
        synchronized (SERVER) {
            List<String> all = new ArrayList<>(SERVER.blacklist(userId));
            int from = Math.min(all.size(), (pageNum - 1) * pageSize);
            page = new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
        }
        answer(callback, SUCCESS, "success", page);
    }

    /** The newest conversations updated before epoch (a time; empty for now). */
    public void loadConversations(String epoch, int limit, IJsonCallback callback) {
        if (refused(callback)) {
            return;
        }
        long before = epoch == null || epoch.isEmpty() ? Long.MAX_VALUE : Long.parseLong(epoch);
        List<Conversation> page = new ArrayList<>();
        synchronized (SERVER) {
            List<Conversation> all = new ArrayList<>(SERVER.of(userId).values());
            all.sort((a, b) -> Long.compare(b.updateTime, a.updateTime));
            for (Conversation conversation : all) {
                if (conversation.updateTime < before && page.size() < limit) {
                    page.add(conversation);
                }
            }
        }
        answer(callback, SUCCESS, "success", page);
    }

    public void createConversation(String withId, int conversationType, IJsonCallback callback) {
        if (refused(callback)) {
            return;
        }
        if (conversationType != PRIVATE || withId == null || withId.isEmpty() || withId.equals(userId)) {
            answer(callback, INVALID_ARGUMENT, "only private conversations with another user", null);
            return;
        }
        Conversation conversation;
        synchronized (SERVER) {
            conversation = SERVER.conversation(userId, withId);
        }
        answer(callback, SUCCESS, "success", conversation);
        answer(conversationListener, SUCCESS, "conversation updated", conversation);
    }

    /** An open conversation is being read: its messages are read as they come. */
    public void openConversation(String conversationId) {
        Conversation conversation;
        synchronized (SERVER) {
            conversation = userId == null ? null : SERVER.of(userId).get(conversationId);
            if (conversation != null) {
                conversation.open = true;
                conversation.unread = 0;
            }
        }
        if (conversation != null) {
            answer(conversationListener, SUCCESS, "conversation updated", conversation);
            answer(totalUnreadListener, SUCCESS, "total unread", totalUnread());
        }
    }

    public void leaveConversation(String conversationId) {
        synchronized (SERVER) {
            Conversation conversation = userId == null ? null : SERVER.of(userId).get(conversationId);
            if (conversation != null) {
                conversation.open = false;
            }
        }
    }

    public void deleteConversation(String conversationId, IJsonCallback callback) {
        if (refused(callback)) {
            return;
        }
        boolean removed;
        synchronized (SERVER) {
            removed = SERVER.of(userId).remove(conversationId) != null;
        }
        answer(callback, removed ? SUCCESS : NOT_FOUND, removed ? "success" : "no such conversation", conversationId);
        if (removed) {
            answer(totalUnreadListener, SUCCESS, "total unread", totalUnread());
        }
    }

    private int totalUnread() {
        int total = 0;
        synchronized (SERVER) {
            if (userId != null) {
                for (Conversation conversation : SERVER.of(userId).values()) {
                    total += conversation.unread;
                }
            }
        }
        return total;
    }

    public void queryConversationTotalUnread(IJsonCallback callback) {
        if (refused(callback)) {
            return;
        }
        answer(callback, SUCCESS, "success", totalUnread());
    }

    public String sendTextMessage(String targetUserId, String text, IJsonCallback callback) {
        return send(targetUserId, "text", text, callback);
    }

    /** The image is sent as its file name and size; a file that can't be read is not sent. */
    public String sendImageMessage(String targetUserId, String path, IJsonCallback callback) {
        File image = new File(path == null ? "" : path);
        if (!image.isFile()) {
            answer(callback, INVALID_ARGUMENT, "no image at " + path, null);
            return null;
        }
        return send(targetUserId, "image", image.getName() + ":" + image.length(), callback);
    }

    private String send(String targetUserId, String type, String content, IJsonCallback callback) {
        if (refused(callback)) {
            return null;
        }
        if (targetUserId == null || targetUserId.isEmpty() || content == null || content.isEmpty()) {
            answer(callback, INVALID_ARGUMENT, "a receiver and a content are required", null);
            return null;
        }
        Message message = new Message();
        message.messageId = UUID.randomUUID().toString();
        message.from = userId;
        message.to = targetUserId;
        message.type = type;
        message.content = content;
        synchronized (SERVER) {
            SERVER.messages.put(message.messageId, message);
        }
        deliver(message, callback);
        return message.messageId;
    }

    /** Sends a message again that the receiver's blacklist refused. */
    public void resendMessage(String messageId, IJsonCallback callback) {
        if (refused(callback)) {
            return;
        }
        Message message;
        synchronized (SERVER) {
            message = SERVER.messages.get(messageId);
        }
        if (message == null || !message.from.equals(userId) || "sent".equals(message.status)) {
            answer(callback, NOT_FOUND, "no unsent message " + messageId, null);
            return;
        }
        deliver(message, callback);
    }

    private void deliver(Message message, IJsonCallback callback) {
        IMApi receiver;
        Conversation mine;
        Conversation theirs;
        synchronized (SERVER) {
            message.time = SERVER.now();
            mine = SERVER.conversation(message.from, message.to);
            message.conversationId = mine.conversationId;
            if (SERVER.blacklist(message.to).contains(message.from)) {
                message.status = "failed";
                receiver = null;
                theirs = null;
            } else {
                message.status = "sent";
                SERVER.history.computeIfAbsent(message.conversationId, id -> new ArrayList<>()).add(message);
                mine.lastMessage = message;
                mine.updateTime = message.time;
                theirs = SERVER.conversation(message.to, message.from);
                theirs.lastMessage = message;
                theirs.updateTime = message.time;
                if (!theirs.open) {
                    theirs.unread++;
                }
                receiver = SERVER.online.get(message.to);
                if (receiver == null) {
                    SERVER.offline.computeIfAbsent(message.to, id -> new ArrayList<>()).add(message);
                }
            }
        }
        if (theirs == null) {
            answer(callback, BLOCKED, "the receiver does not take your messages", message);
            return;
        }
        log("sent " + message.messageId);
        answer(callback, SUCCESS, "success", message);
        answer(conversationListener, SUCCESS, "conversation updated", mine);
        if (receiver != null) {
            receiver.answer(receiver.privateListener, SUCCESS, "private message", message);
            receiver.answer(receiver.conversationListener, SUCCESS, "conversation updated", theirs);
            receiver.answer(receiver.totalUnreadListener, SUCCESS, "total unread", receiver.totalUnread());
        }
    }

    /** direction 0: the messages before epoch (a time; empty for the newest); 1: those after it. */
    public void loadMessages(String conversationId, int limit, int direction, String epoch, IJsonCallback callback) {
        if (refused(callback)) {
            return;
        }
        List<Message> page = new ArrayList<>();
        synchronized (SERVER) {
            if (!SERVER.of(userId).containsKey(conversationId)) {
                answer(callback, NOT_FOUND, "no such conversation", null);
                return;
            }
            List<Message> all = SERVER.history.getOrDefault(conversationId, new ArrayList<>());
            boolean newer = direction == 1;
            long at = epoch == null || epoch.isEmpty() ? (newer ? Long.MIN_VALUE : Long.MAX_VALUE) : Long.parseLong(epoch);
            for (int i = newer ? 0 : all.size() - 1; newer ? i < all.size() : i >= 0; i += newer ? 1 : -1) {
                Message message = all.get(i);
                if ((newer ? message.time > at : message.time < at) && page.size() < limit) {
                    page.add(message);
                }
            }
        }
        answer(callback, SUCCESS, "success", page);
    }

    public void bindFirebase(String token, IJsonCallback callback) {
        if (refused(callback)) {
            return;
        }
        if (token == null || token.isEmpty()) {
            answer(callback, INVALID_ARGUMENT, "a token is required", null);
            return;
        }
        synchronized (SERVER) {
            SERVER.firebaseTokens.put(userId, token);
        }
        answer(callback, SUCCESS, "success", token);
    }

    /** The server's own message (an announcement) to a user who is online. */
    public static boolean pushServerMessage(String toUserId, String content) {
        IMApi receiver;
        synchronized (SERVER) {
            receiver = SERVER.online.get(toUserId);
        }
        if (receiver != null) {
            receiver.answer(receiver.serverMessageListener, SUCCESS, "server message", content);
        }
        return receiver != null;
    }
}
