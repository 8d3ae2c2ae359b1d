/*
 * Builds and holds named HTTP clients backed by Retrofit, and sends GET/POST requests and
 * resumable file downloads through them, with both RxJava 1 and RxJava 2 entry points. A caller
 * gets a client by tag from a static map. init then turns a Builder into one OkHttpClient and one
 * Retrofit, whose two web API proxies serve the inner RxJava1Api and RxJava2Api objects. Each
 * request resolves a full URL from the current base host, replaces null headers and parameters
 * with empty maps, and picks a GET or POST call. It then subscribes on the IO scheduler and
 * delivers results on the Android main thread. Downloads use separate static file API proxies,
 * created lazily and shared by every client, with fixed timeouts and a byte-range offset taken
 * from the bytes already saved.
 */
package com.dalvatra.lib.net;

import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.net.callback.IResponseInterceptor;
import com.dalvatra.lib.net.cookie.ClearableCookieJar;
import com.dalvatra.lib.net.cookie.PersistentCookieJar;
import com.dalvatra.lib.net.cookie.cache.SetCookieCache;
import com.dalvatra.lib.net.cookie.persistence.SharedPrefsCookiePersistor;
import com.dalvatra.lib.net.enums.NetRequestEnum;
import com.dalvatra.lib.net.interceptor.BasicHeaderInterceptor;
import com.dalvatra.lib.net.interceptor.DownloadInterceptor;
import com.dalvatra.lib.net.interceptor.HttpEventListener;
import com.dalvatra.lib.net.interceptor.LoggingInterceptor;
import com.dalvatra.lib.net.model.FileDownloadModel;
import com.dalvatra.lib.net.model.HttpInterface;
import com.dalvatra.lib.net.response.BaseResponse;
import com.dalvatra.lib.net.response.DownLoadResponse;
import com.dalvatra.lib.net.response.IBaseResponse;
import com.dalvatra.lib.net.response.IFileDownloadResponse;
import com.dalvatra.lib.net.rxjava.version1.FileApiVersion1;
import com.dalvatra.lib.net.rxjava.version1.WebApiVersion1;
import com.dalvatra.lib.net.rxjava.version2.FileApiVersion2;
import com.dalvatra.lib.net.rxjava.version2.WebApiVersion2;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;

/**
 * The constructor is private, so instances come only from getInstance. Each instance must have
 * init called before its web requests run, because the web API proxies are created there.
 */
public final class NetClient {

    /**
     * Default User-Agent value; init falls back to it when the Builder has no customUA or an empty
     * one.
     */
    public static final String UA = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.100 Safari/537.36";

    /**
     * 20000 milliseconds. It is the default connect timeout for new clients and Builders, and all
     * three timeouts of the download clients.
     */
    private static final int DEFAULT = 20 * 1000;
    /**
     * Retrofit needs a base URL; downloads always pass a whole URL, which replaces it.
     */
    private static final String DOWNLOAD_BASE_URL = "http://localhost/";
    /**
     * Holds one client per tag, created on the first getInstance(tag) and dropped by release or
     * releaseAll. A later lookup of a dropped tag builds a fresh client that is not yet
     * initialized.
     */
    private static final Map<String, NetClient> instanceMap = new HashMap<>();

    /**
     * Bound once, at class initialization, to the api object of the "default" client; instanceMap
     * is declared above, so it already exists here. If "default" is later released and recreated,
     * this field still points at the earlier client's api.
     */
    @Deprecated
    public static RxJava2Api apiRxJava2 = NetClient.getInstance().rxJava2Api;
    /**
     * Same binding as apiRxJava2, for the RxJava 1 api of the "default" client.
     */
    @Deprecated
    public static RxJava1Api apiRxJava1 = NetClient.getInstance().rxJava1Api;

