/*
 * Checks what app start and init set up through the bridge. After start, that is the logger and
 * the AppsFlyer key; after a successful init, the fetched config. It also covers the refusal codes
 * for a duplicate, empty or wrongly keyed init, the global callback's need for init, the AppsFlyer
 * calls, and the debug switch that flushes buffered log lines to the file. Each test begins with
 * UnityGame.start, which resets the SDK's singletons, so a failed or repeated init does not carry
 * into another test.
 */
package com.lannorio.unity3dAndroid_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvatra.lib.log.ILogger;
import com.dalvatra.voyage.enums.BusinessCode;
import com.dalvatra.voyage.utils.IRuntimeConfig;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.VoyageBackend;

/** App start, init and the calls beside login, through VoyageUnityBridge. */
@RunWith(RobolectricTestRunner.class)
public class VoyageInitTest {

    @Test
    public void appStartSetsUpTheLoggerAndAppsFlyer() throws Exception {
        UnityGame.start();
        assertTrue(ILogger.isConfigured());
        assertEquals("appsflyer-dev-key-placeholder", IRuntimeConfig.Companion.require().getAppsflyerKey());
    }

    @Test
    public void initFetchesTheConfigOnce() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        assertEquals("line-channel-id", IRuntimeConfig.Companion.require().getSystemConfig().getLineConfig().getChannelId());
        // start writes this Android id into Settings.Secure, so the bridge returns it unchanged,
        // while the AAID is expected to be empty on this device.
        assertEquals("a1b2c3d4e5f60718", game.bridge.getAndroidID());
        assertEquals("", game.bridge.getAaid());

        // A second init after a successful one is answered with INIT_DUPLICATE.
        game.bridge.init("again", VoyageBackend.APP_ID, VoyageBackend.APP_KEY, true);
        assertEquals(BusinessCode.INIT_DUPLICATE.getCode(), game.reply("again").getInt("code"));
    }

    @Test
    public void initRefusalsCanBeRetried() throws Exception {
        UnityGame game = UnityGame.start();
        // An empty app id is refused with PARAMETER_INVALID and a wrong key comes back with 10001;
        // the initialized call afterwards shows that neither refusal blocks a later init.
        game.bridge.init("empty", "", VoyageBackend.APP_KEY, true);
        assertEquals(BusinessCode.PARAMETER_INVALID.getCode(), game.reply("empty").getInt("code"));
        game.bridge.init("wrong key", VoyageBackend.APP_ID, "not-the-key", true);
        JSONObject refused = game.reply("wrong key");
        assertEquals(refused.toString(), 10001, refused.getInt("code"));

        game.initialized();
    }

    @Test
    public void theGlobalCallbackNeedsInit() throws Exception {
        UnityGame game = UnityGame.start();
        // Before init, registering answers with NOT_INITIALIZED on OnSDKNotificationCallback
        // without any looper being run, which is why messages.get(0) can be read at once; after
        // init it sends nothing.
        game.bridge.registerGlobalCallback();
        String[] broadcast = UnityPlayer.messages.get(0);
        assertEquals("OnSDKNotificationCallback", broadcast[1]);
        assertEquals(BusinessCode.NOT_INITIALIZED.getCode(), new JSONObject(broadcast[2]).getInt("code"));

        game.initialized();
        UnityPlayer.messages.clear();
        game.bridge.registerGlobalCallback();
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void appsFlyerCallsReachTheLibrary() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        game.bridge.startAppsFlyer("player-1");
        game.bridge.setAdditionalData("{\"server\":\"s1\"}");
        game.bridge.logEvent("af_level_achieved", "{\"af_level\":3}");
        game.bridge.reportRegisterComplete("player-1");
        assertEquals("player-1", com.appsflyer.AppsFlyerProperties.getInstance().getString("AppUserId"));
    }

    @Test
    public void debugSwitchFlushesTheLogFile() throws Exception {
        UnityGame game = UnityGame.start();
        java.io.File folder = java.nio.file.Files.createTempDirectory("logs").toFile();
        // The log folder points at a temporary directory before the log file is enabled, so the
        // file name read below resolves inside it.
        com.dalvatra.lib.log.Log4jConfigure.logConfigurator.setFileFolder(folder.getPath() + "/");
        ILogger.enableLogFile();
        ILogger.getLogger("VOYAGE").info("buffered line");
        java.io.File log = new java.io.File(folder, com.dalvatra.lib.log.Log4jConfigure.logConfigurator.getFileName());
        // Right after logging, the line is still buffered, so it is absent from the file until
        // setDebugEnable flushes it.
        assertFalse(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("buffered line"));

        game.bridge.setDebugEnable();
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("buffered line"));
        ILogger.disableLogFile();
    }
}
