/*
 * Command-line entry point that reads the install directory from "-d <dir>" argument pairs and
 * passes it to RARCreator, whose constructor builds every adapter archive. With no arguments it
 * only prints a message.
 */
package com.ellefen.jdbc.buildadapters;

/**
 * Create the RARs for JDBC JCA Adapters
 */

public class BuildAdapters { 

    /**
     * Class Identifier
     */
    private static String footprint = "$Revision:   1.2  $";
    
    
    /**
     * Creates the Object
     */
    public BuildAdapters(String[] arguments) {   	
	String installDir = null;
	// Each "-d" consumes the next argument, and the last pair wins. A lone trailing argument is
	// ignored. A non-"-d" stops the scan but keeps any directory already read: for
	// ["-d","x","y","z"], installDir is "x", an error is printed, and the build still runs.
	for (int current = 0; current + 1 < arguments.length; current++) {
	    if (!arguments[current].equals("-d")) {
		System.out.println("Error: Invalid argument specified.");
		break;
	    } else {
		current++;
		installDir = arguments[current];
	    }
	}
	if (installDir == null) {
	    System.out.println("Error: Required argument not specified.");
	    return;
	}

	new RARCreator(installDir);
    }

    
    /**
     * Create RAR
     */
    public static void main(String[] arguments) {
    	if (0 == arguments.length) {
            System.out.println("GUI install is not supported.  Please check for appropriate commandline usage.");
    	} else {
            new BuildAdapters(arguments);
    	}
    }
}
