package com.dalvatra.lib.gaid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class GaidBuildConfig {

  /**
   * Build-time constants for this library module, generated for the release build type.
   */
  public static final String LIBRARY_PACKAGE_NAME =
      "com.dalvatra.lib.gaid";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
