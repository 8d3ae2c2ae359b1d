/*
 * Mirrors selected logcat output into the app's own logging. addFilters gathers tags and levels,
 * and startCapture records a pid and starts a thread on this singleton. On that thread, run turns
 * the filters into one logcat command, and recordLog reads its output line by line, forwarding
 * lines that contain the pid to the CaptureLog logger at debug level. stopCapture ends a running
 * capture by interrupting the thread and destroying the logcat process.
 */
package com.dalvatra.lib.log;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 日志捕获功能
 */
public class LoggerCapture implements Runnable {

  private Thread thread;

  private static volatile LoggerCapture instance;

  private List<Pair<String, String>> filters;
  /**
   * Written before the thread starts, so run sees it.
   */
  private long pid;
  /**
   * Written on the capture thread and read by stopCapture on the caller's thread.
   */
  private volatile Process process;

  private static final String KEY_TAG = "CaptureLog";

  /**
   * Silences every tag with *:S except the filter clauses; recordLog keeps the lines that hold the
   * pid, as grep on it would.
   */
  private static final String LOG_FORMATTER = "logcat %s *:S -v thread";

  private LoggerCapture() {
    filters = new ArrayList<>();
  }

  /**
   * Lazy singleton using double-checked locking on the volatile instance.
   */
  public static LoggerCapture getInstance() {
    if (instance == null) {
      synchronized (LoggerCapture.class) {
        if (instance == null) {
          instance = new LoggerCapture();
        }
      }
    }
    return instance;
  }

  @Override
  public void run() {
    // With no filters the command would be only *:S and print nothing, so the thread ends at once.
    if (filters.isEmpty()) {
      return;
    }
    // E.g. filters (Net, W) and (Db, D) build "Net:W Db:D", giving the command "logcat Net:W Db:D
    // *:S -v thread".
    StringBuilder clauses = new StringBuilder();
    int i = 0;
    for (Pair<String, String> filter : filters) {
      if (i > 0) {
        clauses.append(" ");
      }
      clauses.append(filter.first).append(":").append(filter.second);
      i++;
    }
    String cmd = String
        .format(Locale.ROOT, LOG_FORMATTER, clauses.toString());
    recordLog(cmd, String.valueOf(pid));
  }

  public void startCapture(long pid) {
    this.pid = pid;
    // stopCapture does not wait, so the old thread may still be shutting down while the new one
    // starts.
    stopCapture();
    thread = new Thread(this);
    thread.start();
  }

  public void stopCapture() {
    // Interrupt does not break a blocking readLine; ending the logcat process does.
    if (thread != null && thread.isAlive()) {
      thread.interrupt();
      Process running = process;
      if (running != null) {
        running.destroy();
      }
    }
  }

  public LoggerCapture addFilters(String tag, int level) {
    // CaptureLog is refused because it is the logger name that captured lines are written to.
    if (KEY_TAG.equals(tag)) {
      ILogger.getLogger(KEY_TAG).error(String.format("%s tag is key tag,don't use!", tag));
      return this;
    }
    String keyLevel = getByLogLevel(level);
    Pair<String, String> pair = new Pair<>(tag, keyLevel);
    // Duplicates are kept, and each becomes its own clause.
    filters.add(pair);
    return this;
  }

  public LoggerCapture clearFilters() {
    filters.clear();
    return this;
  }

  /**
   * Log.WARN gives "W"; Log.ASSERT or any unknown value falls back to "D".
   */
  private static String getByLogLevel(int level) {
    switch (level) {
      case Log.VERBOSE:
        return "V";
      case Log.DEBUG:
        return "D";
      case Log.INFO:
        return "I";
      case Log.WARN:
        return "W";
      case Log.ERROR:
        return "E";
      default:
        return "D";
    }
  }

  private void recordLog(String cmd, String pid) {

    Process process = null;
    BufferedReader reader = null;
    try {
      // Runtime.exec runs no shell; the pid filter is applied to each line below.
      process = Runtime.getRuntime().exec(cmd);
      this.process = process;
      reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
      String text;
      while ((text = reader.readLine()) != null) {
        // A substring test on the decimal pid, so pid 123 also passes lines that hold 1234.
        if (text.contains(pid)) {
          ILogger.getLogger(KEY_TAG).debug(text);
        }
      }
    } catch (IOException e) {
      ILogger.getLogger(KEY_TAG).warn("capture log error!", e);
    } finally {
      // Destroying the child here keeps logcat from running on after the loop ends or fails.
      if (null != process) {
        process.destroy();
      }
      if (null != reader) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }


}
