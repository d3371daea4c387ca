package com.ellefen.jdbc.db2packagemanager;

import java.awt.Dimension;
import java.awt.Toolkit;

/**
 * Starts the DB2 Package Manager: builds the main window, centres it on the screen and shows it.
 */
public class DB2PackageManager
{
      public DB2PackageManager()
      {
        MainFrame frame = new MainFrame();

        // Center the window; a frame larger than the screen is clamped first so the offsets
        // never go negative.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();
        if (frameSize.height > screenSize.height)
        {
          frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width)
        {
          frameSize.width = screenSize.width;
        }
        frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        frame.setVisible(true);
      }

      public static void main(String[] args)
      {
        new DB2PackageManager();
      }
}
