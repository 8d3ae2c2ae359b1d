/*
 * Holds log4j settings with defaults and applies them to the root logger. configure() can reset
 * the log4j repository, then adds a logcat appender and a rolling file appender according to the
 * flags, and sets the root level last. Setters only take effect on the next configure(). The
 * package-private add and remove methods act at once on the root logger and find appenders by
 * name. They refuse to add an appender under a name that is already present.
 */
package com.dalvatra.lib.log;

import com.dalvatra.lib.log.appenders.LogCatAppender;
import com.dalvatra.lib.log.appenders.RollingFileAppender;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;

public class Configurator {

  /**
   * Name the logcat appender is registered under, so the duplicate check and removeLogCatAppender
   * can find it.
   */
  static final String LOG_CAT_APPENDER = "log_cat_appender";
  private Level rootLevel = Level.DEBUG;
  /**
   * log4j PatternLayout: %d date, %p level, %t thread, %C{1}.%M(%F:%L) caller class, method, file
   * and line, %c{2} last two logger-name parts, %m message, %n newline; the logcat pattern drops
   * %d and %p.
   */
  private String filePattern = "%d | %p | %t [%C{1}.%M(%F:%L)]%n[%c{2}] %m%n";
  private String logCatPattern = "[%t] [%C{1}.%M(%F:%L)]%n[%c{2}] %m%n";

  private String fileName = "jiamian-app.log";
  private String fileFolder;
  private int maxBackupSize = 3;
  /**
   * 5 * 1024 * 1024 = 5,242,880 bytes, handed to the file appender as its maximum file size.
   */
  private long maxFileSize = 5 * 1024 * 1024L;
  private boolean immediateFlush = false;
  private boolean useLogCatAppender = true;
  private boolean useFileAppender = true;
  private boolean resetConfiguration = true;
  private boolean internalDebugging = false;

  public Configurator() {
  }

  public Configurator(final String fileName) {
    setFileName(fileName);
  }

  public Configurator(final String fileName, final Level level) {
    this(fileName);
    setRootLevel(level);
  }

  public Configurator(final String fileName, final Level level, final String filePattern) {
    this(fileName);
    setRootLevel(level);
    setFilePattern(filePattern);
  }

  /**
   * Delegates to the three-argument constructor for name, level and pattern, then sets the backup
   * count and file size.
   */
  public Configurator(final String filename, final int maxBackupSize, final long maxFileSize, final String pattern,
      final Level rootLevel) {
    this(filename, rootLevel, pattern);

    setMaxBackupSize(maxBackupSize);
    setMaxFileSize(maxFileSize);
  }

  /**
   * The reset must come first because it clears log4j's appenders and logger levels, so anything
   * added before it would be lost. The root level is set last so the reset cannot override it.
   */
  public void configure() {
    Logger rootLogger = Logger.getRootLogger();

    if (isResetConfiguration()) {
      LogManager.getLoggerRepository().resetConfiguration();
    }

    LogLog.setInternalDebugging(isInternalDebugging());

    if (isUseLogCatAppender()) {
      configureLogCatAppender();
    }

    if (isUseFileAppender()) {
      configureFileAppender();
    }

    rootLogger.setLevel(getRootLevel());
  }

  /**
   * Does nothing when no appender has that name.
   */
  void removeAppender(String name) {
    Logger rootLogger = Logger.getRootLogger();

    Appender appender = rootLogger.getAppender(name);
    if (appender != null) {
      rootLogger.removeAppender(appender);
    }
  }

  /**
   * Refuses with a warning when the root logger already has an appender of that name; otherwise
   * names the given appender and attaches it.
   */
  void configureAppender(String name, Appender appender) {
    if (Logger.getRootLogger().getAppender(name) != null) {
      ILogger.getLogger("internal").warn("already have custom appender, can't add");
      return;
    }
    appender.setName(name);
    Logger.getRootLogger().addAppender(appender);
  }

  void removeFileAppender() {
    removeAppender("JMFileAppender");
  }

  void removeLogCatAppender() {
    removeAppender(LOG_CAT_APPENDER);
  }

