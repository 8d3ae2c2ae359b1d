package com.lannorio.unity3dAndroid_lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;
import com.dalvatra.lib.net.NetClient;
import com.dalvatra.voyage.VoyageApi;
import com.dalvatra.voyage.net.HttpHolder;
import com.dalvatra.voyage.utils.IRuntimeConfig;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import backend.VoyageBackend;

/**
 * Plays the game's part for the Voyage tests: the backend stand-in on this machine, a fresh SDK
 * state (the SDK keeps it in singletons, which outlive one test), the game's activity as
 * UnityPlayer.currentActivity, and the replies that reach UnitySendMessage.
 */
public final class UnityGame {

    /**
     * One backend per test process, started once on a fixed port and shared by every test.
     */
    private static VoyageBackend backend;

    public final VoyageUnityBridge bridge = new VoyageUnityBridge();
    public final Activity activity;

    private UnityGame(Activity activity) {
        this.activity = activity;
    }

    /**
     * Synchronized so the backend is created and started only once.
     */
    public static synchronized VoyageBackend backend() throws Exception {
        if (backend == null) {
            backend = new VoyageBackend();
            backend.start(VoyageBackend.PORT);
        }
        return backend;
    }

    private static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A game just started, with the SDK as a fresh process would have it. */
    public static UnityGame start() throws Exception {
        backend();
        // Drops the runtime config, so it is rebuilt as on a fresh start.
        setStatic(IRuntimeConfig.class, "instance", null);
        // SPUtils keeps instances per name; emptying the map drops the ones a previous test made.
        Field spCache = SPUtils.class.getDeclaredField("SP_UTILS_MAP");
        spCache.setAccessible(true);
        ((Map<?, ?>) spCache.get(null)).clear();
        Constructor<HttpHolder> holder = HttpHolder.class.getDeclaredConstructor();
        holder.setAccessible(true);
        // A new HttpHolder, built through its private constructor, replaces the one the last test
        // left.
        HttpHolder.Companion.setInstance(holder.newInstance());
        NetClient.releaseAll();
        Class<?> antiAddiction = Class.forName("com.dalvatra.voyage.business.AntiAddictionBusiness");
        // The anti-addiction object is reset to not started, with a new handler on the main looper
        // using the object's INSTANCE as its callback.
        setStatic(antiAddiction, "started", false);
        setStatic(antiAddiction, "handler", new com.dalvatra.lib.util.BaseHandler(android.os.Looper.getMainLooper(),
                (com.dalvatra.lib.util.callbacks.HandlerCallback) antiAddiction.getField("INSTANCE").get(null)));
        // Replies left by the previous test would otherwise match a reused message id in reply().
        UnityPlayer.messages.clear();
        // what VoyageApplication does when the process starts
        VoyageApi.Companion.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication());
        // a device has an Android id, and an installed app is signed
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Gives the package a signature.
        info.signatures = new Signature[]{new Signature("308201a2")};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        return new UnityGame(activity);
    }

    /** Runs the main looper until UnitySendMessage gets the reply to that message id. */
    public JSONObject reply(String unityMessageId) throws Exception {
        // A wall-clock limit of 15 seconds, since replies may wait on the backend over the
        // network.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            // Scans a copy, so replies appended while it runs can't break the loop.
            for (String[] message : UnityPlayer.messages.toArray(new String[0][])) {
                JSONObject json = new JSONObject(message[2]);
                if (unityMessageId.equals(json.optString("unityMessageId"))) {
                    return json;
                }
            }
            // Runs the loopers between scans; the sleep leaves time for background threads.
            runLoopers();
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + unityMessageId + " in " + UnityPlayer.messages.size() + " messages");
    }

    /** Runs the main looper and the background ones Robolectric holds (Play services' handler). */
    public static void runLoopers() {
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /** init as the game calls it, expected to succeed. */
    public UnityGame initialized() throws Exception {
        bridge.init("init", VoyageBackend.APP_ID, VoyageBackend.APP_KEY, true);
        JSONObject reply = reply("init");
        // The reply is the failure message, so a refused init shows its code and text.
        assertTrue(reply.toString(), reply.getInt("code") == 0);
        return this;
    }
}
