/*
 * Handles the Create button: it sets createPackage, clears replacePackage, and re-enables dynamic
 * sections unless AS/400 is selected, where that field stays fixed and disabled.
 */
package com.ellefen.jdbc.db2packagemanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainFrame_CreateButton_actionAdapter implements ActionListener
{
   MainFrame adaptee;
   MainFrame_CreateButton_actionAdapter(MainFrame adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
        adaptee.createPackage=true;
        adaptee.replacePackage=false;
        if(!adaptee.isAS400)
        {
           adaptee.dynamicSectionsField.setEnabled(true);
           adaptee.dynamicSectionsLabel.setEnabled(true);
        }
   }
}
