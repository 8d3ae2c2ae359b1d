/*
 * Wraps one HTTP request and routes its outcome to subclass callbacks. A constructor attaches
 * either an RxJava 1 Observable or an RxJava 2 Flowable through the lazily created RxVersion1 or
 * RxVersion2 helper. That helper's subscriber records responseCode, passes each item to onOrigin
 * and then onReceiveData, sends errors through debugThrowable to onFailed, and calls onNone when
 * the stream completes with nothing. Separately, dealWithJsonBody hands a raw body to the client's
 * interceptor and ends in onSuccess with a Gson-parsed Model or in onFailed. The client must be
 * set before dealWithJsonBody or debugThrowable runs, because both dereference it.
 */
package com.dalvatra.lib.net.response;

import com.blankj.utilcode.util.GsonUtils;
import com.dalvatra.lib.util.ToastUtil;
import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.net.NetClient;
import com.dalvatra.lib.net.R;
import com.dalvatra.lib.net.callback.IResponseInterceptor;
import com.dalvatra.lib.net.model.ErrorModel;
import com.dalvatra.lib.net.model.HttpInterface;
import com.dalvatra.lib.util.ClassUtil;

import io.reactivex.Flowable;

import java.lang.reflect.Type;
import java.util.Locale;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import retrofit2.HttpException;

import rx.Observable;

public abstract class IBaseResponse<Model, SubscriberModel> {

  /**
   * Values of responseCode: NONE is set at construction, SUCCESS by any onNext and FAILED by
   * onError. Nothing resets it to NONE afterwards.
   */
  public static final int SUCCESS = 1;
  public static final int FAILED = 2;
  public static final int NONE = 3;

  /**
   * Target type for parse, taken from the subclass's generic arguments; if it is null, parse
   * returns null.
   */
  private Type type;
  /**
   * Static, so every instance shares it, and it is overwritten with the simple class name of
   * whichever subclass was constructed last.
   */
  public static String TAG;
  public RxVersion1 rxVersion1;
  public RxVersion2 rxVersion2;
  public int responseCode;
  public boolean showToast;

  public HttpInterface httpInterface;
  public NetClient client;

  /**
   * RxJava 1 helper that holds the attached Observable and builds a subscriber feeding the outer
   * callbacks.
   */
  public class RxVersion1 {

    public Observable<SubscriberModel> request;

    public RxVersion1() {
    }

    public void attachRequest(Observable<SubscriberModel> request) {
      this.request = request;
    }

    public rx.Subscriber<SubscriberModel> createSubscriber() {
      return new rx.Subscriber<SubscriberModel>() {

        private void done() {
          ILogger.getLogger(ILogger.HTTP_MODULE).info("subscription done,unsubscribe");
          if (!isUnsubscribed()) {
            unsubscribe();
          }
        }

        @Override
        public void onCompleted() {
          // NONE here means neither onNext nor onError ran, so the stream completed empty.
          if (responseCode == NONE) {
            ILogger.getLogger(ILogger.HTTP_MODULE).debug("not success and failed callback!");
            onNone();
          }
          done();
        }

        @Override
        public void onError(Throwable e) {
          responseCode = FAILED;
          debugThrowable(e);
          onFailed(null, e);
          done();
        }

        @Override
        public void onNext(SubscriberModel subscriberModel) {
          // Set before the callbacks so that onCompleted sees SUCCESS and skips onNone.
          responseCode = SUCCESS;
          onOrigin(subscriberModel);
          onReceiveData(subscriberModel);
        }
      };
    }
  }

  public class RxVersion2 {

    public Subscription subscription;
    public Flowable<SubscriberModel> request;

    public RxVersion2() {
    }

    public void attachRequest(Flowable<SubscriberModel> request) {
      this.request = request;
    }