    private ClearableCookieJar cookieJar;
    /**
     * Connect timeout in milliseconds. init fills in the read and write timeouts, and a negative
     * Builder value for either falls back to this one.
     */
    private long connectTimeout = DEFAULT;
    private long readTimeout;
    private long writeTimeout;
    private String baseUrl;
    /**
     * Optional source of a host that overrides baseUrl whenever it returns a non-empty string; see
     * getBaseUrl.
     */
    private Builder.VolatileHttpCallBack volatileCallback;
    private String userAgent;
    /**
     * Retrofit proxies created in init. They are null until then, so every request path that uses
     * them needs init first.
     */
    private WebApiVersion1 webApiVersion1;
    private WebApiVersion2 webApiVersion2;
    /**
     * Static, so every client shares one download proxy per RxJava version; each is created lazily
     * on the first download of its version.
     */
    private static FileApiVersion1 fileApiVersion1;
    private static FileApiVersion2 fileApiVersion2;
    /**
     * Callers store and read it through setInterceptor and getInterceptor; nothing in this class
     * applies it.
     */
    private IResponseInterceptor mInterceptor;

    public RxJava2Api rxJava2Api = new RxJava2Api();
    @Deprecated
    public RxJava1Api rxJava1Api = new RxJava1Api();

    /**
     * An inner class rather than a static one, so each method reads the enclosing client's web
     * proxies and base URL and passes NetClient.this to responses.
     */
    public class RxJava2Api {
        /**
         * Resumes from downLoadResponse.getCompletedSize(), written as an open-ended byte range:
         * 1024 gives "bytes=1024-", and 0 asks for the whole file. saveToFile runs inside map,
         * which sits before observeOn, so the disk write stays off the main thread. Only the
         * resulting File reaches the subscriber on the main thread.
         */
        public void download(final String url, final IFileDownloadResponse downLoadResponse) {
            long completedSize = downLoadResponse.getCompletedSize();

            //断点续传时请求的文件区间
            String downloadSize = String.format(Locale.ROOT, "bytes=%d-", completedSize);
            // Lazy creation: the first download of either client builds the shared proxy, and
            // later ones reuse it.
            if (fileApiVersion2 == null) {
                fileApiVersion2 = getFileApiVersion2();
            }
            fileApiVersion2.download(downloadSize, url)
                    .subscribeOn(Schedulers.io())
                    // 读取下载写入文件
                    .map(new Function<ResponseBody, File>() {
                        @Override
                        public File apply(ResponseBody responseBody) throws Exception {
                            return downLoadResponse.saveToFile(responseBody);
                        }
                    })
                    // 在主线程回调
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(downLoadResponse.getSubscriberVersion2());
        }

        /**
         * Fills placeholders in the interface URL with vals before resolving it; for example,
         * "user/%d" with vals {7} gives "user/7". Locale.ROOT keeps the formatted digits
         * independent of the device locale. The result is prefixed with getBaseUrl() unless
         * isFullUrl() is true.
         */
        public Flowable<Response<String>> getFlowable(HttpInterface httpInterface, Map<String, String> headers, Map<String, String> params, Object... vals) {
            String finalUrl = String.format(Locale.ROOT, httpInterface.getUrl(), vals);
            String fullUrl = getFullUrl(finalUrl, httpInterface.isFullUrl());
            return getFlowable(fullUrl, httpInterface.getRequestMethod(), headers, params);
        }

        /**
         * Both hooks run before subscribing, so the response already holds the request and this
         * client when its subscriber gets callbacks. The work is subscribed on the IO scheduler
         * and results are observed on the main thread; the method returns at once.
         */
        public <T, SubscriberModel> void postRequest(Flowable<SubscriberModel> flowable, final IBaseResponse<T, SubscriberModel> iBaseResponse) {
            iBaseResponse.requireRxJavaVersion2().attachRequest(flowable);
            iBaseResponse.setClient(NetClient.this);
            //请求
            flowable.subscribeOn(Schedulers.io())//请求运行于IO线程
                    .observeOn(AndroidSchedulers.mainThread())//结果返回运行于主线程
                    .subscribe(iBaseResponse.requireRxJavaVersion2().createSubscriber());//订阅，处理结果
        }

        /**
         * Forwards with a null header map, which getFlowable later replaces with an empty one.
         */
        public <T> void request(HttpInterface httpInterface, Map<String, String> params, BaseResponse<T> iBaseResponse, Object... vals) {
            request(httpInterface, null, params, iBaseResponse, vals);
        }

