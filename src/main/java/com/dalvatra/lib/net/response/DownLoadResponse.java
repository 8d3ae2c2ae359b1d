/*
 * Runs one file download as an Rx Subscriber of File. startDownload hands this object to
 * NetClient.download. onStart registers it with DownloadInterceptor, so progress reported on
 * network threads arrives in onProgress and is posted through mHandler to handleMessage, which
 * calls the listener. onNext reports success or failure. onCompleted, onError and cancelDownload
 * each unregister the URL and clear inDownload. saveToFile copies a response body into mFile.
 */
package com.dalvatra.lib.net.response;

import android.content.Context;
import android.os.Message;

import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.net.NetClient;
import com.dalvatra.lib.net.callback.FileDownloadListener;
import com.dalvatra.lib.net.callback.ProgressListener;
import com.dalvatra.lib.net.interceptor.DownloadInterceptor;
import com.dalvatra.lib.net.model.FileDownloadModel;
import com.dalvatra.lib.util.BaseHandler;
import com.dalvatra.lib.util.DiskCacheUtil;
import com.dalvatra.lib.util.IOUtils;
import com.dalvatra.lib.util.StorageUtil;
import com.dalvatra.lib.util.callbacks.HandlerCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import rx.Subscriber;
import rx.Subscription;

/**
 * 文件下载请求
 */
public class DownLoadResponse extends Subscriber<File> implements HandlerCallback, ProgressListener {

    /**
     * Every instance built with the URL-only constructor writes to this one fixed path.
     */
    private static final String defaultTarget = StorageUtil.getCachePath() + "temp_file";

    private static final int MSG_START = 0;
    private static final int MSG_PROGRESS = 1;

    private String url;
    private FileDownloadListener downLoadListener;
    private File mFile;
    private BaseHandler mHandler = new BaseHandler(this);
    private Subscription downloadSubscription;
    private boolean isAppend;

    public DownLoadResponse(String url, FileDownloadListener downLoadListener) {
        // isAppend stays false here, so an existing file at the target is overwritten.
        this(url, new File(defaultTarget), downLoadListener);
    }

    public DownLoadResponse(String url, Context context, FileDownloadListener downLoadListener) {
        this.mFile = getTemporaryFile(context);
        this.url = url;
        this.downLoadListener = downLoadListener;
    }

    public DownLoadResponse(String url, File target, FileDownloadListener downLoadListener) {
        this.mFile = target;
        this.url = url;
        this.downLoadListener = downLoadListener;
    }

    /**
     *
     * @param isAppend 是否追加文件数据
     */
    public DownLoadResponse(String url, File target, FileDownloadListener downLoadListener, boolean isAppend) {
        this.mFile = target;
        this.url = url;
        this.downLoadListener = downLoadListener;
        this.isAppend = isAppend;
    }

    private void cacheFile(File file) {
        final DiskCacheUtil util = DiskCacheUtil.getInstance();
        util.putFile(url, file);
    }

    /**
     * Each call creates a new file named like temp_<random>_handled in the context cache
     * directory; on failure it returns null.
     */
    private File getTemporaryFile(Context context) {
        try {
            return File.createTempFile("temp_", "_handled", context.getCacheDir());
        } catch (IOException e) {
            ILogger.getLogger(ILogger.HTTP_MODULE).error("Cannot create temporary file", e);
            return null;
        }
    }

    /**
     * 取消下载
     */
    public void cancelDownload() {
        // The URL is unregistered first so no further progress arrives, then both subscriptions
        // are dropped, and only then is the listener told of the cancel.
        inDownload = false;
        DownloadInterceptor.forget(url);
        if (!isUnsubscribed()) {
            unsubscribe();
        }
        if (downloadSubscription != null)
            downloadSubscription.unsubscribe();
        ILogger.getLogger(ILogger.HTTP_MODULE).warn("file down load canceled");
        downLoadListener.onFileDownLoadCancel();
    }

