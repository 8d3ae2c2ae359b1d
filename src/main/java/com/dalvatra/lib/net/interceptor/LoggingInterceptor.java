/*
 * Logs each HTTP exchange passing through an OkHttp chain, writing one entry before the request is
 * sent and one after the response or failure. The request entry holds the method, URL and
 * protocol. At HEADERS or BODY level it adds the headers, and at BODY it adds the body text unless
 * that body is encoded or judged binary. The response entry holds the status, message, URL and
 * elapsed time, with the same header and body rules, and jsonFormat pretty-prints JSON bodies.
 * isPlaintext and bodyEncoded decide which bodies are shown.
 */
package com.dalvatra.lib.net.interceptor;

import android.nfc.FormatException;
import android.util.Log;

import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.util.TextUtil;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日志记录拦截器
 */
public class LoggingInterceptor implements Interceptor {

    /**
     * Each level adds to the one before it: BASIC logs the start and end lines, HEADERS adds every
     * header, and BODY adds the body text.
     */
    public enum Level {
        NONE,//不记录日志
        BASIC,
        HEADERS,
        BODY
    }

    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private static final String BINARY_TYPE = "application/octet-stream";

    /**
     * This is volatile so that a setLevel call on one thread is seen by the network threads
     * running intercept; until a level is set, NONE logs nothing.
     */
    private volatile Level level = Level.NONE;

    private static final int JSON_INDENT = 4;

    private boolean bodyEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        // Any Content-Encoding other than identity, e.g. gzip, marks the body as compressed bytes
        // that cannot be shown as text; a missing header counts as not encoded.
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    /**
     * 判断当前请求的内容是否是二进制
     */
    public static boolean isBinaryType(MediaType contentType) {
        // The whole media type string is compared, so a type carrying parameters does not match
        // here and falls through to isPlaintext.
        return contentType != null && BINARY_TYPE.equals(contentType.toString());
    }

