/*
 * Reports the build's name, version and build number from BuildInfoConstants, either as a string
 * for callers or on standard output when run from the command line. main prints the full version
 * for each -version or --version argument, ignoring case. It falls back to the usage text when
 * there are no arguments or at the first unrecognized one.
 */
package com.qualabex.wlp;

/**
 * Provides the current version and full build string.
 */
public class BuildInfo {
  
  /**
   * Builds e.g. "QualaBex Wire-level Protocol version 1.9 (build 87)"; the bracketed suffix is
   * added only when BUILD_INFO_EXTRA is non-null.
   */
  public static String getFullVersion() {
    String fullVersion = BuildInfoConstants.BUILD_INFO_NAME +
                         " version " + BuildInfoConstants.BUILD_INFO_VERSION + " (build " +
                         BuildInfoConstants.BUILD_INFO_BUILD + ")";
    if (null != BuildInfoConstants.BUILD_INFO_EXTRA) {
      fullVersion += " [" + BuildInfoConstants.BUILD_INFO_EXTRA + "]";
    }
    return fullVersion;
  }


  public static void main(String[] args) {
    if (0 < args.length) {
      // Arguments are handled in order, so "-version foo" prints the version once, then the usage
      // text, and stops.
      for (int i = 0; i < args.length; i++) {
        if (args[i].equalsIgnoreCase("-version") || args[i].equalsIgnoreCase("--version")) {
          System.out.println(getFullVersion());
        } else {
          usage();
          return;
        }
      }
    } else {
      usage();
    }
  }

  private static void usage() {
    // print usage
    System.out.println();
    // After the println above, this prints a second blank line before the banner.
    System.out.print(System.getProperty("line.separator"));
    System.out.println("QualaBex Wire-level Protocol Command Line");
    System.out.println(getFullVersion());
    System.out.println();
    System.out.println("Usage: java " + BuildInfo.class.getName() + " [options]");
    System.out.println("Options:");
    System.out.println("-version\tDisplay version information");
    System.out.flush();
  }

}
