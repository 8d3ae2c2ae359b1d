/*
 * Wraps a response body so that every read through it reports the running byte count, tagged with
 * the request URL, to a ResponseProgress. contentType and contentLength come straight from the
 * wrapped body. source() builds the counting source on its first call and returns that same one
 * afterwards.
 */
package com.dalvatra.lib.net.response;

import com.dalvatra.lib.net.callback.ResponseProgress;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * A response body that tells its ResponseProgress how many bytes have been read.
 */
public class OkHttpProgressResponseBody extends ResponseBody {

    private final HttpUrl url;
    private final ResponseBody body;
    private final ResponseProgress progress;
    private BufferedSource source;

    public OkHttpProgressResponseBody(HttpUrl url, ResponseBody body, ResponseProgress progress) {
        this.url = url;
        this.body = body;
        this.progress = progress;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            // Built once and cached, since a second wrapper would start its count at zero again.
            source = Okio.buffer(new ForwardingSource(body.source()) {
                private long total;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    if (read != -1) {
                        total += read;
                    }
                    // At end of stream (-1) the total is also passed as the length, so the last
                    // update reads, say, 5000 of 5000 even when contentLength is -1 for unknown.
                    progress.update(url, total, read == -1 ? total : body.contentLength());
                    return read;
                }
            });
        }
        return source;
    }
}