        public <T> void requestWithBody(HttpInterface httpInterface, Object body, BaseResponse<T> iBaseResponse) {
            requestWithBody(httpInterface, null, body, iBaseResponse);
        }

        public <T> void requestWithRequestBody(HttpInterface httpInterface, RequestBody requestBody, BaseResponse<T> iBaseResponse) {
            requestWithRequestBody(httpInterface, null, requestBody, iBaseResponse);
        }

        /**
         * Records the interface on the response before the request starts, then builds the
         * flowable from the formatted URL and posts it.
         */
        public <T> void request(HttpInterface httpInterface, Map<String, String> header, Map<String, String> params, BaseResponse<T> iBaseResponse, Object... vals) {
            iBaseResponse.setHttpInterface(httpInterface);
            postRequest(getFlowable(httpInterface, header, params, vals), iBaseResponse);
        }

        public <T> void requestWithBody(HttpInterface httpInterface, Map<String, String> header, Object body, BaseResponse<T> iBaseResponse) {
            iBaseResponse.setHttpInterface(httpInterface);
            postRequest(getFlowable(httpInterface, header, body), iBaseResponse);
        }

        public <T> void requestWithRequestBody(HttpInterface httpInterface, Map<String, String> header, RequestBody body, BaseResponse<T> iBaseResponse) {
            iBaseResponse.setHttpInterface(httpInterface);
            postRequest(getFlowable(httpInterface, header, body), iBaseResponse);
        }

        /**
         * Uses the interface URL as it stands, with no String.format. A call with three Map-typed
         * arguments resolves here: Java tries fixed arity before varargs, and a Map parameter is
         * more specific than the Object-body form.
         */
        public Flowable<Response<String>> getFlowable(HttpInterface httpInterface, Map<String, String> header, Map<String, String> params) {
            return getFlowable(getFullUrl(httpInterface), httpInterface.getRequestMethod(), header, params);
        }

        /**
         * Only POST is accepted for a custom body; the String-URL overload it calls performs that
         * check.
         */
        public Flowable<Response<String>> getFlowable(HttpInterface httpInterface, Map<String, String> header, Object body) {
            return getFlowable(getFullUrl(httpInterface), httpInterface.getRequestMethod(), header, body);
        }

        /**
         * A three-argument call picks this fixed-arity overload ahead of the varargs one, so the
         * URL is not formatted.
         */
        public <T> void request(HttpInterface httpInterface, Map<String, String> params, BaseResponse<T> iBaseResponse) {
            request(httpInterface, null, params, iBaseResponse);
        }

        public Flowable<Response<String>> getFlowable(HttpInterface httpInterface, Map<String, String> header, RequestBody body) {
            return getFlowable(getFullUrl(httpInterface), httpInterface.getRequestMethod(), header, body);
        }

        public <T> void request(HttpInterface httpInterface, Map<String, String> header, Map<String, String> params, BaseResponse<T> iBaseResponse) {
            iBaseResponse.setHttpInterface(httpInterface);
            postRequest(getFlowable(httpInterface, header, params), iBaseResponse);
        }

        /**
         * Null maps become empty immutable maps, so the proxy always receives non-null headers and
         * parameters. Only GET and POST are routed. Any other NetRequestEnum value throws
         * UnsupportedOperationException, and a null value throws NullPointerException from the
         * switch.
         */
        public Flowable<Response<String>> getFlowable(String url, NetRequestEnum requestEnum, Map<String, String> header, Map<String, String> params) {
            if (params == null) {
                params = Collections.emptyMap();
            }
            if (header == null) {
                header = Collections.emptyMap();
            }
            switch (requestEnum) {
                case GET:
                    return webApiVersion2.executeGet(url, header, params);
                case POST:
                    return webApiVersion2.executePost(url, header, params);
                default:
                    throw new UnsupportedOperationException("only support get/post request!");
            }
        }

        /**
         * The method check comes first, so a non-POST request throws IllegalArgumentException
         * before any header handling.
         */
        public Flowable<Response<String>> getFlowable(String url, NetRequestEnum requestEnum, Map<String, String> header, Object body) {
            if (requestEnum != NetRequestEnum.POST) {
                throw new IllegalArgumentException("custom body request only support post");
            }
            if (header == null) {
                header = Collections.emptyMap();
            }
            return webApiVersion2.executePost(url, header, body);
        }

