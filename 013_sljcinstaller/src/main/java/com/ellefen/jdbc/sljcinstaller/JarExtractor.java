package com.ellefen.jdbc.sljcinstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//Program to Uncompress contents of a Jar file using ZIP stream.
//Keeps track of the files copied by using a counter variable also known as a progress variable.
public class JarExtractor {
    /**
     * Shared by copyFile and its writers; it points at the output file of the current entry.
     */
    FileOutputStream fout;
    File newDirectory;
    private boolean canceled = false;
    private boolean done = false;
    private int jarEntriesProcessed = 0;
    /**
     * Stays 0 when the jar cannot be opened in the constructor, which makes done() report true
     * before any work starts.
     */
    private int countJarEntries = 0;
    private String statusMessage = "";
    boolean isDirectory = false;
    boolean isTextFile = false;
    boolean mkDir = false;
    /**
     * Matched case-insensitively against the text after the last dot. Files with these extensions
     * are rewritten line by line; all others are copied byte for byte.
     */
    private final static String[] extArr = {"bat", "sh", "txt", "java", "sql", "properties", "cfg"};
    String installDirString = "";
    /**
     * These prefixes are tested against the start of the full entry name, so "spy" also matches
     * any top-level file whose name begins with "spy".
     */
    private final String JDBCTEST = "jdbctest";
    private final String PROXY = "proxy";
    private final String SPY = "spy";
    private final String JXTR = "jxtr";
    private final String POOL = "pool";
    private final String BOOKS = "books";

    ConfirmationPanel confirmationPanel;


    //Install Booleans
    boolean tools = false;
    boolean books = false;
    boolean proxy = false;
    boolean rar = false;
    boolean bCommandLine;

    /**
     * This constructor leaves bCommandLine false, so go() runs the extraction through a
     * SwingWorker.
     */
    public JarExtractor(String installDirS, boolean tools, boolean books, boolean proxy, boolean rar) {
        this.installDirString = installDirS;

        //Set the booleans, so mark which features should be installed
        this.tools = tools;
        this.books = books;
        this.proxy = proxy;
        this.rar = rar;

        //Find total number of Jar-entries in the jar.
        try {
            // Here the jar is opened only to count its entries; readJarFile reads it again as a
            // ZipInputStream. The path is relative to the working directory.
            JarFile jar = new JarFile("./ddsljc.jar");
            countJarEntries = jar.size();
        } catch (Exception ex) {
        }

    }

    public JarExtractor(boolean bCom, String installDirS, boolean tools, boolean books, boolean proxy, boolean rar) {
        this.installDirString = installDirS;

        //Set the booleans, so mark which features should be installed
        this.tools = tools;
        this.books = books;
        this.proxy = proxy;
        this.rar = rar;
        bCommandLine = bCom;

        //Find total number of Jar-entries in the jar.
        try {
            JarFile jar = new JarFile("./ddsljc.jar");
            countJarEntries = jar.size();
        } catch (Exception ex) {
        }

    }

    //Total number of entries to process.
    int getLengthOfTask() {
        return countJarEntries;
    }

    //Number of entries processed so far.
    int getCurrent() {
        return jarEntriesProcessed;
    }

    //Marks all entries as processed
    void stop() {
        // Only moves the counter so done() reports true; readJarFile never reads this value.
        jarEntriesProcessed = countJarEntries;
    }

    //Indicates that the program has completed the task or not?
    boolean done() {
        // Uses >= so that a count of 0 already counts as finished.
        if (jarEntriesProcessed >= countJarEntries) {
            return true;
        } else {
            return false;
        }
    }

    //Starts the extraction, in the background unless run from the command line.
    public void go() {
        if (bCommandLine == true) {
            // The task's constructor performs the whole extraction, so this call blocks until the
            // jar is unpacked.
            new JarExtractorTask(tools, books, proxy);
        } else {
            // In the wizard, the task is built inside construct() so the extraction runs through
            // the worker instead of in go().
            final SwingWorker worker = new SwingWorker() {
                public Object construct() {
                    return new JarExtractorTask(tools, books, proxy);
                }
            };

            worker.start();
        }
    }

