/*
 * Build constants for the Google authentication library: its package name, debug flag off and the
 * release build type.
 */
package com.dalvatra.lib.authentication.google;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class GoogleBuildConfig {

  public static final String LIBRARY_PACKAGE_NAME =
      "com.dalvatra.lib.authentication.google";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