        /**
         * A raw RequestBody goes out only through POST; any other method throws
         * IllegalArgumentException after the header default is applied.
         */
        public Flowable<Response<String>> getFlowable(String url, NetRequestEnum requestEnum, Map<String, String> header, RequestBody body) {
            if (header == null) {
                header = Collections.emptyMap();
            }
            switch (requestEnum) {
                case POST:
                    return webApiVersion2.executePost(url, header, body);
                default:
                    throw new IllegalArgumentException("upload request body only support post");
            }
        }
    }

    /**
     * RxJava 1 counterpart of RxJava2Api. Its request and download methods return the
     * Subscription, so callers can unsubscribe.
     */
    public class RxJava1Api {
        public Subscription download(final String url, final DownLoadResponse downLoadResponse) {
            return download(url, downLoadResponse, null);
        }

        public Observable<Response<String>> getObservable(HttpInterface httpInterface, Map<String, String> headers, Map<String, String> params, Object... vals) {
            String finalUrl = String.format(Locale.ROOT, httpInterface.getUrl(), vals);
            String fullUrl = getFullUrl(finalUrl, httpInterface.isFullUrl());
            return getObservable(fullUrl, httpInterface.getRequestMethod(), headers, params);
        }

        /**
         * Same order as the RxJava 2 version: attach the request and set the client, then
         * subscribe on the IO scheduler and observe on the main thread. Unsubscribing the returned
         * Subscription stops delivery.
         */
        public <T, SubscriberModel> Subscription postRequest(Observable<SubscriberModel> observable, final IBaseResponse<T, SubscriberModel> iBaseResponse) {
            iBaseResponse.requireRxJavaVersion1().attachRequest(observable);
            iBaseResponse.setClient(NetClient.this);
            //请求
            return observable.subscribeOn(rx.schedulers.Schedulers.io())//请求运行于IO线程
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())//结果返回运行于主线程
                    .subscribe(iBaseResponse.requireRxJavaVersion1().createSubscriber());//订阅，处理结果
        }

        public <T> Subscription request(HttpInterface httpInterface, Map<String, String> params, BaseResponse<T> iBaseResponse, Object... vals) {
            return request(httpInterface, null, params, iBaseResponse, vals);
        }

        public <T> Subscription requestWithBody(HttpInterface httpInterface, Object body, BaseResponse<T> iBaseResponse) {
            return requestWithBody(httpInterface, null, body, iBaseResponse);
        }

        public <T> Subscription requestWithRequestBody(HttpInterface httpInterface, RequestBody body, BaseResponse<T> iBaseResponse) {
            return requestWithRequestBody(httpInterface, null, body, iBaseResponse);
        }

        /**
         * A null downloadModel means offset 0, that is "bytes=0-" and a full download; otherwise
         * the download resumes from the model's completed size. Here downLoadResponse itself is
         * the subscriber, unlike the IFileDownloadResponse form, which supplies one through
         * getSubscriberVersion1.
         */
        public Subscription download(final String url, final DownLoadResponse downLoadResponse, FileDownloadModel downloadModel) {
            long completedSize = downloadModel == null ? 0L : downloadModel.getCompletedSize();

            //断点续传时请求的文件区间
            String downloadSize = String.format(Locale.ROOT, "bytes=%d-", completedSize);
            // Shares the static, lazily created proxy with every client and with both RxJava 1
            // download forms.
            if (fileApiVersion1 == null) {
                fileApiVersion1 = getFileApiVersion1();
            }
            return fileApiVersion1.download(downloadSize, url)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    // 读取下载写入文件
                    .map(new Func1<ResponseBody, File>() {
                        @Override
                        public File call(ResponseBody responseBody) {
                            return downLoadResponse.saveToFile(responseBody);
                        }
                    })
                    // 在主线程回调
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(downLoadResponse);
        }

