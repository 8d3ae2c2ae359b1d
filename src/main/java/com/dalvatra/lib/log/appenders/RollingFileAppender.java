package com.dalvatra.lib.log.appenders;

import com.dalvatra.lib.log.utils.LogFileResolver;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.helpers.QuietWriter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This appender extends FileAppender to roll the log over to numbered
 * backup files once the active file reaches a configurable number of bytes.
 */
public class RollingFileAppender extends FileAppender {

    public static final String APPENDER_NAME = "JMFileAppender";

    /**
     * The default maximum file size is 10MB.
     */
    private long maxFileSize = 10*1024*1024;

    /**
     * Marking the value of QuietWriter's counter after rolling to satisfy maxFileSize.
     */
    private long rollOverBaseline = 0L;

    /**
     * There is one backup file by default.
     */
    private int maxBackupIndex = 1;

    /**
     * The buffer size in bytes is 8KB.
     */
    public static final int BUFFER_SIZE = 8 * 1024;

    private static String backupSuffix = ".logbak";

    // log file dir resolver
    private LogFileResolver pathResolver;

    // log base file name, for example: version.log
    private String baseFileName;

    public RollingFileAppender(Layout layout, String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
        super(layout, fileName, append, bufferedIO, bufferSize);
        // The overriding setFile reads the bufferedIO and bufferSize fields, not its arguments, so
        // the file opened inside the super constructor used the field values as they were then;
        // these setters take effect from the next open.
        this.setBufferedIO(bufferedIO);
        this.setBufferSize(bufferSize);
        this.setName(APPENDER_NAME);
    }

    public void forceFlush() {
        qw.flush();
    }

    /**
     * Returns the value of the <b>MaxBackupIndex</b> option.
     */
    public
    int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    /**
     * Get the maximum size that the output file is allowed to reach
     * before being rolled over to backup versions. In bytes.
     * @return long
     */
    public
    long getMaximumFileSize() {
        return maxFileSize;
    }


    /**
     * Implements the usual roll over behaviour.
     *
     * <p>If <code>MaxBackupIndex</code> is positive, the oldest backup
     * (<code>_MaxBackupIndex.logbak</code>) is deleted, each remaining backup
     * <code>_i.logbak</code> is renamed to <code>_(i+1).logbak</code>, and the
     * current log file is renamed to <code>_1.logbak</code>. A new log file is
     * then opened.
     *
     */
    public
    void rollOver() {
        QuietWriter qw = this.qw;
        if(qw != null) {
            // The cast relies on setQWForFiles always installing a CountingQuietWriter.
            long count = ((CountingQuietWriter) qw).getCount();
            LogLog.debug("rolling over count=" + count);
            // Record the counter baseline for this roll over
            rollOverBaseline = count + maxFileSize;
        }

        boolean renameSucceeded = true;

        LogLog.debug("maxBackupIndex=" + maxBackupIndex);
        // If maxBackups <= 0, then there is no file renaming to be done.
        if(maxBackupIndex > 0) {
            // Delete the oldest file.
            File file = pathResolver.filter("_" + (maxBackupIndex) + backupSuffix);
            if (file.exists()) {
                // If the oldest backup cannot be deleted, nothing is renamed and no new file is
                // opened; the count stays at or above the limit, so the next append tries again.
                renameSucceeded = file.delete();
            }

            // Shift each backup up by one index,
            // renaming files in descending order.
            for(int i = maxBackupIndex-1; i >= 1 && renameSucceeded; i--) {
                // Descending order frees each target before it is filled; with MaxBackupIndex 3:
                // delete _3, move _2 to _3, _1 to _2, then the active file to _1.
                file = pathResolver.filter("_" + i + backupSuffix);
                if(file.exists()) {
                    File suffix = pathResolver.renameWithSuffix(
                            "_" + (i+1) + backupSuffix, "_" + i + backupSuffix, file.getName());
                    LogLog.debug("Renaming file " + file + " to " + suffix);
                    renameSucceeded = file.renameTo(suffix);
                }
            }
            // Rename the current log file to the first backup
            if(renameSucceeded) {
                file = new File(fileName + "_1" + backupSuffix);
                // Closing before the rename flushes buffered output into the file being moved.
                this.closeFile();

                File target = new File(fileName);
                LogLog.debug("Renaming file " + target + " to " + file);
                renameSucceeded = target.renameTo(file);

                // if file rename failed, reopen file with append = true
                if (!renameSucceeded) {
                    try {
                        this.setFile(fileName, true, bufferedIO, bufferSize);
                    }
                    catch (IOException e) {
                        if (e instanceof InterruptedIOException) {
                            // Restores the interrupt flag consumed with the InterruptedIOException
                            // so the calling thread still sees it.
                            Thread.currentThread().interrupt();
                        }
                        LogLog.error("setFile(" + fileName + ", true) call failed.", e);
                    }
                }
            }
        }

        if (renameSucceeded) {
            // Open a fresh log file
            try {
                // This will also close the old file qw if it is
                // open.
                this.setFile(fileName, false, bufferedIO, bufferSize);
                rollOverBaseline = 0;
            } catch(IOException e) {
                if (e instanceof InterruptedIOException) {
                    Thread.currentThread().interrupt();
                }
                LogLog.error("setFile(" + fileName + ", false) call failed.", e);
            }
        }
    }

