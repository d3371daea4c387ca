/*
 * Tests the licence tool two ways: checkLicense is called in-process on installs built under a
 * temporary folder, while the command-line tool runs in a child JVM whose console text is captured
 * and matched. install writes each fixture as <dir>/lib/db2.jar holding only the named entries, so
 * those entry names alone decide what checkLicense finds.
 */
package com.ellefen.jdbc.licensetool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseToolTest {

	/**
	 * JUnit gives each test a fresh root and deletes it afterwards; every install, and the bare
	 * folder in the first test, lives under it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	//An install whose lib holds one driver jar with the given class entries.
	private File install(String... entries) throws Exception {
		File dir = tmp.newFolder();
		// lib has to exist before the FileOutputStream opens lib/db2.jar, or opening the stream
		// throws FileNotFoundException.
		new File(dir, "lib").mkdirs();
		// Closing the ZipOutputStream writes the zip's central directory; without it JarFile could
		// not open the jar.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "lib/db2.jar")))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				// Each entry gets one byte so it is a real entry; checkLicense reads only entry
				// names, never contents.
				zip.write(1);
			}
		}
		return dir;
	}

	//LicenseTool exits the process on a refusal, so it runs in a JVM of its own.
	private static String run(String key, File dir) throws Exception {
		// The child uses the running JVM's own java binary and class path, so it loads the same
		// LicenseTool, called with -k key -d dir.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), LicenseTool.class.getName(), "-k", key, "-d", dir.getPath())
				.redirectErrorStream(true).start();
		// Standard error is merged into this stream, so a message on either is caught; reading it
		// all before waitFor keeps the child from blocking on a full pipe.
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return output;
	}

	@Test
	public void checkLicenseFindsOnlyAProductLicenseClass() throws Exception {
		assertTrue(LicenseBrander.checkLicense(install("com/ellefen/jdbc/db2/DB2License.class").getPath()));
		assertFalse(LicenseBrander.checkLicense(install("com/ellefen/jdbc/base/BaseLicense.class").getPath()));
		// A folder with no lib makes listFiles return null, which checkLicense answers with false.
		assertFalse(LicenseBrander.checkLicense(tmp.newFolder().getPath()));
	}

	@Test
	public void refusesKeysThatDoNotFitTheInstall() throws Exception {
		File licensed = install("com/ellefen/jdbc/db2/DB2License.class");
		File eval = install("com/ellefen/jdbc/base/BaseLicense.class");

		String unknown = run("12345678", eval);
		assertTrue(unknown, unknown.contains("The key 12345678 is not a valid key") && unknown.contains("Usage:"));

		String evalOnLicensed = run("56342195", licensed);
		assertTrue(evalOnLicensed, evalOnLicensed.contains("evaluation period can not be extended"));
		// LicenseBrander's constructor prints "was not applied", so its absence shows the refusal
		// came before a brander was made.
		assertFalse(evalOnLicensed, evalOnLicensed.contains("was not applied"));

		String loadOnEval = run("41675239", eval);
		assertTrue(loadOnEval, loadOnEval.contains("grace period can not be extended"));
	}
}
