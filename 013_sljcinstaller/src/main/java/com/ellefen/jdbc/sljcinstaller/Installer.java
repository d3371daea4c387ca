/*
 * Starts the installer either as a Swing wizard, when run with no arguments, or as a command-line
 * install driven by option/value pairs. The wizard path builds a MainFrame and centres it on
 * screen. The command-line path reads -ir, -it, -ib, -ip and -d, requires all five, and checks
 * that the four install options are yes or no in any case. Only then does it hand the flags and
 * directory to a JarExtractor; on any error it prints a usage line and extracts nothing.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.Dimension;
import java.awt.Toolkit;

public class Installer {

    /**
     * Set to true by main before the command-line constructor runs, so that constructor passes
     * true to JarExtractor; the graphical path leaves it false.
     */
    static boolean bCommandLine = false;

    public Installer() {
        MainFrame frame = new MainFrame();
        frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);

        // Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();
        // Clamping the size to the screen keeps the centring offsets from going negative; a
        // 500x500 frame on a 1920x1080 screen lands at (710, 290).
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        frame.setVisible(true);
    }

    public Installer(String[] args) {
        
        //Some booleans and Strings to store arguments
        boolean instJXTr = false;
        boolean instSpy = false;
        boolean instProxy = false;
        boolean instRar = false;
        boolean error = false;    
        
        String jxtr = null;
        String spy = null;
        String proxy = null;
        String rar = null;
        String readMe = null;
        String installDirS = null;
        
        System.out.println("Message: Installing ...\n");
        
        //Parse through the command line arguments
        for (int i = 0; i + 1 < args.length; i++) {
            
            // Each option consumes the element after it as its value; the loop bound i + 1 <
            // args.length keeps args[i] in range after the i++. A repeated option overwrites the
            // stored value.
            if (args[i].equals("-ir")) {
                i++;
                rar = args[i];                    
                
                // Only a case-insensitive yes sets the flag; any other value leaves it false here
                // and is rejected below unless it is no.
                if (rar.equalsIgnoreCase("yes")) {
                    instRar = true;
                } 
                  
            } else if (args[i].equals("-it")) {
                i++;
                
                jxtr = args[i];
                
                if (jxtr.equalsIgnoreCase("yes")) {
                    instJXTr = true;
                } 
                
            } else if (args[i].equals("-ib")) {
                i++;
                // The -ib value is kept in readMe and decides instSpy.
                readMe = args[i];
                
                if (readMe.equalsIgnoreCase("yes")) {
                    instSpy = true;
                } 
                
            } else if (args[i].equals("-ip")) {
                i++;
                proxy = args[i];
                
                if (proxy.equalsIgnoreCase("yes")) {
                    instProxy = true;
                } 
                
            } else if (args[i].equals("-d")) {
                i++;
                installDirS = args[i]; 
            } else {
                // Parsing stops at the first unrecognised option, but the required-argument check
                // below still runs and may print its own message as well.
                System.out.println("Error: Invalid argument specified.");
                error = true;
                
                break;
            }
            
        }
         //At this point, check to see if all 5 arguments were declared
        if (proxy == null || jxtr == null || readMe == null || rar == null
                || installDirS == null) {
            System.out.println("Error: Required argument not specified.");

            error = true;
        }
         //Check for the correct input of install options
        if (error == false) {

            // Runs only when no error has been found, so every value is non-null here. For
            // example, -ir maybe leaves instRar false but fails this test, which leads to the
            // usage text.
            if (!rar.toLowerCase().equals("yes") && !rar.toLowerCase().equals("no")) {
                error = true;
            }
            
            if (!jxtr.toLowerCase().equals("yes") && !jxtr.toLowerCase().equals("no")) {
                error = true;
            }
            
            if (!readMe.toLowerCase().equals("yes") && !readMe.toLowerCase().equals("no")) {
                error = true;
            }
            
            if (!proxy.toLowerCase().equals("yes") && !proxy.toLowerCase().equals("no")) {
                error = true;
            }
        }
         //Error, print out help message
        if (error == true) {
            System.out.println("\nUsage: java -cp SLJCInstaller.jar com.ellefen.jdbc.sljcinstaller.Installer "
                    + "[-ir <yes/no> -it <yes/no> -ib <yes/no> -ip <yes/no> -d <driver dir>]");
        } else {
            // go() is called only when done() reports false.
            JarExtractor je = new JarExtractor(bCommandLine, installDirS, instJXTr, instSpy, instProxy, instRar);

            if (je.done() == false) {
                je.go();
            }
        }
        
    }
  

    public static void main(String[] args) {
        
        //Without arguments the graphical installer is started (on the event thread: built on main,
        //its window could deadlock with the event thread while showing),
        //otherwise the arguments are parsed for a command line install.
        if (args.length == 0) {
            javax.swing.SwingUtilities.invokeLater(() -> new Installer());
        } else {
            bCommandLine = true;
            new Installer(args);
        }
    }
}
