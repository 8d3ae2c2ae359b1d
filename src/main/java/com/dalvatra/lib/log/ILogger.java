/*
 * Static entry point to the logging setup. init runs Log4jConfigure once with a builder and marks
 * the class configured. After that, the enable, disable and custom-appender methods delegate to
 * the shared Log4jConfigure.logConfigurator, and each of them only warns and returns when called
 * before init. getLogger maps module numbers to fixed names and returns log4j loggers once
 * configured, or a new NativeLogger before that.
 */
package com.dalvatra.lib.log;

import com.dalvatra.lib.log.appenders.RollingFileAppender;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

public class ILogger {

  /**
   * Only ever set to true, by init; it gates the appender methods and chooses what getLogger
   * returns.
   */
  private static boolean isConfigured;

  // 聊天
  public static final int IM_MODULE = 1;

  // http 模块
  public static final int HTTP_MODULE = 2;

  // util 模块
  public static final int UTIL_MODULE = 3;

  // framework 模块
  public static final int FRAME_WORK_MODULE = 4;

  // 抓图模块
  public static final int FETCH_PIC = 5;

  /**
   * Logger names that getLogger(int) maps the module constants to.
   */
  private static final String IM = "IM";
  private static final String HTTP = "HTTP";
  private static final String UTIL = "UTIL";
  private static final String FRAME_WORK = "FRAME_WORK";
  private static final String FETCH_PIC_MODULE = "FETCH_IMG";


  /**
   * 初始化log，模应该在application变得时候初始化
   *
   * @param builder 初始化参数
   */
  public static void init(Log4jConfigure.Builder builder) {
    // Later calls are ignored even with a different builder, so calling init again cannot change
    // the settings.
    if (!isConfigured) {
      Log4jConfigure.configure(builder);
      isConfigured = true;
    }
  }

  public static boolean isConfigured() {
    return isConfigured;
  }

  /**
   * 配置自定义的appender,请在init方法之后调用配置
   *
   * @param name     appender的名称
   * @param appender 一个自定义的appender
   */
  public static void customAppender(String name, Appender appender) {
    // logConfigurator is assigned only inside Log4jConfigure.configure, so before init this
    // returns with a warning, and that warning itself goes through a NativeLogger.
    if (!isConfigured()) {
      ILogger
          .getLogger("internal").warn("logger not initialized, can't add custom appender");
      return;
    }
    Log4jConfigure.logConfigurator.configureAppender(name, appender);
  }

  /**
   * 开启写入日志文件
   */
  public static void enableLogFile() {
    if (!isConfigured()) {
      ILogger
          .getLogger("internal").warn("logger not initialized,can't add log file");
      return;
    }
    Log4jConfigure.logConfigurator.configureFileAppender();
  }

  /**
   * 开启打印logcat
   */
  public static void enableLogcat() {
    if (!isConfigured()) {
      ILogger
          .getLogger("internal").warn("logger not initialized,can't add log cat");
      return;
    }
    Log4jConfigure.logConfigurator.configureLogCatAppender();
  }

  /**
   * 关闭写入日志文件
   */
  public static void disableLogFile() {
    if (!isConfigured()) {
      ILogger
          .getLogger("internal").warn("logger not initialized,can't remove log file");
      return;
    }
    Log4jConfigure.logConfigurator.removeFileAppender();
  }

  /**
   * 关闭打印logcat
   */
  public static void disableLogcat() {
    if (!isConfigured()) {
      ILogger
          .getLogger("internal").warn("logger not initialized,can't remove log cat");
      return;
    }
    Log4jConfigure.logConfigurator.removeLogCatAppender();
  }

  /**
   * 移除指定的appender。
   * 慎用!
   *
   * @param name appender name
   */
  public static void removeAppender(String name) {
    if (!isConfigured()) {
      ILogger
          .getLogger("internal")
          .warn("logger not initialized, can't remove custom appender");
      return;
    }
    Log4jConfigure.logConfigurator.removeAppender(name);
  }

  public static void forceFlushToFile() {
    // Not guarded by isConfigured. It looks the file appender up by name and warns when no
    // appender has that name or the one found is not this package's RollingFileAppender.
    Appender appender = Logger.getRootLogger().getAppender("JMFileAppender");
    if (appender instanceof RollingFileAppender) {
      ((RollingFileAppender) appender).forceFlush();
    } else {
      ILogger.getLogger("Ilogger").warn("cant find file append with name JMFileAppender");
    }
  }

  /**
   * Maps a module constant to its name, e.g. HTTP_MODULE (2) gives the logger named HTTP; any
   * other number throws IllegalArgumentException.
   */
  public static Logger getLogger(int module) {
    switch (module) {
      case IM_MODULE:
        return getLogger(IM);
      case HTTP_MODULE:
        return getLogger(HTTP);
      case UTIL_MODULE:
        return getLogger(UTIL);
      case FRAME_WORK_MODULE:
        return getLogger(FRAME_WORK);
      case FETCH_PIC:
        return getLogger(FETCH_PIC_MODULE);
      default:
        throw new IllegalArgumentException("unsupported module type: " + module + ",please use build-in module type!");
    }
  }

  /**
   * get a logger
   *
   * @param moduleName logger name
   * @return logger if ILogger is configured, native logger otherwise
   */
  public static Logger getLogger(String moduleName) {
    // Each call gets its own NativeLogger under its module's tag, and logs a warning.
    if (!isConfigured) {
      NativeLogger nativeLogger = new NativeLogger();
      nativeLogger.setTag(moduleName);
      nativeLogger.warn("logger not init, use native log implement");
      return nativeLogger;
    }
    // log4j returns the same instance for a given name on every call.
    return Logger.getLogger(moduleName);
  }
}
