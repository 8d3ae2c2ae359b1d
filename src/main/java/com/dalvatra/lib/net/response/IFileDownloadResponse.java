package com.dalvatra.lib.net.response;

import java.io.File;

import okhttp3.ResponseBody;

import rx.Subscriber;

/**
 * File download callbacks for both Rx versions, plus saving the body and reporting progress.
 */
public interface IFileDownloadResponse {

  /**
   * 获取{@link rx.Subscriber}
   *
   * @return {@link rx.Subscriber}
   */
  Subscriber<File> getSubscriberVersion1();

  /**
   * 获取{@link org.reactivestreams.Subscriber}
   *
   * @return {@link org.reactivestreams.Subscriber}
   */
  org.reactivestreams.Subscriber<File> getSubscriberVersion2();

  /**
   * Writes the downloaded body to disk and returns the resulting file.
   */
  File saveToFile(ResponseBody body);

  /**
   * 获得已经下载好的文件大小
   *
   * @return 已经下载好的文件大小
   */
  long getCompletedSize();
}
