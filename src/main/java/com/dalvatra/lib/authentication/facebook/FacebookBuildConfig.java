/*
 * Build constants for the Facebook authentication library: its package name, debug flag off and
 * the release build type.
 */
package com.dalvatra.lib.authentication.facebook;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class FacebookBuildConfig {

  public static final String LIBRARY_PACKAGE_NAME =
      "com.dalvatra.lib.authentication.facebook";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
