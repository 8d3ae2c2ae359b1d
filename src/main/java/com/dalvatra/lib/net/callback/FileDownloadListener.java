package com.dalvatra.lib.net.callback;

import java.io.File;

/**
 * The events of one DownLoadResponse, on the main thread.
 */
public interface FileDownloadListener {

    void onFileDownLoadStart();

    /**
     * Same shape as ProgressListener.onProgress, so one can forward to the other.
     */
    void onProgress(long current, long total, boolean done);

    void onFileDownLoadSuccess(File file);

    /** throwable is null when the body could not be saved. */
    void onFileDownLoadFailed(Throwable throwable);

    /**
     * Cancel is its own event, not reported through onFileDownLoadFailed.
     */
    void onFileDownLoadCancel();

    /** True puts each downloaded file into the disk cache under its URL. */
    boolean isAutoCacheFile();
}
