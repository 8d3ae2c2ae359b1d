/*
 * Checks ILogger writing to both a log file and logcat, and RollingFileAppender moving full files
 * into numbered backups. The first test configures log4j and ILogger from one builder, logs,
 * flushes, and reads both the file and Robolectric's captured logcat. The second test drives the
 * appender directly through a plain log4j logger with a tiny size limit.
 */
package com.dalvatra.lib.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvatra.lib.log.appenders.RollingFileAppender;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ILoggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static boolean inLogcat(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void writesToTheLogFileAndLogcat() throws Exception {
        File dir = folder.newFolder();
        // The folder is passed with a trailing separator, and the log is read back from
        // dir/app.log.
        Log4jConfigure.Builder builder = Log4jConfigure.Builder.newBuilder()
                .fileFolder(dir.getPath() + File.separator).fileName("app.log");
        Log4jConfigure.configure(builder);
        ILogger.init(builder);

        ILogger.getLogger(ILogger.HTTP_MODULE).info("request sent");
        // Flushes so buffered lines are in the file before it is read.
        ILogger.forceFlushToFile();

        assertTrue(read(new File(dir, "app.log")).contains("request sent"));
        // Lines from HTTP_MODULE show up in logcat under the tag "HTTP".
        assertTrue(inLogcat("HTTP", "request sent"));

        // Logcat is off for exactly one line and back on before the flush. That line must still
        // reach the file but not logcat.
        ILogger.disableLogcat();
        ILogger.getLogger(ILogger.HTTP_MODULE).info("file only");
        ILogger.enableLogcat();
        ILogger.forceFlushToFile();
        assertTrue(read(new File(dir, "app.log")).contains("file only"));
        assertFalse(inLogcat("HTTP", "file only"));
    }

    @Test
    public void rollsFullFilesOverToNumberedBackups() throws Exception {
        String path = folder.newFolder().getPath() + File.separator + "roll.log";
        RollingFileAppender appender = new RollingFileAppender(new PatternLayout("%m%n"), path, true, false, 8192);
        // A 10-byte limit means each line, for example the 11 bytes of "first line\n", fills the
        // file on its own and triggers a roll.
        appender.setMaximumFileSize(10);
        appender.setMaxBackupIndex(2);
        Logger logger = Logger.getLogger("roll");
        // Without additivity, lines would also reach appenders on the root logger. Turning it off
        // keeps them to this appender.
        logger.setAdditivity(false);
        logger.addAppender(appender);

        logger.info("first line");
        logger.info("second line");
        logger.info("third line");

        // After "first line" the file rolls to _1. After "second line", _1 moves to _2 and the new
        // line goes to _1. After "third line", _2 (first) is dropped, since at most two backups
        // are kept, _1 shifts to _2 and the new line takes _1. That leaves the live file empty.
        assertEquals("third line\n", read(new File(path + "_1.logbak")));
        assertEquals("second line\n", read(new File(path + "_2.logbak")));
        assertFalse(new File(path + "_3.logbak").exists());
        assertEquals("", read(new File(path)));

        // with no backups a full file is truncated
        appender.setMaxBackupIndex(0);
        // Each of these lines fills the file and is cut away, and the existing _1 backup is left
        // untouched.
        logger.info("fourth line");
        logger.info("fifth line");
        assertEquals("", read(new File(path)));
        assertEquals("third line\n", read(new File(path + "_1.logbak")));
    }
}