    /**
     * 回调-下载开始及进度变化
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START://下载开始
                ILogger.getLogger(ILogger.HTTP_MODULE).debug("file down load started");
                downLoadListener.onFileDownLoadStart();
                break;

            case MSG_PROGRESS://下载进度变化
                Progress progress = (Progress) msg.obj;
                downLoadListener.onProgress(progress.current, progress.total, progress.done);
                break;
        }
    }

    public boolean isInDownload() {
        return inDownload;
    }

    /**
     * This is set by startDownload and cleared by cancelDownload, onCompleted, onError, or onNext
     * with a null file.
     */
    private boolean inDownload;

    /**
     * 回调-下载完成
     */
    @Override
    public void onCompleted() {
        ILogger.getLogger(ILogger.HTTP_MODULE).info("download completed!");
        DownloadInterceptor.forget(url);
        inDownload = false;
        if (!isUnsubscribed()) {
            unsubscribe();
        }
    }

    /**
     * 回调-下载失败
     */
    @Override
    public void onError(Throwable e) {
        ILogger.getLogger(ILogger.HTTP_MODULE).error("file down load failed", e);
        DownloadInterceptor.forget(url);
        inDownload = false;
        downLoadListener.onFileDownLoadFailed(e);
        if (!isUnsubscribed()) {
            unsubscribe();
        }
    }

    /**
     * 回调-文件下载回调
     */
    @Override
    public void onProgress(long current, long total, boolean done) {
        // This is called from DownloadInterceptor.update on a network thread, and each call posts
        // a new Progress for handleMessage.
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_PROGRESS;
        msg.obj = new Progress(current, total, done);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onStart() {
        // Registering here, when the subscription starts, lets progress from the first bytes reach
        // this object.
        DownloadInterceptor.expect(url, this);
        mHandler.sendEmptyMessage(MSG_START);
    }

    public void startDownload() {
        startDownload(null);
    }

    /**
     * 开始下载
     */
    public void startDownload(FileDownloadModel fileDownloadModel) {
        // Restarting while a download is running cancels it first, which also fires
        // onFileDownLoadCancel.
        if (inDownload) {
            cancelDownload();
        }
        inDownload = true;
        downloadSubscription = NetClient.download(url, this, fileDownloadModel);
    }

    /**
     * 回调-下载结果
     */
    @Override
    public void onNext(File file) {
        // A null file, which saveToFile returns on an IOException, is reported as a failure with a
        // null cause.
        if (file != null) {//下载成功
            ILogger.getLogger(ILogger.HTTP_MODULE).debug("file down load succeed");
            if (downLoadListener.isAutoCacheFile())
                cacheFile(file);
            downLoadListener.onFileDownLoadSuccess(file);
        } else {
            ILogger.getLogger(ILogger.HTTP_MODULE).error("file down load failed");
            inDownload = false;
            downLoadListener.onFileDownLoadFailed(null);
        }
    }

    /**
     * 下载到本地
     */
    public File saveToFile(ResponseBody responseBody) {

        InputStream is = null;
        // The data is copied in reads of at most 8192 bytes; 20,000 bytes could take 8192, 8192
        // and 3616.
        byte[] buf = new byte[1024 * 8];
        FileOutputStream fos = null;
        try {
            is = responseBody.byteStream();
            // With isAppend true, the new bytes are written after the existing content; with
            // false, the file is truncated first.
            fos = new FileOutputStream(mFile, isAppend);
            while (true) {
                int len = is.read(buf);
                if (len == -1) break;
                fos.write(buf, 0, len);
            }
            fos.flush();
            return mFile;
        } catch (IOException e) {
            ILogger.getLogger(ILogger.HTTP_MODULE).warn("save to file error", e);
            return null;
        } finally {
            // Both streams are closed whether or not the copy succeeded.
            IOUtils.close(is);
            IOUtils.close(fos);
        }
    }

    /**
     * Carries one progress update from onProgress to handleMessage inside a Message.
     */
    public class Progress {
        public Progress(long current, long total, boolean done) {
            this.current = current;
            this.total = total;
            this.done = done;
        }

        public long current;
        public long total;
        public boolean done;
    }


}
