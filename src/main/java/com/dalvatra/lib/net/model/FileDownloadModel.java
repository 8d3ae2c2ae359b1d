package com.dalvatra.lib.net.model;

/**
 * A download to resume: the bytes already saved.
 */
public class FileDownloadModel {

    /**
     * Bytes of the file already saved; resuming continues from this offset.
     */
    private final long completedSize;

    public FileDownloadModel(long completedSize) {
        this.completedSize = completedSize;
    }

    public long getCompletedSize() {
        return completedSize;
    }
}