        public <T> Subscription request(HttpInterface httpInterface, Map<String, String> header, Map<String, String> params, BaseResponse<T> iBaseResponse, Object... vals) {
            iBaseResponse.setHttpInterface(httpInterface);
            return postRequest(getObservable(httpInterface, header, params, vals), iBaseResponse);
        }

        public <T> Subscription requestWithBody(HttpInterface httpInterface, Map<String, String> header, Object body, BaseResponse<T> iBaseResponse) {
            iBaseResponse.setHttpInterface(httpInterface);
            return postRequest(getObservable(httpInterface, header, body), iBaseResponse);
        }

        public <T> Subscription requestWithRequestBody(HttpInterface httpInterface, Map<String, String> header, RequestBody body, BaseResponse<T> iBaseResponse) {
            iBaseResponse.setHttpInterface(httpInterface);
            return postRequest(getObservable(httpInterface, header, body), iBaseResponse);
        }

        /**
         * Calls with three arguments land here rather than on the varargs form, so the URL does
         * not pass through String.format.
         */
        public Observable<Response<String>> getObservable(HttpInterface httpInterface, Map<String, String> header, Map<String, String> params) {
            return getObservable(getFullUrl(httpInterface), httpInterface.getRequestMethod(), header, params);
        }

        public Observable<Response<String>> getObservable(HttpInterface httpInterface, Map<String, String> header, Object body) {
            return getObservable(getFullUrl(httpInterface), httpInterface.getRequestMethod(), header, body);
        }

        public <T> Subscription request(HttpInterface httpInterface, Map<String, String> params, BaseResponse<T> iBaseResponse) {
            return request(httpInterface, null, params, iBaseResponse);
        }

        public Observable<Response<String>> getObservable(HttpInterface httpInterface, Map<String, String> header, RequestBody body) {
            return getObservable(getFullUrl(httpInterface), httpInterface.getRequestMethod(), header, body);
        }

        public <T> Subscription request(HttpInterface httpInterface, Map<String, String> header, Map<String, String> params, BaseResponse<T> iBaseResponse) {
            iBaseResponse.setHttpInterface(httpInterface);
            return postRequest(getObservable(httpInterface, header, params), iBaseResponse);
        }

        /**
         * Mirrors the RxJava 2 version against webApiVersion1. Null maps become empty, only GET
         * and POST are routed, and other methods throw UnsupportedOperationException.
         */
        public Observable<Response<String>> getObservable(String url, NetRequestEnum requestEnum, Map<String, String> header, Map<String, String> params) {
            if (params == null) {
                params = Collections.emptyMap();
            }
            if (header == null) {
                header = Collections.emptyMap();
            }
            switch (requestEnum) {
                case GET:
                    return webApiVersion1.executeGet(url, header, params);
                case POST:
                    return webApiVersion1.executePost(url, header, params);
                default:
                    throw new UnsupportedOperationException("only support get/post request!");
            }
        }

        /**
         * The offset comes from downLoadResponse.getCompletedSize(). Saving happens in map before
         * observeOn, so the file is written off the main thread and the File is delivered on it.
         */
        public Subscription download(final String url, final IFileDownloadResponse downLoadResponse) {
            long completedSize = downLoadResponse.getCompletedSize();

            //断点续传时请求的文件区间
            String downloadSize = String.format(Locale.ROOT, "bytes=%d-", completedSize);
            if (fileApiVersion1 == null) {
                fileApiVersion1 = getFileApiVersion1();
            }
            return fileApiVersion1.download(downloadSize, url)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    // 读取下载写入文件
                    .map(new Func1<ResponseBody, File>() {
                        @Override
                        public File call(ResponseBody responseBody) {
                            return downLoadResponse.saveToFile(responseBody);
                        }
                    })
                    // 在主线程回调
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(downLoadResponse.getSubscriberVersion1());
        }

        /**
         * Unlike the RxJava 2 form, the null header is replaced before the method check; a
         * non-POST call still throws IllegalArgumentException.
         */
        public Observable<Response<String>> getObservable(String url, NetRequestEnum requestEnum, Map<String, String> header, Object body) {
            if (header == null) {
                header = Collections.emptyMap();
            }
            if (requestEnum != NetRequestEnum.POST) {
                throw new IllegalArgumentException("custom body request only support post");
            }
            return webApiVersion1.executePost(url, header, body);
        }