    //Unpacks the jar
    public class JarExtractorTask {

        public JarExtractorTask(boolean tools, boolean books, boolean proxy) {
            readJarFile(tools, books);

            if (bCommandLine == true) {
                System.out.println("Installation Succeeded");
            }

        }

        //Uncompress Jar file using ZIP Stream
        public void readJarFile(boolean tools, boolean books) {

            ZipInputStream zipInputStream;
            ZipEntry entry;

            try {

                zipInputStream = new ZipInputStream(new FileInputStream("./ddsljc.jar"));
                // Each entry normally advances jarEntriesProcessed by one, whether it is skipped
                // or written, keeping getCurrent() in step with getLengthOfTask().
                while ((entry = zipInputStream.getNextEntry()) != null) {

                    //Check to see if each ZipEntry is a directory or not.
                    if (entry.isDirectory()) {
                        isDirectory = true;
                    } else {
                        isDirectory = false;

                        //Check to see if the file is a text file
                        isTextFile = false;
                        String fName = entry.getName();
                        // With no dot, temp stays null and equalsIgnoreCase(null) is false, so the
                        // file is copied as binary; "README.TXT" counts as text.
                        int index = fName.lastIndexOf('.');
                        String temp = null;

                        if (index != -1) {
                            temp = fName.substring(index + 1);
                        }

                        for (int i = 0; i < JarExtractor.extArr.length; i++) {
                            if (JarExtractor.extArr[i].equalsIgnoreCase(temp)) {
                                isTextFile = true;
                                break;
                            }
                        }

                        //isTextFile set to true if the File is a Text File
                    }

                    /*Checking to see if directories are supposed to be installed
                      Jdbctest, Spy, Pool, and Jxtr are installed with the tools
                      Books and Proxy are installed separately
                      */

                    if (tools == false && (entry.toString().startsWith(JDBCTEST) || entry.toString().startsWith(SPY)
                            || entry.toString().startsWith(JXTR) || entry.toString().startsWith(POOL))) {
                        //This skips anything with those prefixes
                        //Increments the jarEntriesProcessed since nothing is actually being done here
                        jarEntriesProcessed++;
                        continue;
                    } else if (books == false && entry.toString().startsWith(BOOKS)) {
                        //This skips the books if the boolean is false
                        jarEntriesProcessed++;
                        continue;
                    } else if (proxy == false && entry.toString().startsWith(PROXY)) {
                        //This skips the proxy driver if the boolean is false
                        jarEntriesProcessed++;
                        continue;
                    } else if (entry.toString().startsWith("ascii2ebcdic")
                            || entry.toString().startsWith("removelinefeed")) {
                        //This skips the samples Ascii2Ebcdic and RemoveLineFeeds
                        jarEntriesProcessed++;
                        continue;
                    } else if ((rar == false) && entry.toString().endsWith("sljc.rar")) {
                        //This skips the SequeLink Rar if the boolean is false.
                        jarEntriesProcessed++;
                        continue;
                    } else {
                        // Reached only when no skip rule above matched. The rules are tested in
                        // order, and the first match wins.
                        copyFile(zipInputStream, entry, isDirectory, isTextFile);
                    }

                }

            } catch (IOException ioe) {

                // An IOException ends the loop, so the remaining entries are never counted and
                // done() stays false.
                ioe.printStackTrace();
            }

        }

