/*
 * Robolectric tests that call PluginTool the way Unity does, checking its asset reads, app and
 * device ids, clipboard round trip and group-join link against a test activity.
 */
package com.cyrilix.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Arrays;

/** PluginTool as Unity calls it, with UnityPlayer.currentActivity set as the host sets it. */
@RunWith(RobolectricTestRunner.class)
public class PluginToolTest {

    private Activity activity;
    private PluginTool tool;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before each test builds its PluginTool, as the host sets it before any call.
        UnityPlayer.currentActivity = activity;
        tool = new PluginTool();
    }

    @Test
    public void readsTheApkAssets() throws Exception {
        byte[] expected;
        try (InputStream in = activity.getAssets().open("boom-config.properties")) {
            expected = in.readAllBytes();
        }
        assertTrue(tool.FileExist("boom-config.properties"));
        assertTrue(Arrays.asList(tool.GetFiles("")).contains("boom-config.properties"));
        assertArrayEquals(expected, tool.OpenFile("boom-config.properties"));

        assertFalse(tool.FileExist("missing.txt"));
        // A missing asset still yields a one-byte zero array, not an empty one.
        assertArrayEquals(new byte[1], tool.OpenFile("missing.txt"));
    }

    @Test
    public void bundleAndDeviceIds() {
        // Robolectric's telephony shadow supplies the device id that GetDeviceId must return.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        assertTrue(tool.Init());
        // The expected bundle id and version are those of the test build's package.
        assertEquals("com.lannorio.unity3dAndroid_lib", tool.GetBundleId());
        assertEquals("1.0.0", tool.GetBundleVersion());
        assertEquals("356938035643809", tool.GetDeviceId());
    }

    @Test
    public void copiesToAndReadsTheClipboard() {
        // text copied in another app, before any copy from here
        PluginTool.clipboard = null;
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("other app", "copied elsewhere"));
        // With no copy made from here yet, the text comes from the system clipboard.
        assertEquals("copied elsewhere", tool.getTextFromClipboard());

        tool.copyTextToClipboard("invite code 42");
        // A second PluginTool sees the copy, so the copied text isn't kept per instance.
        assertEquals("invite code 42", new PluginTool().getTextFromClipboard());
    }

    @Test
    public void joinQQGroupOpensTheGroupLinkOrReportsNoApp() {
        assertTrue(tool.joinQQGroup("abc"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The group key sits at the end of the link's url query, URL-encoded as &k=abc.
        assertTrue(started.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        assertTrue(started.getDataString().endsWith("%26k%3Dabc"));

        // With activity checking on, an intent that no activity handles makes startActivity fail,
        // and joinQQGroup then reports false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(tool.joinQQGroup("abc"));
    }
}