    public Subscriber<SubscriberModel> createSubscriber() {
      return new Subscriber<SubscriberModel>() {

        private void done() {
          ILogger.getLogger(ILogger.HTTP_MODULE).info("subscription done,cancel");
          // Relies on onSubscribe having stored the subscription; the field is then cleared, so
          // getSubscription returns null once the stream ends.
          subscription.cancel();
          subscription = null;
        }

        @Override
        public void onSubscribe(Subscription s) {
          subscription = s;
          // Requests exactly one item, matching a single HTTP response; any further emissions
          // would not be delivered.
          s.request(1);
        }

        @Override
        public void onNext(SubscriberModel subscriberModel) {
          responseCode = SUCCESS;
          onOrigin(subscriberModel);
          onReceiveData(subscriberModel);
        }

        @Override
        public void onError(Throwable e) {
          responseCode = FAILED;
          debugThrowable(e);
          onFailed(null, e);
          done();
        }

        @Override
        public void onComplete() {
          if (responseCode == NONE) {
            ILogger.getLogger(ILogger.HTTP_MODULE).debug("not success and failed callback!");
            onNone();
          }
          done();
        }
      };
    }

    public Subscription getSubscription() {
      return subscription;
    }

  }

  private void commonInit(boolean showToast) {

    // Takes the first resolved type argument of the concrete subclass against IBaseResponse, which
    // parse uses as the Gson target.
    type = ClassUtil.INSTANCE.findActualArgumentsType(getClass(), IBaseResponse.class)[0];
    TAG = getClass().getSimpleName();
    responseCode = NONE;
    this.showToast = showToast;
  }

  public IBaseResponse(Observable<SubscriberModel> request, boolean showToast) {

    commonInit(showToast);

    requireRxJavaVersion1().attachRequest(request);
  }

  public IBaseResponse(Flowable<SubscriberModel> request, boolean showToast) {

    commonInit(showToast);

    requireRxJavaVersion2().attachRequest(request);
  }

  /**
   * Defaults to showing error toasts. No request is attached, so rxVersion1 and rxVersion2 stay
   * null until required.
   */
  public IBaseResponse() {
    this(true);
  }

  public IBaseResponse(boolean showToast) {

    commonInit(showToast);
  }

  /**
   * A String target returns the body unchanged and any other type goes through Gson. A null type
   * yields null, which dealWithJsonBody reports as a parse failure.
   */
  public Model parse(String jsonBody) {

    if (type == null) {
      return null;
    } else if (type == String.class) {
      return (Model) jsonBody;
    } else {
      return GsonUtils.fromJson(jsonBody, type);
    }
  }

  public void onOrigin(SubscriberModel body) {
  }

  public void onNone() {
  }

  public abstract void onReceiveData(SubscriberModel data);

  public abstract void onSuccess(Model data);

  public abstract void onFailed(ErrorModel error, Throwable throwable);

  public void dealWithJsonBody(String jsonBody) {

    IResponseInterceptor interceptor = client.getInterceptor();
    if (interceptor != null) {
      // A true result ends handling with neither onSuccess nor onFailed called.
      if (interceptor.intercept(jsonBody)) {
        ILogger.getLogger(ILogger.HTTP_MODULE).warn("intercept all response");
        return;
      }
      ErrorModel errorModel = interceptor.parseError(jsonBody);
      if (errorModel != null) {
        // When both helpers hold a request, the RxJava 2 one wins. The interceptor receives the
        // request and this response, and only a non-null return leads to onFailed. With no request
        // attached, the error is reported directly.
        if (rxVersion2 != null && rxVersion2.request != null) {
          if (interceptor.intercept(rxVersion2.request, this, errorModel) != null) {
            onFailed(errorModel, new Throwable(errorModel.getErrorMsg()));
          }
        } else if (rxVersion1 != null && rxVersion1.request != null) {
          if (interceptor.intercept(rxVersion1.request, this, errorModel) != null) {
            onFailed(errorModel, new Throwable(errorModel.getErrorMsg()));
          }
        } else {
          onFailed(errorModel, new Throwable(errorModel.getErrorMsg()));
        }
      } else {
        // With no error model the body is treated as success; a null parse result, for example
        // when type is null, becomes a failure with a generic exception.
        Model model = parse(jsonBody);
        if (model != null) {
          onSuccess(model);
        } else {
          onFailed(null, new Exception("parse model null"));
        }
      }
    } else {
      ILogger.getLogger(ILogger.HTTP_MODULE)
          .warn("missing ResponseInterceptor,cannot parse message");
    }
  }

