package com.dalvatra.lib.api;

/**
 * Auto-generated file. Stores references to all declared resources in the
 * library project.
 */
public final class R {

  private R() {
  }
}
