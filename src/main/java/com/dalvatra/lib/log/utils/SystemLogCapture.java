/*
 * Builds a logcat dump command from bit flags naming log buffers, runs it on a new thread, copies
 * its output into a destination file and then notifies a listener. captureLogcat sets the command,
 * destination and listener in instance fields before starting the thread, so a second call on the
 * same object replaces them. The crash buffer is only requested when the device check allows it.
 */
package com.dalvatra.lib.log.utils;

import android.os.Build;

import com.blankj.utilcode.util.FileIOUtils;
import com.dalvatra.lib.log.ILogger;

import java.io.IOException;

public final class SystemLogCapture implements Runnable{

  private static final String TAG = "CaptureSystemLog";

  public static final int RADIO = 1;
  public static final int EVENTS = 1 << 1;
  public static final int MAIN = 1 << 2;
  public static final int SYSTEM = 1 << 3;
  public static final int CRASH = 1 << 4;

  public static final int DEFAULT = MAIN | SYSTEM | CRASH;
  public static final int ALL = RADIO | EVENTS | MAIN | SYSTEM | CRASH;

  private static final String COMMAND_LINE = "logcat -b %s -d";

  private String command = "";

  private String fileDst;

  private CompletionListener listener;

  /**
   * Crash capture counts as supported from API level N upward, except for the manufacturer matched
   * in the switch.
   */
  private boolean checkCaptureCrashSupport() {
    String manufacturer = Build.MANUFACTURER;
    boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    if (manufacturer != null && manufacturer.length() > 0) {
      manufacturer = manufacturer.toLowerCase();

      ILogger.getLogger(TAG).debug("manufacturer: " + manufacturer);

      switch (manufacturer) {
        case "vivo":
          supported = false;
      }
    }

    return supported;
  }

  /**
   * set buffer param
   * @param data  bit flags
   * @param code  logcat's param code
   * @param buffer  logcat's buffer
   * @param appendComma whether a buffer was already set, so " -b " goes before this one
   * @param commandLine  command line
   * @return      whether a buffer has been set, so the next one needs " -b " before it
   */
  private boolean setBuffer(int data, int code, String buffer, boolean appendComma,
      StringBuilder commandLine) {
    // With DEFAULT (4|8|16 = 28) and RADIO (1), 28 & 1 is 0, so nothing is appended and the
    // incoming flag is returned unchanged.
    if ((data & code) == code) {
      if (appendComma) {
        commandLine.append(" -b ");
      }
      commandLine.append(buffer);

      return true;
    }

    return appendComma;
  }


  public void captureLogcat(final int type, String fileDst, CompletionListener listener) {
    StringBuilder sb = new StringBuilder();
    boolean appendComma = false;
    // For DEFAULT on a supported device, sb ends as "main -b system -b crash", giving "logcat -b
    // main -b system -b crash -d". With no known bits set, sb stays empty.
    appendComma = setBuffer(type, RADIO, "radio", appendComma, sb);
    appendComma = setBuffer(type, EVENTS, "events", appendComma, sb);
    appendComma = setBuffer(type, MAIN, "main", appendComma, sb);
    appendComma = setBuffer(type, SYSTEM, "system", appendComma, sb);
    if (checkCaptureCrashSupport()) {
      appendComma = setBuffer(type, CRASH, "crash", appendComma, sb);
    }
    command = String.format(COMMAND_LINE, sb.toString());

    this.fileDst = fileDst;
    this.listener = listener;

    Thread captureThread = new Thread(this);
    captureThread.start();
  }

  @Override
  public void run() {
    ILogger.getLogger(TAG).debug("capture system log: " + command);

    Process process = null;
    try {
      process = Runtime.getRuntime().exec(command);
      // The -d option makes logcat dump and exit, so the input stream ends and the copy finishes.
      FileIOUtils.writeFileFromIS(fileDst, process.getInputStream());

    } catch (IOException e) {
      ILogger.getLogger(TAG).warn("capture system log error!", e);
    } finally {
      if (process != null) {
        process.destroy();
      }
    }

    ILogger.getLogger(TAG).debug("capture system complete");
    // The listener is notified even after an IOException, so completion does not mean the file was
    // written.
    listener.onComplete();
  }

  public interface CompletionListener {

    void onComplete();
  }
}
