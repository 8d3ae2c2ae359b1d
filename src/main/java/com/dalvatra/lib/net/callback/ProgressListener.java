/*
 * Receives progress as a current and a total count with a done flag, the same shape as
 * FileDownloadListener.onProgress.
 */
package com.dalvatra.lib.net.callback;

public interface ProgressListener {

    void onProgress(long current, long total, boolean done);
}
