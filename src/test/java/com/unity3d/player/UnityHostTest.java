/*
 * Feeds UnityHost.serve a script whose lines name a class, a method and optional JSON arguments,
 * and checks the printed transcript. Each call is echoed after "> " and followed by "return: " or
 * "error: ".
 */
package com.unity3d.player;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

/** The Unity host example on a small input. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostTest {

    @Test
    public void callsByNameAndPrintsTheReplies() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String input = "# PluginTool as Unity calls it\n"
                + "com.cyrilix.plugin.PluginTool FileExist [\"boom-config.properties\"]\n"
                + "com.cyrilix.plugin.PluginTool copyTextToClipboard [\"hi\"]\n"
                + "com.cyrilix.plugin.PluginTool getTextFromClipboard\n"
                + "com.cyrilix.plugin.PluginTool NoSuchMethod\n";
        // Autoflush makes every reply land in out before it is read.
        new UnityHost(new PrintStream(out, true)).serve(new BufferedReader(new StringReader(input)));

        String printed = out.toString();
        assertTrue(printed, printed.contains("> com.cyrilix.plugin.PluginTool FileExist [\"boom-config.properties\"]\nreturn: true\n"));
        // Returns the text copied on the line before, so the order of the script matters.
        assertTrue(printed, printed.contains("getTextFromClipboard\nreturn: hi\n"));
        assertTrue(printed, printed.contains("NoSuchMethod\nerror: java.lang.NoSuchMethodException"));
    }
}
