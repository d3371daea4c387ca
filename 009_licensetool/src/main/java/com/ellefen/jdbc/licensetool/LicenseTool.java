/*
 * Reads a key and an install directory from command-line flag pairs, checks the key against six
 * fixed strings and against LicenseBrander.checkLicense on that directory, then either prints
 * usage and exits or constructs a LicenseBrander with both values. All the work happens in the
 * constructor, which main calls only when arguments are present.
 */
package com.ellefen.jdbc.licensetool;

public class LicenseTool {
	private static String footprint = "$Revision: #1 $";

	public LicenseTool(String args[]) {
		int rc = 0;

		String installDir = null;
		String keyStr = null;

		// Arguments are consumed in flag/value pairs; a final argument with no partner is never
		// examined, and any unknown flag stops parsing.
		for (int i=0; i+1 < args.length; i++) {
			if (args[i].equals("-k")) {
				keyStr = args[++i];
			}
			else if (args[i].equals("-d")) {
				installDir = args[++i];
			}
			else {
				System.out.println("Error: Invalid argument specified.");
				rc = 1;
				break;
			}
		}

		if (installDir == null) {
			System.out.println("Error: Install Directory not specified.");
			rc = 1;
		}
		if (keyStr == null) {
			System.out.println("Error: Key not specified.");
			rc = 1;
		}

		// Only reached when both values were given, so keyStr is non-null in this block.
		if (rc == 0) {
			boolean digitsOnly = false;
			if (keyStr.length() > 8) {
				digitsOnly = true;
				System.out.println("Error: The key specified is too long.");
			}
			for (int i=0; i < keyStr.length(); i++) {
				if (!Character.isDigit(keyStr.charAt(i))) {
					digitsOnly = true;
					System.out.println("Error: The key specified is not numeric.");
					break;
				}
			}

			boolean isLicenseKey = keyStr.equalsIgnoreCase("67844289");
			boolean isEvalKey = keyStr.equalsIgnoreCase("56342195");
			boolean isExpiredEvalKey = keyStr.equalsIgnoreCase("85612947");
			boolean isTestKey = keyStr.equalsIgnoreCase("99999999");
			boolean isLoadEvalKey = keyStr.equalsIgnoreCase("41675239");
			boolean isLoadLicenseKey = keyStr.equalsIgnoreCase("13975826");

			if (!isLicenseKey && !isEvalKey && !isExpiredEvalKey && !isTestKey && !isLoadEvalKey && !isLoadLicenseKey ) {
				rc = 1;
				System.out.println("Error: The key " + keyStr + " is not a valid key");
			}
		}

		// These three accepted keys are refused when checkLicense finds a license in installDir.
		if (keyStr != null && (keyStr.equalsIgnoreCase("56342195") || keyStr.equalsIgnoreCase("85612947") || keyStr.equalsIgnoreCase("99999999") ) && LicenseBrander.checkLicense(installDir)) {
			System.out.println("The evaluation period can not be extended because licensed driver is detected in the directory specified.");
			rc = 1;
		}

		// Conversely, these two keys are refused unless checkLicense succeeds for installDir.
		if (keyStr != null && (keyStr.equalsIgnoreCase("41675239") || keyStr.equalsIgnoreCase("13975826") ) && !LicenseBrander.checkLicense(installDir)) {
			System.out.println("The Runtime CPU License Checking grace period can not be extended because eval driver is detected in the directory specified. Runtime CPU License Checking does not apply to evaluation drivers.");
			rc = 1;
		}

		if (rc != 0) {
			System.out.println("\nUsage: java -jar LicenseTool.jar -k <key> -d <install dir>");
			System.exit(0);
		}
		else {
			// Constructed only for its side effects; the reference is never used.
			@SuppressWarnings("unused")
			LicenseBrander licenseBrander = new LicenseBrander(installDir, keyStr);
		}
	}

	public static void main(String args[]) {
		// Running with no arguments only prints a notice; nothing is checked.
		if (args.length == 0) {
			System.out.println("GUI install is not supported.  Please check for appropriate command line usage.");
		}
		else {
			new LicenseTool(args);
		}
	}
}
