/*
 * Appends the lines of two source files, in order, to a target file as an install step. install
 * reads the three paths from installer variables and passes them to mergeFiles. It then publishes
 * the shared error field and the result code back as installer variables. mergeFiles opens the
 * target for appending and copies each source line by line, skipping any source that is missing or
 * is the target itself.
 */
package com.galletro.installer.ia.action.mergefiles;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class MergeFilesAction extends CustomCodeAction {

	String sourceFile1Path;
	String sourceFile2Path;
	String mergedFilePath;
	String error = "";
	/**
	 * Returns 0, or -1 if any I/O step throws; a failed source still lets the later sources be
	 * copied.
	 */
	public int mergeFiles(File [] files, File mergedFile){
		FileWriter fstream = null;
		BufferedWriter out = null;
		int ret =0;
		
		try {
			// Needs at least two entries in files; a shorter array throws here, and the catch
			// turns that into -1.
			if(!files[0].exists()){
				error = "Error: Source File "+ files[0].getAbsolutePath() +" does not exist";
		System.out.println(error);
			}
			else if(!files[1].exists()){
				System.out.println("Error: Source File "+ files[1].getAbsolutePath() +" does not exist");
			}
		} catch (Exception e) {
			ret = -1;
			e.printStackTrace();
		}
		
		try {
			// Append mode keeps whatever the target already holds instead of truncating it.
			fstream = new FileWriter(mergedFile, true);
			out = new BufferedWriter(fstream);
			// Start appending on a new line if the target already has content
			if(mergedFile.exists() ){
				BufferedReader br = new BufferedReader(new FileReader(mergedFile));	
				try {
					if (br.readLine() != null)
						out.newLine();
				} finally {
					br.close();
				}
			}
		} catch (IOException e1) {
			ret = -1;
			e1.printStackTrace();
		}
		// With no writer there is nothing to merge into, so the method returns early, normally
		// with -1.
		if(out == null)
			return ret;
		
		for(File f: files){
			
				// The comparison ignores case, so with main's paths the second source equals the
				// target and only the first source is appended.
				if(f.getAbsolutePath().equalsIgnoreCase(mergedFile.getAbsolutePath())){
			System.out.println("Source and target files are same");
			}
			else if(!f.exists()){
				System.out.println("Source file "+ f.getAbsolutePath() +" does not exist");
			}			
			else {
				System.out.println("merging: "+f.getName() +" to "+ mergedFile.getName());
				try {
					FileInputStream fis = new FileInputStream(f);
					BufferedReader in = new BufferedReader(new InputStreamReader(fis));
					try {
					String aLine;				
				
					// readLine drops line terminators, and newLine writes the platform separator
					// after every line, so the target always ends with a line break.
					while ((aLine = in.readLine()) != null) {				
						out.write(aLine);
						out.newLine();
					}	
					} finally {
						in.close();
					}
				} catch (IOException e) {
					ret = -1;
					e.printStackTrace();
				}
			
			}
		}
		try {
			// Closing flushes the buffered lines, so a failure here counts as a failed merge.
			out.close();
		} catch (IOException e) {
			ret = -1;
			e.printStackTrace();
		}
		return ret;
	}

	public String getInstallStatusMessage() {		
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void uninstall(UninstallerProxy uninstallerProxy)
			throws InstallException {
	}

	public void install(InstallerProxy installerProxy) throws InstallException {
		InstallerProxy ip = installerProxy;
		sourceFile1Path = ip.substitute("$MF_SOURCE_FILE_1$");
		sourceFile2Path = ip.substitute("$MF_SOURCE_FILE_2$");
		mergedFilePath = ip.substitute("$MF_TARGET_FILE$");
		
		File []files = new File[2];
		files[0] = new File(sourceFile1Path);
		files[1] = new File(sourceFile2Path);		
		File mergedFile = new File(mergedFilePath);
		int returnVal = mergeFiles(files, mergedFile);
		// Runs after mergeFiles because that call is what may fill error.
		System.out.println("error:"+error);
		System.out.println("return value:"+ returnVal);
		ip.setVariable("$MF_ERROR_MSG$",error);
		ip.setVariable("$MF_RESULT$",returnVal);
	}
	/**
	 * Runs the action outside an installer with fixed Windows paths.
	 */
	public static void main (String [] args) throws InstallException{
		MergeFilesAction mf = new MergeFilesAction();
		
		mf.sourceFile2Path= "C:/cp.txt";
		mf.sourceFile1Path="C:/asd.txt";
		mf.mergedFilePath="C:/cp.txt";
		// install reads its paths through the installer's variables, so the preset ones go there
		mf.install(new InstallerProxy(java.util.Map.of("MF_SOURCE_FILE_1", mf.sourceFile1Path, "MF_SOURCE_FILE_2", mf.sourceFile2Path, "MF_TARGET_FILE", mf.mergedFilePath)));
	}
}
