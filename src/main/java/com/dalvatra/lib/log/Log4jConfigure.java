package com.dalvatra.lib.log;

import org.apache.log4j.Level;

/**
 * log4j config
 */
public class Log4jConfigure {

  /**
   * Set only by configure(); null until ILogger.init has run.
   */
  public static Configurator logConfigurator;

  /**
   * Builder sentinels keep the Configurator defaults: a null folder or name, a negative count, or
   * a size of zero or less.
   */
  static void configure(final Builder builder) {
    logConfigurator = new Configurator();
    if (null != builder.fileFolder) {
      Log4jConfigure.logConfigurator.setFileFolder(builder.fileFolder);
    }
    if (null != builder.fileName) {
      Log4jConfigure.logConfigurator.setFileName(builder.fileName);
    }
    if (builder.maxBackupSize >= 0) {
      logConfigurator.setMaxBackupSize(builder.maxBackupSize);
    }
    if (builder.maxFileSize > 0) {
      logConfigurator.setMaxFileSize(builder.maxFileSize);
    }
    logConfigurator.setUseLogCatAppender(builder.useLogCat);
    logConfigurator.setUseFileAppender(builder.useFileAppender);
    // Forces the "org.apache" logger to DEBUG regardless of the root level.
    logConfigurator.setLevel("org.apache", Level.DEBUG);
    logConfigurator.configure();
  }

  /**
   * a log4j configure builder
   */
  public static class Builder {

    private String fileFolder;
    private String fileName;
    /**
     * Set to -1 so "not set" can be told apart from an explicit zero backup count.
     */
    private int maxBackupSize = -1;
    private long maxFileSize;
    private boolean useLogCat = true;
    private boolean useFileAppender = true;

    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * set max files count
     *
     * @param count max files count
     * @return builder
     */
    public Builder fileCount(int count) {
      this.maxBackupSize = count;
      return this;
    }

    /**
     * set file folder
     *
     * @param folder file folder
     * @return builder
     */
    public Builder fileFolder(String folder) {
      this.fileFolder = folder;
      return this;
    }

    /**
     * set file name
     *
     * @param name log file name
     * @return builder
     */
    public Builder fileName(String name) {
      this.fileName = name;
      return this;
    }

    /**
     * set max file size
     *
     * @param size max file size
     * @return builder
     */
    public Builder fileSize(long size) {
      this.maxFileSize = size;
      return this;
    }

    /**
     * if should write log to disk
     *
     * @param use use
     * @return builder
     */
    public Builder useFileAppender(boolean use) {
      this.useFileAppender = use;
      return this;
    }

    /**
     * if should create log cat appender
     *
     * @param use use
     * @return builder
     */
    public Builder useLogCat(boolean use) {
      this.useLogCat = use;
      return this;
    }
  }
}
