package com.dalvatra.lib.authentication.facebook;

/**
 * Auto-generated file. Stores references to all declared resources in the
 * library project.
 */
public final class R {

  private R() {
  }

  public static final class string {

    public static final int meta_code_already_login = 2131886319;
    public static final int meta_code_cancel_login = 2131886320;
    public static final int meta_code_login_failed = 2131886321;
    public static final int meta_code_not_login = 2131886322;
    public static final int meta_code_success = 2131886323;

    private string() {
    }
  }
}
