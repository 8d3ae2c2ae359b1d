package com.dalvatra.lib.authentication.google;

/**
 * Auto-generated file. Stores references to all declared resources in the
 * library project.
 */
public final class R {

  private R() {
  }

  public static final class string {

    public static final int google_code_cancel_login = 2131886288;
    public static final int google_code_credential_error = 2131886289;
    public static final int google_code_login_by_id = 2131886290;
    public static final int google_code_login_by_password = 2131886291;
    public static final int google_code_no_credential = 2131886292;
    public static final int google_code_not_login = 2131886293;
    public static final int google_code_success = 2131886294;

    private string() {
    }
  }
}