        public Observable<Response<String>> getObservable(String url, NetRequestEnum requestEnum, Map<String, String> header, RequestBody body) {
            if (header == null) {
                header = Collections.emptyMap();
            }
            switch (requestEnum) {
                case POST:
                    return webApiVersion1.executePost(url, header, body);
                default:
                    throw new IllegalArgumentException("upload request body only support post");
            }
        }
    }

    /**
     * Builds a download-only client that no Builder affects. It has fixed 20000 ms timeouts,
     * HEADERS-level logging, DownloadInterceptor as a network interceptor and no cookie jar. Only
     * the scalars converter is registered, and RxJavaCallAdapterFactory lets the proxy return
     * RxJava 1 Observables.
     */
    private static FileApiVersion1 getFileApiVersion1() {
        // 日志拦截器
        LoggingInterceptor interceptor = new LoggingInterceptor();
        interceptor.setLevel(LoggingInterceptor.Level.HEADERS);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(DEFAULT, TimeUnit.MILLISECONDS)
                .connectTimeout(DEFAULT, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT, TimeUnit.MILLISECONDS)
                .addInterceptor(interceptor)
                .addNetworkInterceptor(new DownloadInterceptor())
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(DOWNLOAD_BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return retrofit.create(FileApiVersion1.class);
    }

    /**
     * Same setup as getFileApiVersion1, except that RxJava2CallAdapterFactory makes the proxy
     * return RxJava 2 types.
     */
    private static FileApiVersion2 getFileApiVersion2() {
        LoggingInterceptor interceptor = new LoggingInterceptor();
        interceptor.setLevel(LoggingInterceptor.Level.HEADERS);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(DEFAULT, TimeUnit.MILLISECONDS)
                .connectTimeout(DEFAULT, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT, TimeUnit.MILLISECONDS)
                .addInterceptor(interceptor)
                .addNetworkInterceptor(new DownloadInterceptor())
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(DOWNLOAD_BASE_URL)
                .client(okHttpClient).addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
        return retrofit.create(FileApiVersion2.class);
    }

    private NetClient() {

    }

    /**
     * Returns the client stored under the tag "default", creating it if absent.
     */
    @Deprecated
    public static NetClient getInstance() {
        return getInstance("default");
    }

    /**
     * Creates a client on the first lookup of a tag and returns that same object afterwards. A
     * null tag is a valid HashMap key and gets its own client.
     */
    public static NetClient getInstance(String tag) {
        if (instanceMap.get(tag) == null) {
            instanceMap.put(tag, new NetClient());
        }
        return instanceMap.get(tag);
    }

    /**
     * This and the static shortcuts below act through the RxJava 1 api of the "default" client, so
     * that client must be initialized.
     */
    public static <T, SubscriberModel> Subscription postRequest(Observable<SubscriberModel> observable, final IBaseResponse<T, SubscriberModel> response) {
        return NetClient.getInstance().rxJava1Api.postRequest(observable, response);
    }

    /**
     * Removes only the map entry. Requests already subscribed keep running, and the deprecated
     * static api fields keep referring to the removed client.
     */
    public static void release(String tag) {
        instanceMap.remove(tag);
    }

    public static void releaseAll() {
        instanceMap.clear();
    }

    public static <T> Subscription request(HttpInterface httpInterface, Map<String, String> params, BaseResponse<T> baseResponse, Object... vals) {
        return NetClient.getInstance().rxJava1Api.request(httpInterface, params, baseResponse, vals);
    }

    public static <T> Subscription request(HttpInterface httpInterface, Map<String, String> params, BaseResponse<T> baseResponse) {
        return NetClient.getInstance().rxJava1Api.request(httpInterface, params, baseResponse);
    }

    /**
     * 断点续传下载
     */
    public static Subscription download(final String fileUrl, final DownLoadResponse downLoadResponse) {
        return NetClient.getInstance().rxJava1Api.download(fileUrl, downLoadResponse);
    }

    /**
     * 断点续传下载
     *
     * @param fileDownloadModel 当为null时，则从头下载
     */
    public static Subscription download(final String fileUrl, final DownLoadResponse downLoadResponse, FileDownloadModel fileDownloadModel) {
        return NetClient.getInstance().rxJava1Api.download(fileUrl, downLoadResponse, fileDownloadModel);
    }

    /**
     * In this IFileDownloadResponse form, the resume offset comes from the response object itself.
     */
    public static Subscription download(final String fileUrl, final IFileDownloadResponse downloader) {
        return NetClient.getInstance().rxJava1Api.download(fileUrl, downloader);
    }

    /**
     * Copies the Builder settings, resolves defaults, then builds one OkHttpClient and one
     * Retrofit whose proxies replace webApiVersion1 and webApiVersion2. For example, setting only
     * connectTimeout(15000) leaves read and write at -1, so all three timeouts become 15000.
     */
    public void init(Builder builder) {
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        writeTimeout = builder.writeTimeout;
        if (readTimeout < 0) {
            readTimeout = connectTimeout;
        }
        if (writeTimeout < 0) {
            writeTimeout = connectTimeout;
        }

        baseUrl = builder.hostUrl;
        volatileCallback = builder.volatileCallback;
        // Without a jar from the Builder, a PersistentCookieJar is built on a SetCookieCache and a
        // SharedPrefsCookiePersistor, using the application context from Utils.getApp().
        if (builder.cookieJar == null) {
            cookieJar = new PersistentCookieJar(new SetCookieCache(),
                    new SharedPrefsCookiePersistor(Utils.getApp().getApplicationContext()));
        } else {
            cookieJar = builder.cookieJar;
        }

        if (TextUtils.isEmpty(builder.userAgent)) {
            userAgent = UA;
        } else {
            userAgent = builder.userAgent;
        }

        // This is the Builder's own OkHttpClient.Builder, so interceptors added through
        // Builder.interceptor and networkInterceptor are kept. Calling init again with the same
        // Builder appends the header and logging interceptors a second time.
        final OkHttpClient.Builder httpBuilder = builder.getOKHttpBuilder();
        httpBuilder
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                .cookieJar(cookieJar)
                .eventListener(builder.eventListener);
        //日志
        LoggingInterceptor logging = new LoggingInterceptor();
        logging.setLevel(builder.logLevel);
        // Added in this order, so OkHttp runs the header interceptor before logging, and the log
        // shows the request as the header interceptor left it.
        httpBuilder.addNetworkInterceptor(new BasicHeaderInterceptor(userAgent));
        httpBuilder.addNetworkInterceptor(logging);
        OkHttpClient client = httpBuilder.build();

        // Retrofit tries converters in registration order, so the scalars converter handles String
        // and primitive types before Gson is asked about others. Both call adapters are
        // registered, so one client serves the Observable and the Flowable proxies. baseUrl must
        // parse as a URL, or Retrofit throws here.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        webApiVersion1 = retrofit.create(WebApiVersion1.class);
        webApiVersion2 = retrofit.create(WebApiVersion2.class);
    }

    /**
     * Reads from the current jar. Before init, and with no setCookieJar call, cookieJar is null
     * and this throws NullPointerException.
     */
    public List<Cookie> getCookies(HttpUrl httpUrl) {
        return cookieJar.loadForRequest(httpUrl);
    }

    /**
     * Changes only the jar seen by getCookies and clear; the OkHttpClient built in init keeps the
     * jar it was given at that time.
     */
    public void setCookieJar(ClearableCookieJar cookieJar) {
        this.cookieJar = cookieJar;
    }

    public void clear() {
        cookieJar.clear();
    }

    @SuppressWarnings("unused")
    public String getFullUrl(String path) {
        return getFullUrl(path, false);
    }

    /**
     * With fullUrl true the path is returned unchanged. Otherwise this is plain concatenation with
     * no slash handling: base "host/" with path "user" gives "host/user", while base "host" gives
     * "hostuser".
     */
    private String getFullUrl(String path, boolean fullUrl) {
        return fullUrl ? path : String.format("%s%s", getBaseUrl(), path);
    }

    public String getFullUrl(HttpInterface httpInterface) {
        return getFullUrl(httpInterface.getUrl(), httpInterface.isFullUrl());
    }

    /**
     * The volatile callback is asked on every call, so the host can change at runtime without
     * rebuilding the client. A callback returning "hostB/" wins over a baseUrl of "hostA/", while
     * a null or empty return falls back to baseUrl. getHostUrl is invoked twice per lookup, once
     * for the check and once for the value.
     */
    public String getBaseUrl() {
        if (volatileCallback != null && !TextUtils.isEmpty(volatileCallback.getHostUrl())) {
            String url = volatileCallback.getHostUrl();
            return TextUtils.isEmpty(url) ? baseUrl : url;
        }
        return baseUrl;
    }

    /**
     * Collects client settings for init; each setter returns this for chaining, and the values are
     * read only when init(Builder) runs.
     */
    public static class Builder {
        private String hostUrl;
        private ClearableCookieJar cookieJar;
        private long connectTimeout = DEFAULT;
        /**
         * -1 means unset: init then uses connectTimeout for the read and write timeouts.
         */
        private long readTimeout = -1;
        private long writeTimeout = -1;
        private VolatileHttpCallBack volatileCallback;
        /**
         * Web requests log at BODY by default; the download clients use HEADERS regardless of this
         * setting.
         */
        private LoggingInterceptor.Level logLevel = LoggingInterceptor.Level.BODY;
        private String userAgent;
        /**
         * A fresh HttpEventListener per Builder unless replaced; init passes it to the OkHttp
         * builder's eventListener.
         */
        private EventListener eventListener = new HttpEventListener();
        /**
         * Created once per Builder and exposed by getOKHttpBuilder for direct configuration. init
         * later sets timeouts, cookie jar and event listener on it, overriding any of those set
         * here.
         */
        private final OkHttpClient.Builder httpBuilder;

        public Builder() {
            httpBuilder = new OkHttpClient.Builder();
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder hostUrl(String hostUrl) {
            this.hostUrl = hostUrl;
            return this;
        }

        /**
         * Sets only the connect timeout; read and write follow it in init only while they are
         * still unset.
         */
        @Deprecated
        public Builder timeOut(long timeout) {
            return connectTimeout(timeout);
        }

        public Builder connectTimeout(long timeout) {
            this.connectTimeout = timeout;
            return this;
        }

        public Builder readTimeout(long timeout) {
            this.readTimeout = timeout;
            return this;
        }

        public Builder writeTimeout(long timeout) {
            this.writeTimeout = timeout;
            return this;
        }

        public Builder cookieJar(ClearableCookieJar cookieJar) {
            this.cookieJar = cookieJar;
            return this;
        }

        public Builder volatileHttpCallBack(VolatileHttpCallBack callBack) {
            this.volatileCallback = callBack;
            return this;
        }

        public OkHttpClient.Builder getOKHttpBuilder() {
            return httpBuilder;
        }

        public Builder logLevel(LoggingInterceptor.Level level) {
            this.logLevel = level;
            return this;
        }

        public Builder customUA(String ua) {
            this.userAgent = ua;
            return this;
        }

        /**
         * Adds straight to the OkHttp builder, so application interceptors run in the order they
         * were added.
         */
        public Builder interceptor(Interceptor interceptor) {
            httpBuilder.addInterceptor(interceptor);
            return this;
        }

        /**
         * Network interceptors added here come before the header and logging interceptors that
         * init appends.
         */
        public Builder networkInterceptor(Interceptor interceptor) {
            httpBuilder.addNetworkInterceptor(interceptor);
            return this;
        }

        public Builder eventListener(HttpEventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        /**
         * Queried on every getBaseUrl call to supply a host that can change at runtime; a null or
         * empty return keeps the configured hostUrl.
         */
        public interface VolatileHttpCallBack {
            String getHostUrl();
        }
    }

    /**
     * Stored per client; responses receive this client through setClient in postRequest.
     */
    public void setInterceptor(IResponseInterceptor iResponseInterceptor) {
        mInterceptor = iResponseInterceptor;
    }

    public IResponseInterceptor getInterceptor() {
        return mInterceptor;
    }
}