  /**
   * Skips with a warning if an appender named JMFileAppender is already on the root logger.
   */
  void configureFileAppender() {
    if (Logger.getRootLogger().getAppender("JMFileAppender") != null) {
      ILogger.getLogger("internal").warn("already have log file appender, can't add");
      return;
    }
    Logger rootLogger = Logger.getRootLogger();

    PatternLayout layout = new PatternLayout(getFilePattern());
    try {
      // Opens fileFolder + fileName, passing true as the third argument, the negation of
      // immediateFlush as the fourth (the default false passes true) and a size of 8 * 1024 =
      // 8192. Any exception leaves no file appender attached; it is logged as a warning and
      // configure() carries on.
      RollingFileAppender rfAppender = new RollingFileAppender(layout,
          getFullLogFile(), true, !immediateFlush, 8 * 1024);
      rfAppender.setMaxBackupIndex(getMaxBackupSize());
      rfAppender.setMaximumFileSize(getMaxFileSize());

      rootLogger.addAppender(rfAppender); // add appender
    } catch (Exception e) {
      rootLogger.warn("configure file appender error", e);
    }
  }

  void configureLogCatAppender() {
    if (Logger.getRootLogger().getAppender(LOG_CAT_APPENDER) != null) {
      ILogger.getLogger("internal").warn("already have log cat appender, can't add");
      return;
    }
    Logger rootLogger = Logger.getRootLogger();

    PatternLayout layout = new PatternLayout(getLogCatPattern());
    LogCatAppender logCatAppender = new LogCatAppender(layout);
    // The name set here is what the check above and removeLogCatAppender look up.
    logCatAppender.setName(LOG_CAT_APPENDER);
    rootLogger.addAppender(logCatAppender);
  }

  public String getFileFolder() {
    return this.fileFolder;
  }

  public String getFileName() {
    return this.fileName;
  }

  public String getFilePattern() {
    return this.filePattern;
  }

  /**
   * Plain concatenation with no separator, so the folder must end with one: "/data/logs/" +
   * "jiamian-app.log" gives "/data/logs/jiamian-app.log".
   */
  public String getFullLogFile() {
    return fileFolder + fileName;
  }

  public String getLogCatPattern() {
    return logCatPattern;
  }

  public int getMaxBackupSize() {
    return this.maxBackupSize;
  }

  public long getMaxFileSize() {
    return maxFileSize;
  }

  public Level getRootLevel() {
    return this.rootLevel;
  }

  public boolean isImmediateFlush() {
    return this.immediateFlush;
  }

  public boolean isInternalDebugging() {
    return internalDebugging;
  }

  public boolean isResetConfiguration() {
    return resetConfiguration;
  }

  public boolean isUseFileAppender() {
    return useFileAppender;
  }

  public boolean isUseLogCatAppender() {
    return useLogCatAppender;
  }

  public void setFileFolder(String fileFolder) {
    this.fileFolder = fileFolder;
  }

  public void setFileName(final String fileName) {
    this.fileName = fileName;
  }

  public void setFilePattern(final String filePattern) {
    this.filePattern = filePattern;
  }

  public void setImmediateFlush(final boolean immediateFlush) {
    this.immediateFlush = immediateFlush;
  }

  public void setInternalDebugging(boolean internalDebugging) {
    this.internalDebugging = internalDebugging;
  }

  /**
   * Applies at once to the named logger rather than being stored. A later configure() with
   * resetConfiguration true sets every logger's level back to null, which undoes it.
   */
  public void setLevel(final String loggerName, final Level level) {
    Logger logger = Logger.getLogger(loggerName);
    logger.setLevel(level);
  }

  public void setLogCatPattern(final String logCatPattern) {
    this.logCatPattern = logCatPattern;
  }

  public void setMaxBackupSize(final int maxBackupSize) {
    this.maxBackupSize = maxBackupSize;
  }

  public void setMaxFileSize(final long maxFileSize) {
    this.maxFileSize = maxFileSize;
  }

  public void setResetConfiguration(boolean resetConfiguration) {
    this.resetConfiguration = resetConfiguration;
  }

  public void setRootLevel(final Level rootLevel) {
    this.rootLevel = rootLevel;
  }

  public void setUseFileAppender(final boolean useFileAppender) {
    this.useFileAppender = useFileAppender;
  }

  public void setUseLogCatAppender(final boolean useLogCatAppender) {
    this.useLogCatAppender = useLogCatAppender;
  }
}