    @Override
    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
        // Directory and base name come from the first call only; later calls reopen that same base
        // name through the resolver whatever fileName they pass.
        if (pathResolver == null) {
            File file = new File(fileName);
            baseFileName = file.getName();
            pathResolver = new LogFileResolver(file.getName(), file.getParent() + File.separator);
        }

        // append to the active file if it already exists
        File file = pathResolver.filter(baseFileName);
        boolean exists = append && file.exists();
        // Appends only when asked to and the file exists, so a restart keeps earlier content and a
        // roll over with no backups truncates the file.
        super.setFile(file.getAbsolutePath(), exists, this.bufferedIO, this.bufferSize);
        // Seeding the counter with the existing length makes the limit cover earlier bytes: a 4 MB
        // file under the 10 MB default rolls after 6 MB more.
        if (exists) {
            ((CountingQuietWriter)qw).setCount(file.length());
        }
    }

    /**
     * Set the maximum number of backup files to keep around.
     *
     * <p>The <b>MaxBackupIndex</b> option determines how many backup
     * files are kept before the oldest is erased. This option takes
     * a positive integer value. If set to zero, then there will be no
     * backup files and the log file will be truncated when it reaches
     * <code>MaxFileSize</code>.
     */
    public
    void setMaxBackupIndex(int maxBackups) {
        this.maxBackupIndex = maxBackups;
    }

    /**
     * Set the maximum size that the output file is allowed to reach
     * before being rolled over to backup versions. In bytes.
     * @param value	Maximum allowed log file size
     */
    public
    void setMaxFileSize(String value) {
        // An unparseable value yields the fallback, one byte above the current limit; "5MB" gives
        // 5242880.
        maxFileSize = OptionConverter.toFileSize(value, maxFileSize + 1);
    }

    /**
     * Set the maximum size that the output file is allowed to reach
     * before being rolled over to backup versions. In bytes.
     * @param value	Maximum allowed log file size
     */
    public
    void setMaximumFileSize(long value) {
        maxFileSize = value;
    }

    @Override
    protected void setQWForFiles(Writer writer) {
        // Byte counting depends on this writer; rollOver, setFile and subAppend cast qw to it.
        this.qw = new CountingQuietWriter(writer, errorHandler);
    }


    @Override
    protected
    void subAppend(LoggingEvent event) {
        super.subAppend(event);
        if(fileName != null && qw != null) {
            File f = new File(fileName);
            // A file removed from outside is recreated; the event just written went to the removed
            // file.
            if (!f.exists()) {
                try {
                    this.setFile(fileName, false, bufferedIO, bufferSize);
                } catch (IOException e) {
                    if (e instanceof InterruptedIOException) {
                        Thread.currentThread().interrupt();
                    }
                    LogLog.error("setFile(" + fileName + ", false) call failed.", e);
                }
            }
            QuietWriter qw = this.qw;
            // The check runs after the write, so the file can exceed the limit by up to one event.
            if(qw != null && ((CountingQuietWriter)qw).getCount() >= maxFileSize) {
                rollOver();
            }
        }
    }

}
