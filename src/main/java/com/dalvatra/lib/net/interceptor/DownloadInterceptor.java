package com.dalvatra.lib.net.interceptor;

import com.dalvatra.lib.net.callback.ProgressListener;
import com.dalvatra.lib.net.callback.ResponseProgress;
import com.dalvatra.lib.net.response.OkHttpProgressResponseBody;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Wraps every response body so that read progress is reported back to update(), which hands it to
 * the listener registered for that URL.
 */
public class DownloadInterceptor implements Interceptor, ResponseProgress {
    /**
     * Keys are URLs in HttpUrl's normal form, the form update() looks them up in; synchronized, as
     * expect and forget run on the app's thread and update on network threads.
     */
    private static final Map<String, ProgressListener> LISTENERS = Collections.synchronizedMap(new HashMap<String, ProgressListener>());

    private static String key(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        return httpUrl == null ? url : httpUrl.toString();
    }

    public static void expect(String url, ProgressListener listener) {
        LISTENERS.put(key(url), listener);
    }//关注url变化

    public static void forget(String url) {
        LISTENERS.remove(key(url));
    }//遗忘url变化

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // 拦截 请求，传递url
        HttpUrl url = request.url();
        // tag 复用
        if (request.tag() != null && (request.tag() instanceof Request)) {
            // When the tag is another Request, progress is reported under that request's URL, so a
            // listener registered for it still gets the updates.
            url = ((Request) request.tag()).url();
        }
        //调用OkHttpProgressResponseBody处理进度
        Response response = chain.proceed(request);
        return response.newBuilder()
                .body(new OkHttpProgressResponseBody(url, response.body(), this))
                .build();
    }

    @Override
    public void update(HttpUrl url, long bytesRead, long contentLength) {
        String key = url.toString();
        ProgressListener listener = LISTENERS.get(key);
        // Updates for URLs with no registered listener are dropped.
        if (listener == null) {
            return;
        }
        // Once bytesRead reaches a known contentLength (not -1) the entry is removed before the
        // last callback, so later updates for this URL are ignored. done is true only on exact
        // equality.
        if (contentLength != -1 && contentLength <= bytesRead) {
            forget(key);
        }
        //调用处理进度
        listener.onProgress(bytesRead, contentLength, contentLength == bytesRead);
    }
}