        //This method actually creates the directories needed and creates the files inside.
        public void copyFile(ZipInputStream zis, ZipEntry entry, boolean isDir, boolean isTxt) {

            if (isDir) {
                //Create the directory from scratch.

                //Create new File called newDirectory with the name of the jarEntry at the end of a path.
                //The path should be the installDir string, so look below
                newDirectory = new File(installDirString + "/" + entry.toString());

                // mkdirs also creates missing parents. A false result, for example for an existing
                // directory, is stored but does not stop the install.
                try {
                    // Create the directory specified by the name of the jarEntry
                    //And Save in a boolean to check whether it was created or not
                    mkDir = newDirectory.mkdirs();

                    //Now update the countEntriesProcessed so that the ProgressMonitor can update as well.
                    jarEntriesProcessed++;
                } catch (SecurityException se) {
                    se.printStackTrace();
                }

            } else {
                //Create file

                try {
                    // The parent directory must already exist, so a file entry only succeeds once
                    // its directory entry has been processed. Otherwise the failure is logged and
                    // the entry is skipped.
                    fout = new FileOutputStream(installDirString + "/" + entry.toString());
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    jarEntriesProcessed++;
                    return;
                }

                //Update the progress variable here as well
                jarEntriesProcessed++;

                try {
                    // zis is positioned at the current entry, and both writers read until that
                    // entry's end.
                    if (!isTxt) {
                        writeData(zis, fout);
                    } else {
                        // Text is decoded as UTF-8 and written back with the platform line
                        // separator, so "a\r\nb" becomes "a\nb" on Unix.
                        writeTextData(zis, fout);
                    }

                    if (entry.toString().endsWith(".sh")
                            && ((System.getProperty("file.separator")).equals("/"))) {
                        try {
                            // Runs only where the file separator is "/". The processes are started
                            // but never waited on.
                            Runtime.getRuntime().exec("chmod +x " + installDirString);
                            Runtime.getRuntime().exec("chmod +x " + installDirString + System.getProperty("file.separator") + entry.toString());
                        } catch (Exception e) {
                            System.out.println("Unable to set execute permission for the shell script " + entry.toString() + ".");
                        }
                    }

                } catch (Exception e) {

                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }

            }

        }

        //Method to write out the text files
        private void writeTextData(ZipInputStream zis, FileOutputStream fout) throws Exception {

            BufferedReader bin;
            PrintWriter pout;
            String inputLine = null;

            bin = new BufferedReader(new InputStreamReader(zis, "UTF-8"));
            // Neither reader nor writer is closed here; closing bin would close the shared
            // ZipInputStream and end the extraction.
            pout = new PrintWriter(fout, true);

            while ((inputLine = bin.readLine()) != null) {
                pout.println(inputLine);

            }

            pout.flush();

        }

        private void writeData(ZipInputStream zis, FileOutputStream fout) throws Exception {

            int n = 0;
            // Copies in chunks of 16 * 1024 = 16384 bytes until read returns -1 at the end of the
            // entry.
            byte buffer[] = new byte[16 * 1024];
            n = zis.read(buffer, 0, buffer.length);

            while (n != -1) {
                fout.write(buffer, 0, n);
                n = zis.read(buffer, 0, buffer.length);

            }
        }

        /**
         * Copies jdbcread.me from the working directory into the install directory.
         */
        private void copyReadMe() {
            File tmpFile;
            String userDir = System.getProperty("user.dir").toString();
            String finUserDir = (userDir.toString());
            tmpFile = new File(finUserDir + "/" + "jdbcread.me");
            FileInputStream is;
            FileOutputStream out;
            try {
                is = new FileInputStream(finUserDir + "/" + "jdbcread.me");

                out = new FileOutputStream(installDirString + "/" + "jdbcread.me");

                byte b[] = new byte[16 * 1024];
                int read = is.read(b, 0, b.length);

                while (read != -1) {
                    out.write(b, 0, read);
                    read = is.read(b, 0, b.length);
                }
                is.close();
                out.close();
            } catch (IOException se) {
                System.out.println(se);
            }

            // The source is deleted regardless of whether the copy succeeded.
            tmpFile.delete();
        }
    }
}