  /**
   * Public entry points that forward to the abstract callbacks, so code outside the subclass can
   * trigger them.
   */
  public void onFailedDelegate(ErrorModel errorModel, Throwable throwable) {

    onFailed(errorModel, throwable);
  }

  public void onSuccessDelegate(Model model) {

    onSuccess(model);
  }

  /**
   * Chooses the toast by status range: 404 shows the 4xx message, 503 the 5xx message, and
   * anything else such as 302 the common message with the exception text.
   */
  private void parseHttpException(HttpException httpException) {

    int code = httpException.code();
    if (code >= 400 && code < 500) {
      ToastUtil.showShort(
          String.format(Locale.getDefault(), Utils.getApp().getString(R.string.code_4xx_error),
              code));
    } else if (code >= 500 && code < 600) {
      ToastUtil.showShort(
          String.format(Locale.getDefault(), Utils.getApp().getString(R.string.code_5xx_error),
              code));
    } else {
      ToastUtil
          .showShort(String.format(Utils.getApp().getString(R.string.common_error),
              httpException.getMessage()));
    }
  }

  public void debugThrowable(Throwable throwable) {

    // Both branches read client, so it must be set even when no interface is known.
    String url;
    if (httpInterface != null) {
      url = client.getFullUrl(httpInterface);
    } else {
      url = client.getBaseUrl();
    }

    final String message = "http failed: " + url;

    if (throwable == null) {
      ILogger.getLogger(ILogger.HTTP_MODULE).warn(message);
    } else {
      ILogger.getLogger(ILogger.HTTP_MODULE).warn(message, throwable);
    }

    // The failure is always logged; only the toast step depends on showToast.
    if (!showToast) {
      return;
    }

    if (throwable == null) {
      ToastUtil.showShort(R.string.no_error);
    } else {
      // Matches on the class name in this order. A SocketTimeoutException hits the timeout branch
      // and an UnknownHostException the connect branch. Retrofit's HttpException matches none of
      // the names and reaches the instanceof check.
      String className = throwable.getClass().getName();
      if (className.contains("TimeoutException")) {
        ToastUtil.showShort(R.string.timeout_error);
      } else if (className.contains("NetworkError") || className.contains("ConnectException") || className
          .contains("UnknownHostException")) {
        ToastUtil.showShort(R.string.connect_error);
      } else if (className.contains("HttpResponseException")) {
        ToastUtil.showShort(R.string.server_error);
      } else if (throwable instanceof HttpException) {
        parseHttpException((HttpException) throwable);
      } else {
        ToastUtil
            .showShort("url->" + url + "\n" + String
                .format(Utils.getApp().getString(R.string.common_error),
                    throwable.getMessage()));
      }
    }
  }

  /**
   * Creates the helper on first use and returns the same instance afterwards, so the constructors
   * and later callers share it.
   */
  public RxVersion1 requireRxJavaVersion1() {

    if (rxVersion1 == null) {
      rxVersion1 = new RxVersion1();
    }
    return rxVersion1;
  }

  public RxVersion2 requireRxJavaVersion2() {

    if (rxVersion2 == null) {
      rxVersion2 = new RxVersion2();
    }
    return rxVersion2;
  }

  public boolean isShowToast() {
    return showToast;
  }

  public NetClient getClient() {

    return client;
  }

  public HttpInterface getHttpInterface() {

    return httpInterface;
  }

  public void setHttpInterface(HttpInterface httpInterface) {

    this.httpInterface = httpInterface;
  }

  public void setClient(NetClient client) {

    this.client = client;
  }
}
