/*
 * Runs NetClient requests against a MockWebServer through both its RxJava 2 and RxJava 1 APIs, and
 * checks both what the server received and what the response object reported. Api entries give
 * paths relative to the host's /api/, with %s filled from the trailing request argument.
 * UserResponse records either the parsed User or a failure text, and each test polls until one is
 * set. ErrorFieldInterceptor is installed on every client. Further tests cover cookies shared
 * between client tags, resumed and chunked downloads, and whitespace before JSON.
 */
package com.dalvatra.lib.net;

import static com.dalvatra.lib.AndroidAnswers.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.net.callback.FileDownloadListener;
import com.dalvatra.lib.net.callback.IResponseInterceptor;
import com.dalvatra.lib.net.enums.NetRequestEnum;
import com.dalvatra.lib.net.model.ErrorModel;
import com.dalvatra.lib.net.model.FileDownloadModel;
import com.dalvatra.lib.net.model.HttpInterface;
import com.dalvatra.lib.net.request.RequestParams;
import com.dalvatra.lib.net.response.BaseResponse;
import com.dalvatra.lib.net.response.DownLoadResponse;
import com.dalvatra.lib.net.response.IBaseResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Flowable;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import rx.Observable;

/** NetClient against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class NetClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One server per test instance, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private NetClient client;

    enum Api implements HttpInterface {
        /**
         * The %s in USER takes the trailing argument of request, so "7" gives /api/user/7.
         */
        USER("user/%s", NetRequestEnum.GET), SAVE("save", NetRequestEnum.POST);

        private final String url;
        private final NetRequestEnum method;

        Api(String url, NetRequestEnum method) {
            this.url = url;
            this.method = method;
        }

        public String getUrl() { return url; }

        /**
         * Returning false makes getUrl relative to the host URL set in newClient.
         */
        public boolean isFullUrl() { return false; }

        public NetRequestEnum getRequestMethod() { return method; }
    }

    static class User {
        String name;
        int level;
    }

    /** Records what a request ends with. */
    static class UserResponse extends BaseResponse<User> {
        User user;
        String failure;

        UserResponse() {
            super(false);
        }

        @Override
        public void onSuccess(User data) {
            user = data;
        }

        @Override
        public void onFailed(ErrorModel error, Throwable throwable) {
            // The "error model: " prefix marks failures that came with an ErrorModel, as in "error
            // model: refused". The rest is the throwable's message.
            failure = (error != null ? "error model: " : "") + throwable.getMessage();
        }

        boolean done() {
            // Tests poll this, and it turns true after either callback.
            return user != null || failure != null;
        }
    }

    /** Turns a body with an "error" field into an ErrorModel; swallows a body that says "ignore". */
    static class ErrorFieldInterceptor implements IResponseInterceptor {
        public <T, M> ErrorModel intercept(Flowable<T> request, IBaseResponse<M, T> response, ErrorModel error) {
            return error;
        }

        public <T, M> ErrorModel intercept(Observable<T> request, IBaseResponse<M, T> response, ErrorModel error) {
            return error;
        }

        public boolean intercept(String json) {
            // Returning true means the request ends with neither callback, which
            // anInterceptorCanSwallowABody relies on.
            return json.contains("ignore");
        }

        public ErrorModel parseError(String json) {
            // ErrorModel is given as a lambda here, and "refused" is the text that appears in the
            // failure.
            return json.contains("\"error\"") ? () -> "refused" : null;
        }
    }

    /** Records what a download reports. */
    static class Downloads implements FileDownloadListener {
        final List<String> events = new ArrayList<>();
        File saved;

        public void onFileDownLoadStart() { events.add("start"); }
        /**
         * Records "current/total" and adds " done" on the final report, for example "6/6 done".
         */
        public void onProgress(long current, long total, boolean done) { events.add(current + "/" + total + (done ? " done" : "")); }
        public void onFileDownLoadSuccess(File file) { saved = file; }
        public void onFileDownLoadFailed(Throwable throwable) { events.add("failed " + throwable); }
        public void onFileDownLoadCancel() { events.add("cancel"); }
        public boolean isAutoCacheFile() { return false; }

        boolean ended() {
            // Only a saved file or a failure ends the wait. A cancel alone would leave runUntil
            // polling.
            return saved != null || events.stream().anyMatch(e -> e.startsWith("failed"));
        }
    }

    @Before
    public void setUp() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());
        server.start();
        client = newClient("test");
    }

    private NetClient newClient(String tag) {
        // Releases the tag first so getInstance builds a new client rather than reusing one from
        // another test. Every client points at this server's /api/ and gets the interceptor.
        NetClient.release(tag);
        NetClient netClient = NetClient.getInstance(tag);
        netClient.init(NetClient.Builder.newBuilder().hostUrl(server.url("/api/").toString()));
        netClient.setInterceptor(new ErrorFieldInterceptor());
        return netClient;
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void getAndPostThroughRxJava2() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"ann\",\"level\":3}"));
        server.enqueue(new MockResponse().setBody("{\"name\":\"bob\",\"level\":4}"));

        UserResponse get = new UserResponse();
        // The null "skip" parameter is left out of the query and "full" becomes full=true, as
        // checked against the path below.
        client.rxJava2Api.request(Api.USER, new RequestParams().putParams("full", true).putParams("skip", null), get, "7");
        runUntil(get::done);
        UserResponse post = new UserResponse();
        client.rxJava2Api.request(Api.SAVE, new RequestParams().putParams("name", "bob"), post);
        // Each request is awaited before the next is sent, so takeRequest returns them in sending
        // order.
        runUntil(post::done);

        assertEquals("ann", get.user.name);
        assertEquals(3, get.user.level);
        RecordedRequest first = server.takeRequest();
        assertEquals("GET", first.getMethod());
        assertEquals("/api/user/7?full=true", first.getPath());
        // Every request carries NetClient.UA as its User-Agent.
        assertEquals(NetClient.UA, first.getHeader("User-Agent"));
        assertEquals("bob", post.user.name);
        RecordedRequest second = server.takeRequest();
        assertEquals("POST", second.getMethod());
        // POST parameters arrive form-encoded in the body rather than in the query.
        assertEquals("name=bob", second.getBody().readUtf8());
    }

    @Test
    public void getAndJsonBodyPostThroughRxJava1() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"cy\",\"level\":1}"));
        server.enqueue(new MockResponse().setBody("{\"name\":\"dee\",\"level\":2}"));

        UserResponse get = new UserResponse();
        // An empty parameter map leaves no query string, so the path is exactly /api/user/8.
        client.rxJava1Api.request(Api.USER, Collections.emptyMap(), get, "8");
        runUntil(get::done);
        User body = new User();
        body.name = "dee";
        UserResponse post = new UserResponse();
        // requestWithBody sends the object as JSON, and the unset level is written as 0.
        client.rxJava1Api.requestWithBody(Api.SAVE, body, post);
        runUntil(post::done);

        assertEquals("cy", get.user.name);
        assertEquals("/api/user/8", server.takeRequest().getPath());
        assertEquals("dee", post.user.name);
        RecordedRequest json = server.takeRequest();
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("{\"name\":\"dee\",\"level\":0}", json.getBody().readUtf8());
    }

    @Test
    public void failuresReachOnFailed() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(503));
        // One response per loop pass, in order: 404, 503, a literal null body, and a body with an
        // "error" field.
        server.enqueue(new MockResponse().setBody("null"));
        server.enqueue(new MockResponse().setBody("{\"error\":1}"));

        List<String> failures = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            UserResponse response = new UserResponse();
            client.rxJava2Api.request(Api.USER, null, response, "1");
            runUntil(response::done);
            failures.add(response.failure);
        }

        assertTrue(failures.get(0), failures.get(0).contains("http status code: [404]"));
        assertTrue(failures.get(1), failures.get(1).contains("http status code: [503]"));
        // A body of null cannot become a User and fails with this message, without an ErrorModel.
        assertEquals("parse model null", failures.get(2));
        // The "error" body goes through parseError, so the failure carries the ErrorModel's
        // "refused".
        assertEquals("error model: refused", failures.get(3));
    }

    @Test
    public void anInterceptorCanSwallowABody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ignore\":true}"));
        UserResponse swallowed = new UserResponse();
        client.rxJava2Api.request(Api.USER, null, swallowed, "1");
        // Blocks until the request reaches the server, so the response is on its way before the
        // wait starts.
        server.takeRequest();
        // There is no callback to wait for, so the main looper is idled for half a second and the
        // response must still be unfinished afterwards.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertFalse(swallowed.done());
    }

    @Test
    public void cookiesAreKeptAcrossClients() throws Exception {
        server.enqueue(new MockResponse().setBody("{}")
                .addHeader("Set-Cookie", "sid=abc; Max-Age=3600; Path=/")
                .addHeader("Set-Cookie", "tmp=1; Path=/"));
        server.enqueue(new MockResponse().setBody("{}"));
        UserResponse first = new UserResponse();
        client.rxJava2Api.request(Api.USER, null, first, "1");
        runUntil(first::done);
        server.takeRequest();

        NetClient other = newClient("other");
        // Only sid, which has a Max-Age, reaches the client under the other tag. tmp=1 is not sent
        // with the next request.
        assertEquals("sid", other.getCookies(server.url("/api/user/2")).get(0).name());
        UserResponse second = new UserResponse();
        other.rxJava2Api.request(Api.USER, null, second, "2");
        runUntil(second::done);
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"));

        // After clear on one client, a client built later finds no cookies.
        other.clear();
        assertTrue(newClient("third").getCookies(server.url("/api/")).isEmpty());
    }

    @Test
    public void downloadResumesAfterThePartAlreadySaved() throws Exception {
        File target = folder.newFile("game.bin");
        // The file already holds four bytes, so the download starts from offset 4 and the 206 body
        // carries the remaining six.
        Files.write(target.toPath(), "0123".getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().writeUtf8("456789")));
        Downloads listener = new Downloads();
        // The host is written in capitals and still reaches the server, since host names compare
        // without regard to case.
        String url = server.url("/files/game.bin").toString().replace("localhost", "LOCALHOST");
        DownLoadResponse download = new DownLoadResponse(url, target, listener, true);
        // a device whose language writes other digits
        java.util.Locale locale = java.util.Locale.getDefault();
        // Under this locale the Range header must still read "bytes=4-". The default locale is
        // restored in finally even if the start throws.
        java.util.Locale.setDefault(new java.util.Locale("ar", "EG"));
        try {
            download.startDownload(new FileDownloadModel(4));
        } finally {
            java.util.Locale.setDefault(locale);
        }
        runUntil(listener::ended);

        // The timeout makes a request that never arrives fail instead of hanging.
        assertEquals("bytes=4-", server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS).getHeader("Range"));
        // The new bytes are appended after the four already saved, so the file reads 0123456789.
        assertEquals("0123456789", new String(Files.readAllBytes(listener.saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("start", listener.events.get(0));
        // Progress counts only this response's bytes: 6 of 6, not 10.
        assertEquals("6/6 done", listener.events.get(listener.events.size() - 1));
        assertFalse(download.isInDownload());
    }

    @Test
    public void progressReachesTheEndOfADownloadWithoutALength() throws Exception {
        // A chunked body of 10 bytes in chunks of 3 sends no Content-Length, yet the last progress
        // report must still reach 10/10 done.
        server.enqueue(new MockResponse().setChunkedBody("0123456789", 3));
        Downloads listener = new Downloads();
        new DownLoadResponse(server.url("/files/chunked.bin").toString(), folder.newFile("chunked.bin"), listener).startDownload();
        runUntil(listener::ended);

        assertEquals(listener.events.toString(), "10/10 done", listener.events.get(listener.events.size() - 1));
    }

    @Test
    public void aJsonBodyAfterWhiteSpaceIsRead() throws Exception {
        // The newline before the JSON must not stop it being parsed.
        server.enqueue(new MockResponse().setBody("\n{\"name\":\"eve\",\"level\":5}"));
        UserResponse get = new UserResponse();
        client.rxJava2Api.request(Api.USER, null, get, "9");
        runUntil(get::done);

        // Uses the failure text as the assertion message, so a parse error shows up if the name is
        // missing.
        assertEquals(get.failure, "eve", get.user == null ? null : get.user.name);
    }
}
