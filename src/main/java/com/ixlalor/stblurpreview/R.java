package com.ixlalor.stblurpreview;

/**
 * App resources.
 */
public final class R {

  //
  // Private constructor.
  //
  private R() {
  }

  /**
   * String resources.
   */
  public static final class string {

    //
    // Constants.
    //

    /**
     * Application name.
     */
    public static final int app_name = 0x7f120048;

    //
    // Private constructor.
    //
    private string() {
    }
  }
}
