package com.dalvatra.lib.authentication.line;

/**
 * Auto-generated file. Stores references to all declared resources in the
 * library project.
 */
public final class R {

  private R() {
  }

  public static final class string {

    public static final int line_code_cancel_login = 2131886300;
    public static final int line_code_login_error = 2131886301;
    public static final int line_code_not_login = 2131886302;
    public static final int line_code_success = 2131886303;

    private string() {
    }
  }
}
