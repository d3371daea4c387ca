package com.qualabex.wlp;

/**
 * Keeps information about how this binary was built.
 *
 */
class BuildInfoConstants {

  private BuildInfoConstants() {
    // private constructor to prevent creation
  }

  public static final String BUILD_INFO_NAME = "QualaBex Wire-level Protocol";
  public static final String BUILD_INFO_VERSION = "1.9";
  /**
   * Null leaves the bracketed suffix out of getFullVersion().
   */
  public static final String BUILD_INFO_EXTRA = null;

  public static final int BUILD_INFO_BUILD = 87;
}
