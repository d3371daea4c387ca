package com.qualabex.wlp;

/**
 * Enumeration of the WLP protocol versions available.
 */
public enum Version {
  
  /* in increasing protocol version order */
  VERSION_BASE(1, 0),
  VERSION_2_0(2, 0);
  
  /**
   * Assigned in the static block to VERSION_BASE (1.0), not to the highest constant.
   */
  public static final Version VERSION_CURRENT;
  
  private final int mMajor;
  private final int mMinor;
  
  Version(int major, int minor) {
    mMajor = major;
    mMinor = minor;
  }
  
  public int getMajor() {
    return mMajor;
  }
  
  public int getMinor() {
    return mMinor;
  }
  
  @Override
  public String toString() {
    return mMajor + "." + mMinor;
  }
  
  /**
   * Returns an enumeration of the version defined by the major and minor
   * numbers.
   * @param major the major version
   * @param minor the minor version
   * @return the enumeration that corresponds to this version
   * @throws IllegalArgumentException if there is no version with the defined major and minor values
   */
  public static Version valueOf(int major, int minor) {
    // An unknown pair such as 3.0 throws instead of returning null.
    for (Version version : values()) {
      if (version.getMajor() == major && version.getMinor() == minor)
        return version;
    }
    throw new IllegalArgumentException("The protocol version '" + major + "." +
                                       minor + "' is not supported.");
  }
  
  /*
   * Static initializers
   */
  static {
    // Enum constants are created before this block runs, so VERSION_BASE is already set here.
    VERSION_CURRENT = Version.VERSION_BASE;
  }

}
