/*
 * Robolectric tests that drive the log SDK through LogUnityBridge against a LogServer on
 * localhost, which the norredex.host system property points to. Before each test, start resets
 * private flags of the SDK manager and the poll service by reflection, registers again and waits
 * for the logger thread's handler, and then clean empties the log folder. Tests read every file
 * under the root path to see what reached disk, read upload results from the OnLogSDKResult
 * message sent to UnityPlayer, and read what was sent from the server's recorded uploads.
 */
package com.dalvatra.jmlogdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lannorio.unity3dAndroid_lib.LogUnityBridge;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import logserver.LogServer;

/** The log SDK as Unity calls it, through LogUnityBridge, with its native library and the log server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogUnityBridgeTest {

    /**
     * Started once for the whole class; its upload list keeps growing across tests, so each test
     * notes the list's size first and reads only later uploads.
     */
    private static LogServer server;
    private final LogUnityBridge bridge = new LogUnityBridge();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LogServer();
        server.start(LogServer.PORT);
        // Points the SDK at the local server; uploadErrors changes this and puts it back.
        System.setProperty("norredex.host", "http://127.0.0.1:" + LogServer.PORT + "/");
    }

    @Before
    public void register() throws Exception {
        start();
        // clean runs after start, so each test begins with no log files left by earlier ones.
        bridge.clean();
    }

    /** The SDK's start, as a fresh process runs it. */
    private void start() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // the player allowed the phone permission the SDK asks for
        shadowOf(game.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        UnityPlayer.currentActivity = game;
        // Cleared so that replies from earlier tests can't be read as this test's replies.
        UnityPlayer.messages.clear();
        // each test starts as a fresh process would
        JMNorredexManger manager = JMNorredexManger.Companion.getInstance();
        for (String name : new String[]{"initSuccess", "initRunning"}) {
            Field field = JMNorredexManger.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(manager, false);
        }
        // A static AtomicBoolean, so it is read with get(null), and it is reset to false like the
        // flags above.
        Field polling = PollTaskService.class.getDeclaredField("polling");
        polling.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicBoolean) polling.get(null)).set(false);
        Field handler = JMNorredexManger.class.getDeclaredField("localHandler");
        handler.setAccessible(true);
        // Cleared so that the wait below sees a handler only once the new logger thread has set
        // one.
        handler.set(manager, null);
        bridge.logSdkRegisterWithAppId("log-app", "log-secret", 1, 10, 7);
        // records written before the logger thread runs are dropped: wait for it
        waitFor(() -> {
            try {
                return handler.get(manager) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static File logFolder() {
        return new File(JMNorredexManger.Companion.getInstance().getRootPath());
    }

    /**
     * Polls for up to 10 seconds, running the main looper's queued work on each pass and sleeping
     * 10 ms so background threads can make progress; the final check fails the test with "not in
     * time" if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("not in time", done.getAsBoolean());
    }

    /**
     * Joins the text of every regular file under the log folder, archived ones included; files
     * that can't be read are skipped, so a caller that is waiting simply tries again.
     */
    private static String logged() {
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.walk(logFolder().toPath())) {
            files.filter(Files::isRegularFile).forEach(file -> {
                try {
                    all.append(read(file.toFile()));
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
        return all.toString();
    }

    /** A record is in its file once the logger thread has written it. */
    private static boolean inFile(String text) {
        return logged().contains(text);
    }

    /** The local date that names the day's log files. */
    private static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Clears the messages, asks for an upload of the from..to range in epoch milliseconds, and
     * waits for the first message back. That message's second element must be the OnLogSDKResult
     * method name, and its third is parsed as JSON.
     */
    private JSONObject uploadReply(long from, long to) throws Exception {
        UnityPlayer.messages.clear();
        bridge.logFileUploadLogsBy("player-1", from, to);
        waitFor(() -> !UnityPlayer.messages.isEmpty());
        assertEquals("OnLogSDKResult", UnityPlayer.messages.get(0)[1]);
        return new JSONObject(UnityPlayer.messages.get(0)[2]);
    }

    @Test
    public void everyLevelReachesTheDaysFile() throws Exception {
        bridge.logInfo("Game", "info line");
        bridge.logDebug("Game", "debug line");
        bridge.logWarning("Game", "warning line");
        bridge.logError("Game", "error line");
        JMNorredex.printThrowable("Game", new IllegalStateException("thrown"));
        // The throwable is logged last, so the checks below assume every earlier record is already
        // on disk once it is.
        waitFor(() -> inFile("thrown"));

        String text = logged();
        // Each level shows as its letter between spaces, next to the tag and the message.
        assertTrue(text, text.contains(" I ") && text.contains("Game: info line"));
        assertTrue(text, text.contains(" D ") && text.contains("Game: debug line"));
        assertTrue(text.contains(" W ") && text.contains("Game: warning line"));
        assertTrue(text.contains(" E ") && text.contains("Game: error line"));
        assertTrue(text.contains("java.lang.IllegalStateException: thrown"));
        assertTrue(new File(logFolder(), today()).exists());
        assertFalse(bridge.getDeviceId().isEmpty());
    }

    @Test
    public void uploadSendsTheRangesFilesOnce() throws Exception {
        bridge.logInfo("Game", "to upload");
        waitFor(() -> inFile("to upload"));
        int before = server.uploads.size();

        JSONObject sent = uploadReply(0, System.currentTimeMillis());
        // Code 0 is a successful upload; the reply's JSON becomes the failure text.
        assertEquals(sent.toString(), 0, sent.getInt("code"));
        LogServer.Upload upload = server.uploads.get(before);
        assertTrue(upload.content.contains("to upload"));
        assertEquals("player-1", upload.headers.get("norredex-uid"));
        // The upload carries the user id passed in and the date of the file's day.
        assertEquals(today(), upload.headers.get("norredex-logdate"));

        // uploaded files are archived: they are not sent again
        uploadReply(0, System.currentTimeMillis());
        for (LogServer.Upload later : server.uploads.subList(before + 1, server.uploads.size())) {
            assertFalse(later.content.contains("to upload"));
        }
        // No file falls in the range 0 to 1000 ms, and the SDK answers that with code -1.
        JSONObject none = uploadReply(0, 1000);
        assertEquals(-1, none.getInt("code"));
        assertEquals("No log files to upload", none.getString("message"));
    }

    @Test
    public void recordsWrittenDuringAnUploadGoToTheNextOne() throws Exception {
        bridge.logInfo("Game", "first batch");
        waitFor(() -> inFile("first batch"));
        int before = server.uploads.size();
        // Runs while the server handles the upload: it logs a new record and waits up to 10
        // seconds until that record is on disk, so the record is written during the upload.
        server.onUpload = () -> {
            bridge.logInfo("Game", "during upload");
            long end = System.currentTimeMillis() + 10_000;
            while (!inFile("during upload") && System.currentTimeMillis() < end) {
                Thread.onSpinWait();
            }
        };
        try {
            assertEquals(0, uploadReply(0, System.currentTimeMillis()).getInt("code"));
        } finally {
            // Reset so that uploads in later tests run no hook.
            server.onUpload = null;
        }
        String sent = server.uploads.get(before).content;
        assertFalse(sent.contains("during upload"));
        File[] archived = logFolder().listFiles((dir, name) -> name.endsWith(".archived"));
        // Only the uploaded file is archived, holding exactly the bytes that were sent.
        assertEquals(1, archived.length);
        assertEquals(sent, read(archived[0]));

        assertEquals(0, uploadReply(0, System.currentTimeMillis()).getInt("code"));
        LogServer.Upload next = server.uploads.get(before + 1);
        assertTrue(next.content.contains("during upload"));
        // The record written during the upload still carries today's date.
        assertEquals(today(), next.headers.get("norredex-logdate"));
    }

    @Test
    public void aRecordIsInItsFileOnceWritten() throws Exception {
        bridge.logError("Game", "last words");
        waitFor(() -> inFile("last words"));
    }

    @Test
    public void recordsAreStoredAsUtf8() throws Exception {
        bridge.logInfo("Game", "ünïcødé 🎮");
        // inFile decodes every file as UTF-8, so the text matches only if it was stored that way.
        waitFor(() -> inFile("ünïcødé 🎮"));
    }

    @Test
    public void uploadErrors() throws Exception {
        bridge.logInfo("Game", "refused");
        waitFor(() -> inFile("refused"));
        server.refuseUploads = true;
        try {
            // The server's refusal comes back to Unity as code 40003.
            assertEquals(40003, uploadReply(0, System.currentTimeMillis()).getInt("code"));
        } finally {
            server.refuseUploads = false;
        }
        // This test starts no server on port 9, so the upload can't reach one and the reply is
        // code -1.
        System.setProperty("norredex.host", "http://127.0.0.1:9/");
        try {
            assertEquals(-1, uploadReply(0, System.currentTimeMillis()).getInt("code"));
        } finally {
            System.setProperty("norredex.host", "http://127.0.0.1:" + LogServer.PORT + "/");
        }
    }

    @Test
    public void cleanAndExpiryRemoveTheFilesArchivedOrNot() throws Exception {
        bridge.logInfo("Game", "uploaded");
        waitFor(() -> inFile("uploaded"));
        assertEquals(0, uploadReply(0, System.currentTimeMillis()).getInt("code"));
        bridge.logInfo("Game", "to clean");
        waitFor(() -> inFile("to clean"));
        bridge.clean();
        // clean leaves nothing behind, neither archived files nor live ones.
        assertEquals(0, logFolder().list().length);

        // at the next start, files past the expiry (7 days) go, archived ones too
        assertTrue(new File(logFolder(), "2020-01-01.archived").createNewFile());
        // start registers again, and that register removes the expired file.
        start();
        assertFalse(new File(logFolder(), "2020-01-01.archived").exists());
    }

    @Test
    public void aCrashIsKeptAndReplayedOnTheNextStart() throws Exception {
        JMLogCrashHandler handler = JMLogCrashHandler.Companion.getInstance();
        handler.setDefaultHandler(null);
        // Called directly, as the runtime would call it on an uncaught exception.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("game crashed"));

        start();
        // The crash reaches the log only after this new start, under a "crash: " prefix.
        waitFor(() -> inFile("game crashed"));
        assertTrue(logged().contains("crash: "));
    }

    @Test
    public void aPolledTaskTriggersAnUpload() throws Exception {
        bridge.logInfo("Game", "asked for");
        waitFor(() -> inFile("asked for"));
        int before = server.uploads.size();
        server.addTask(77);
        server.addTask(78);
        // enqueued twice, as a second register does: still one poll loop
        for (int i = 0; i < 2; i++) {
            // onHandleWork is called directly, twice, with the polling flag already reset in
            // start.
            Robolectric.buildService(PollTaskService.class).create().get().onHandleWork(new Intent());
        }
        waitFor(() -> server.uploads.size() > before);
        // The upload names the task it answers, which is the first one queued.
        assertEquals("77", server.uploads.get(before).headers.get("norredex-logtaskid"));
        // Gives any second poll loop time to take task 78 before the check below runs.
        Thread.sleep(500);
        // no second loop took the next task
        try (java.io.InputStream task = new java.net.URL("http://127.0.0.1:" + LogServer.PORT + "/norredex/client/log/task").openStream()) {
            // Task 78 is still pending, which shows that only one loop polled.
            assertTrue(new String(task.readAllBytes(), StandardCharsets.UTF_8).contains("\"logTaskId\":78"));
        }
    }

    @Test
    public void aRemoteReceivesRecordsUntilDetached() throws Exception {
        // Port 0 lets the system pick a free port for the remote listener.
        try (ServerSocket remote = new ServerSocket(0)) {
            bridge.logConnect("127.0.0.1", remote.getLocalPort());
            bridge.logInfo("Remote", "seen remotely");
            try (Socket connection = remote.accept()) {
                // A read that waits more than 5 seconds throws, so a connection that never closes
                // fails the test instead of hanging it.
                connection.setSoTimeout(5000);
                BufferedReader lines = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                do {
                    line = lines.readLine();
                } while (line != null && !line.endsWith("Remote [" + Thread.currentThread().getName() + "] seen remotely"));
                assertTrue(line != null);
                bridge.disconnect();
                bridge.logInfo("Remote", "after detach");
                // the SDK's other records may still come before the connection closes, not this one
                while ((line = lines.readLine()) != null) {
                    assertFalse(line, line.endsWith("after detach"));
                }
            }
        }
    }

    @Test
    public void debugSwitchEchoesToLogcat() throws Exception {
        bridge.setDebugEnable(true);
        try {
            bridge.logWarning("Echo", "visible");
            // ShadowLog captures logcat output, so the echoed warning is found under its tag.
            assertTrue(ShadowLog.getLogsForTag("Echo").stream().anyMatch(item -> item.msg.contains("visible")));
        } finally {
            bridge.setDebugEnable(false);
        }
        bridge.logWarning("Echo", "quiet");
        // With the switch back off, nothing is echoed.
        assertFalse(ShadowLog.getLogsForTag("Echo").stream().anyMatch(item -> item.msg.contains("quiet")));
    }
}
