/*
 * Tests for JdbcLicenseInstaller that build a throwaway install directory in a JUnit temporary
 * folder and check what the installer leaves behind. install writes lib/<name>.jar for every name
 * in InstallerCommon.driverJarNames, with entry adding each zip entry and read loading one entry
 * as Properties. Two tests run rewriteJarFiles on such a directory and inspect each rewritten jar
 * in place. The third test fills a folder with empty files, runs deleteMatchingFiles and then
 * deleteTestScripts, and checks exactly which files remain.
 */
package com.ellefen.install.jdbc.customcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JdbcLicenseInstallerTest {

    /**
     * A fresh folder is created for each test and removed after it, so the "dd" and "lib" folder
     * names never clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // lib/<name>.jar with a product licence class, BaseLicense.class, a driver class and the
    // three licence pieces under <name>base/; "oracle" is written STORED, the rest DEFLATED
    private File install(boolean withConnectProperties) throws Exception {
        File dir = tmp.newFolder("dd");
        new File(dir, "lib").mkdir();
        for (String name : InstallerCommon.driverJarNames) {
            String base = "com/ellefen/jdbc/" + name + "base/";
            // try-with-resources closes the ZipOutputStream, which writes the zip central
            // directory; without it the jar would be unreadable by ZipFile later.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "lib/" + name + ".jar")))) {
                entry(out, name.equals("oracle"), "com/ellefen/jdbc/" + name + "/XLicense.class", "x");
                entry(out, name.equals("oracle"), base + "BaseLicense.class", "b");
                entry(out, name.equals("oracle"), base + "Driver.class", "d");
                entry(out, name.equals("oracle"), base + "License.properties", "k=v\n");
                entry(out, name.equals("oracle"), base + "ddjdbc.lic", "l=1\n");
                // Only with withConnectProperties does the jar already carry its own
                // connectjdbc.properties, which lets addsMissingConnectProperties check the case
                // where the file must be added.
                if (withConnectProperties)
                    entry(out, name.equals("oracle"), base + "connectjdbc.properties", "a=1\n");
            }
        }
        return dir;
    }

    private void entry(ZipOutputStream out, boolean stored, String name, String text) throws Exception {
        // ISO-8859-1 maps each of these ASCII characters to one byte, so data.length is the entry
        // size that STORED needs.
        byte[] data = text.getBytes("ISO-8859-1");
        ZipEntry e = new ZipEntry(name);
        // A STORED entry must have its size and CRC set before putNextEntry, or ZipOutputStream
        // throws a ZipException; DEFLATED entries get both computed on write.
        if (stored) {
            CRC32 crc = new CRC32();
            crc.update(data);
            e.setMethod(ZipEntry.STORED);
            e.setSize(data.length);
            e.setCrc(crc.getValue());
        }
        out.putNextEntry(e);
        out.write(data);
        out.closeEntry();
    }

    private Properties read(ZipFile jar, String name) throws Exception {
        Properties p = new Properties();
        // getEntry returns null for a missing name and getInputStream then throws, so a missing
        // entry fails the test with an exception instead of an assertion.
        p.load(jar.getInputStream(jar.getEntry(name)));
        return p;
    }

    // No key token is recognised, so every jar is rewritten as a jar with no licence; the STORED
    // oracle.jar is rewritten like the others
    @Test(timeout = 60000)
    public void rewritesEveryJarInPlace() throws Exception {
        File dir = install(true);
        // The rewrite works in place on the directory path; the test afterwards reopens the same
        // lib/<name>.jar files.
        new JdbcLicenseInstaller().rewriteJarFiles("XXXX-XXXX", "12345", "8", "0", dir.getPath());
        for (String name : InstallerCommon.driverJarNames) {
            // No new_<name>.jar may remain in lib once the rewrite finishes.
            assertFalse(name, new File(dir, "lib/new_" + name + ".jar").exists());
            try (ZipFile jar = new ZipFile(new File(dir, "lib/" + name + ".jar"))) {
                String base = "com/ellefen/jdbc/" + name + "base/";
                // The product licence class under com/ellefen/jdbc/<name>/ must be gone, while the
                // shared BaseLicense.class and License.properties are kept.
                assertNull(jar.getEntry("com/ellefen/jdbc/" + name + "/XLicense.class"));
                assertNotNull(jar.getEntry(base + "BaseLicense.class"));
                assertNotNull(jar.getEntry(base + "License.properties"));
                Properties connect = read(jar, base + "connectjdbc.properties");
                assertEquals("eval", connect.getProperty("SerialNumber"));
                // Key and value both carry trailing spaces: the 16-character key padded to 24 and
                // "10000" padded to 8; Properties.load must return them unchanged for the equality
                // to pass.
                assertEquals("10000   ", connect.getProperty("BULKLOADROWLIMIT        "));
                // The count is pinned at three, so any key added to or dropped from the written
                // file breaks this test.
                assertEquals(3, connect.size());
                // The input ddjdbc.lic held only l=1, so ProductVersion must have been written by
                // the rewrite.
                assertTrue(read(jar, base + "ddjdbc.lic").containsKey("ProductVersion"));
            }
        }
    }

    // A jar without its own connectjdbc.properties gets one under com/ellefen/jdbc/<product>base/
    @Test(timeout = 60000)
    public void addsMissingConnectProperties() throws Exception {
        File dir = install(false);
        new JdbcLicenseInstaller().rewriteJarFiles("", "", "0", "1", dir.getPath());
        try (ZipFile jar = new ZipFile(new File(dir, "lib/sforce.jar"))) {
            assertNotNull(read(jar, "com/ellefen/jdbc/sforcebase/connectjdbc.properties").getProperty("sforce.eval.expiration"));
        }
    }

    @Test(timeout = 20000)
    public void deletesOnlyFilesEndingWithTheNames() throws Exception {
        // All eight files are empty; only their names matter to the two delete calls.
        File dir = tmp.newFolder("lib");
        String[] names = {"db2.jar", "olddb2.jar", "pool.jar", "xpool.jar", "testforjdbc.sh", "mytestforjdbc.sh", "myConfig.txt", "other.jar"};
        for (String n : names)
            new File(dir, n).createNewFile();
        JdbcLicenseInstaller installer = new JdbcLicenseInstaller();
        // The directory is passed with a trailing separator, as the prefix these methods take.
        installer.deleteMatchingFiles(dir.getPath() + File.separator, ".jar");
        installer.deleteTestScripts(dir.getPath() + File.separator);
        // Expected result: db2.jar, pool.jar, testforjdbc.sh and other.jar stay; olddb2.jar,
        // xpool.jar, mytestforjdbc.sh and myConfig.txt are deleted.
        for (String n : names)
            assertEquals(n, !n.matches("old.*|x.*|my.*"), new File(dir, n).exists());
    }
}
