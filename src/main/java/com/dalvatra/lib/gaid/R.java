package com.dalvatra.lib.gaid;

/**
 * Auto-generated file. Stores references to all declared resources in the
 * library project.
 */
public final class R {

  private R() {
  }

  public static final class string {

    public static final int gaid_code_failed = 2131886268;
    public static final int gaid_code_success = 2131886269;

    private string() {
    }
  }
}
