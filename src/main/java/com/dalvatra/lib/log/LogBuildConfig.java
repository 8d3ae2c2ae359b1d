package com.dalvatra.lib.log;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class LogBuildConfig {

  /**
   * Build-time constants for this library module, generated for the release build type.
   */
  public static final String LIBRARY_PACKAGE_NAME =
      "com.dalvatra.lib.log";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
