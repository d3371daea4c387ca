/*
 * Builds one zip archive per database name as lib/<name>.rar under the install directory. Each
 * archive holds lib/JCA/META-INF/<name>.xml as META-INF/ra.xml, the shared MANIFEST.MF, and
 * lib/<name>.jar. The constructor runs the whole build. Every step that fails prints the exception
 * and sets the shared failed flag, which the constructor reports once all six databases have been
 * tried.
 */
package com.ellefen.jdbc.buildadapters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the JCA adapter RAR archives from the driver installation directory.
 */
public class RARCreator {
	/**
	 * Class identifier
	 */
	private static String footprint = "$Revision:   1.1  $";
	
	private String installDirString = "";
	
	/**
	 * This flag is shared by createRAR, copyManifest and copyDriverJar and is never reset, so one
	 * failure anywhere marks the whole run as failed.
	 */
	private boolean failed = false;
	
	public RARCreator(String installDirString) {
		this.installDirString = installDirString;
		discoverFilesToBrand();
		if (failed) {
			System.out.println("One or more adapters could not be created");
		} else {
			System.out.println("Adapters created successfully");
		}
	}

	/**
		* Checks the driver directory and creates the adapter RARs
		*/
	private void discoverFilesToBrand() {
		File dir = new File(installDirString+"/lib");
		File[] list = dir.listFiles();
		// listFiles returns null when lib is not a directory or cannot be read, and the process
		// then exits with status 1.
		if (null == list) {
			System.out.println("Invalid driver directory specified.");
			System.exit(1);
	} else {
		// Each call catches its own IOException, so a missing file for one database does not stop
		// the others.
		createRAR( "db2" );
		createRAR( "mysql" );
		createRAR( "informix" );
		createRAR( "oracle" );
		createRAR( "sqlserver" );
		createRAR( "sybase" );		
	}
	}	
	

		// Accepts only .rar files
	public boolean accept(File dir, String fileName) {
		// The match is case-sensitive, so "A.RAR" is rejected.
		if (fileName.endsWith(".rar")) {
					  return true;
		}
		return false;
	}

	public void createRAR(String dbName){
		FileInputStream xmlIn = null;
		ZipOutputStream zd = null;
	
	try {

		// The XML is opened before the output stream, so a missing XML throws before any .rar file
		// is created.
		xmlIn = new FileInputStream(installDirString+ "/lib/JCA/META-INF/"+dbName+".xml");
		FileOutputStream outdata = new FileOutputStream(installDirString+ "/lib/"+dbName+".rar");
			
		zd = new ZipOutputStream(outdata);
		ZipEntry d = new ZipEntry("META-INF/ra.xml");	
		zd.putNextEntry(d);
	
	int data;

	while ((data = xmlIn.read()) != -1) {
		zd.write(data);
	}
		// putNextEntry closes the previous entry, so these entries follow ra.xml in order. Both
		// copy methods swallow their own errors: a missing jar still leaves a .rar with ra.xml and
		// the manifest, and failed is set.
		copyManifest(zd,dbName);
		copyDriverJar(zd,dbName);
		zd.close();
		xmlIn.close();

	} catch (IOException e) {System.out.println(e);
		failed = true;
	} finally {
		// These closes cover exits by exception. After the normal closes above, closing again has
		// no further effect on these stream types.
		try { if (zd != null) zd.close(); } catch (IOException e) {}
		try { if (xmlIn != null) xmlIn.close(); } catch (IOException e) {}
	}
	}
	
	public void copyManifest(ZipOutputStream outdata, String name){
		FileInputStream infile = null;
			
		try{
		infile = new FileInputStream(installDirString+ "/lib/JCA/META-INF/MANIFEST.MF");
		ZipEntry d = new ZipEntry("META-INF/MANIFEST.MF");
		outdata.putNextEntry(d);
		writeData(infile,outdata);
		infile.close();
	} catch (IOException e){System.out.println(e);
		failed = true;
	} catch (Exception e1){System.out.println(e1.getMessage());e1.printStackTrace();
		failed = true;
	} finally {
		try { if (infile != null) infile.close(); } catch (IOException e) {}
	}
	}

		public void copyDriverJar(ZipOutputStream outdata, String name){
		FileInputStream infile = null;

		try{
	infile = new FileInputStream(installDirString+ "/lib/"+name+".jar");	
	// The jar is stored at the archive root. For "mysql", lib/mysql.jar becomes the entry
	// "mysql.jar".
	ZipEntry d = new ZipEntry(name+".jar");
	outdata.putNextEntry(d);
	writeData(infile,outdata);
	infile.close();
	} catch (IOException e){System.out.println(e);
		failed = true;
	} catch (Exception e1){System.out.println(e1.getMessage()); e1.printStackTrace();
		failed = true;
	} finally {
		try { if (infile != null) infile.close(); } catch (IOException e) {}
	}
	}

	private void writeData(FileInputStream infile, ZipOutputStream outdata) throws Exception {
	int count;
	byte[] buf = new byte[16384];
		// Transfer bytes from in to out
		while ((count = infile.read(buf, 0, buf.length)) != -1) {
			// Only count bytes are written because the last read can fill the buffer partly. For
			// example, a 40000-byte file is copied as 16384, 16384 and 7232.
			outdata.write(buf, 0, count);
		}
	}
		
	public void deleteFiles(){
		File fdb2 = new File(installDirString + "/lib/META-INF/"+ "db2.xml");
		File finformix = new File(installDirString + "/lib/META-INF/"+ "informix.xml");
		File fmysql = new File(installDirString + "/lib/META-INF/"+ "mysql.xml");
		File foracle = new File(installDirString + "/lib/META-INF/"+ "oracle.xml");
		File fsqlserver = new File(installDirString + "/lib/META-INF/"+ "sqlserver.xml");
		File fsybase = new File(installDirString + "/lib/META-INF/"+ "sybase.xml");
		File mf = new File(installDirString + "/lib/META-INF/"+ "manifest.mf");
		// The directory is deleted last because File.delete removes only an empty directory. Each
		// delete result is ignored.
		File meta = new File(installDirString + "/lib/META-INF");
		fdb2.delete();
		finformix.delete();		
		fmysql.delete();
		foracle.delete();
		fsqlserver.delete();
		fsybase.delete();
		
		mf.delete();
		meta.delete();
	
	}		
}