    /**
     * 判断内容是否是纯文本
     */
    public static boolean isPlaintext(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            // At most the first 64 bytes are copied into a separate buffer, so the caller's buffer
            // is not consumed; a 10-byte buffer copies all 10.
            long byteCount = buffer.size() < 64 ? buffer.size() : 64L;
            buffer.copyTo(prefix, 0, byteCount);
            // At most 16 code points are checked. A control character that is not whitespace, such
            // as NUL, means binary, while tab and newline pass; an empty buffer returns true.
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            // This is thrown when a multi-byte UTF-8 character is cut by the 64-byte sample, and
            // the body is then treated as not plain text.
            return false;
        }
    }

    public Level getLevel() {
        return level;
    }

    private String jsonFormat(String jsonBody) {

        StringBuilder sb = new StringBuilder("<--------------------------------------->");
        sb.append("\n");
        // Blank input, input starting with neither { nor [, and any parse error all end in
        // UnsupportedOperationException.
        if (jsonBody == null || jsonBody.trim().length() == 0) {
            throw  new UnsupportedOperationException("JSON empty.");
        }
        
        try {
            // Only the first character is checked, with no trimming; toString(4) indents each
            // nesting level by four spaces.
            if (jsonBody.startsWith("{")) {
                JSONObject json = new JSONObject(jsonBody);
                sb.append(json.toString(JSON_INDENT));
            } else if (jsonBody.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(jsonBody);
                sb.append(jsonArray.toString(JSON_INDENT));
            } else {
                throw new FormatException("JSON should start with { or [, but found " + jsonBody);
            }
        } catch (Exception e) {
            throw  new UnsupportedOperationException("Parse JSON error. JSON string:" + jsonBody,  e);
        }
        
        sb.append("\n").append("<--------------------------------------->");
        
        return sb.toString();

    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        // The level is read once into a local so that a concurrent setLevel cannot change it
        // partway through one exchange.
        Level level = this.level;

        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }

        StringBuilder logBuilder = new StringBuilder();

        boolean logBody = level == Level.BODY;
        boolean logHeaders = logBody || level == Level.HEADERS;

        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;

        Connection connection = chain.connection();
        // The connection can be null, e.g. for an application interceptor, and HTTP/1.1 is then
        // printed.
        Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;
        String requestStartMessage = "--> " + request.method() + ' ' + request.url() + ' ' + protocol;
        // At BASIC the size goes on the start line, e.g. "--> POST <url> http/1.1 (42-byte body)".
        if (!logHeaders && hasRequestBody) {
            requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
        }

        logBuilder.append(requestStartMessage);

        // The body's own type and length are logged here, and the loop below skips those two
        // header names so they do not appear twice.
        if (logHeaders) {
            if (hasRequestBody) {
                if (requestBody.contentType() != null) {
                    logBuilder.append("\nContent-Type: ");
                    logBuilder.append(requestBody.contentType());
                }
                if (requestBody.contentLength() != -1) {
                    logBuilder.append("\nContent-Length: ");
                    logBuilder.append(requestBody.contentLength());
                }
            }
            Headers headers = request.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                String name = headers.name(i);
                if ("Content-Type".equalsIgnoreCase(name) || "Content-Length".equalsIgnoreCase(name)) {
                    continue;
                }

                logBuilder.append("\n");
                logBuilder.append(name);
                logBuilder.append(": ");
                logBuilder.append(headers.value(i));
            }

            if (!logBody || !hasRequestBody) {
                logBuilder.append("\n--> END ");
                logBuilder.append(request.method());
            } else if (bodyEncoded(request.headers())) {
                logBuilder.append("\n--> END ");
                logBuilder.append(request.method());
                logBuilder.append(" (encoded body omitted)");

            } else {
                Buffer buffer = new Buffer();
                // The body is written into a fresh buffer for inspection; the charset stays UTF-8
                // when the media type names none.
                requestBody.writeTo(buffer);
                Charset charset = UTF8;
                MediaType contentType = requestBody.contentType();
                if (contentType != null) {
                    charset = contentType.charset(charset);
                }

                logBuilder.append("\n");

                if (isBinaryType(contentType) || !isPlaintext(buffer)) {
                    requestStartMessage = "--> END " + request.method() + " (binary "
                            + requestBody.contentLength() + "-byte body omitted)";

                    logBuilder.append("\n");
                    logBuilder.append(requestStartMessage);
                } else {
                    logBuilder.append("\n");
                    logBuilder.append(buffer.readString(charset));

                    requestStartMessage = "--> END " + request.method()
                            + " (" + requestBody.contentLength() + "-byte body)";

                    logBuilder.append("\n");
                    logBuilder.append(requestStartMessage);
                }
            }
        }

        // The request entry is written before proceed, so it appears even when the call fails.
        ILogger.getLogger(ILogger.HTTP_MODULE).info("[HTTP REQUEST START] " + logBuilder.toString());

        logBuilder = new StringBuilder();

        // The timing covers only proceed, that is the rest of the chain and the network, not the
        // logging above.
        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            logBuilder.append("<-- HTTP FAILED: ").append(Log.getStackTraceString(e));
            ILogger.getLogger(ILogger.HTTP_MODULE).info("[HTTP REQUEST END]" + logBuilder.toString());
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();
        long contentLength = responseBody.contentLength();
        // For example, 512 prints "512-byte body" and -1 (unknown) prints "unknown-length body" on
        // the BASIC status line.
        String bodySize = contentLength != -1 ? contentLength + "-byte" : "unknown-length";
        logBuilder.append("<-- " + response.code() + ' '
                + response.message() + ' ' + response.request().url() + " (" + tookMs + "ms"
                + (!logHeaders ? ", " + bodySize + " body" : "") + ')');

        if (logHeaders) {
            Headers headers = response.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                logBuilder.append("\n");
                logBuilder.append(headers.name(i));
                logBuilder.append(": ");
                logBuilder.append(headers.value(i));
            }

            // hasBody is false for responses that carry no body, e.g. to HEAD requests or with
            // status 204 or 304.
            if (!logBody || !HttpHeaders.hasBody(response)) {
                logBuilder.append("\n");
                logBuilder.append("<-- END HTTP");
            } else if (bodyEncoded(response.headers())) {
                logBuilder.append("\n");
                logBuilder.append("<-- END HTTP (encoded body omitted)");
            } else {
                BufferedSource source = responseBody.source();
                // This reads the whole body into the source's own buffer, which the caller later
                // reads from, so the body stays available downstream.
                source.request(Long.MAX_VALUE); // Buffer the entire body.
                Buffer buffer = source.buffer();

                Charset charset = UTF8;
                MediaType contentType = responseBody.contentType();
                if (contentType != null) {
                    try {
                        charset = contentType.charset(charset);
                    } catch (UnsupportedCharsetException e) {
                        logBuilder.append("\n\n");
                        logBuilder.append("Couldn't decode the response body; charset is likely malformed.");
                        logBuilder.append("\n");
                        logBuilder.append("<-- END HTTP");

                        ILogger.getLogger(ILogger.HTTP_MODULE).info("[HTTP REQUEST END]" + logBuilder.toString());
                        return response;
                    }
                }

                if (isBinaryType(contentType) || !isPlaintext(buffer)) {
                    logBuilder.append("\n\n");
                    logBuilder.append("<-- END HTTP (binary " + buffer.size() + "-byte body omitted)");
                    ILogger.getLogger(ILogger.HTTP_MODULE).info("[HTTP REQUEST END]" + logBuilder.toString());
                    return response;
                }

                // The text is skipped only when the declared length is exactly 0, and an unknown
                // length (-1) is still read. clone() leaves the buffered bytes in place for the
                // caller.
                if (contentLength != 0) {
                    String body = buffer.clone().readString(charset);
                    if (TextUtil.isJson(body)) {
                        body = jsonFormat(body);
                    }

                    logBuilder.append("\n");
                    logBuilder.append(body);
                }
                logBuilder.append("\n");
                logBuilder.append("<-- END HTTP");
                logBuilder.append(" (");
                // This is the byte count actually buffered, which can differ from the declared
                // length.
                logBuilder.append(buffer.size());
                logBuilder.append("-byte body)");
            }
        }

        ILogger.getLogger(ILogger.HTTP_MODULE).info("[HTTP REQUEST END]" + logBuilder.toString());

        return response;
    }

    /**
     * Returns this for chaining; null is rejected, and NONE switches logging off.
     */
    public LoggingInterceptor setLevel(Level level) {
        Objects.requireNonNull(level, "level == null. Use Level.NONE instead.");
        this.level = level;
        return this;
    }
}
