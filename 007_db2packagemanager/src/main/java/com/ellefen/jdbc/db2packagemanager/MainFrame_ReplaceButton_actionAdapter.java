/*
 * Handles the Replace button: it sets replacePackage, clears createPackage, and enables dynamic
 * sections unless AS/400 is selected. For platforms other than UDB, the URL then takes the replace
 * branch.
 */
package com.ellefen.jdbc.db2packagemanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainFrame_ReplaceButton_actionAdapter implements ActionListener
{
   MainFrame adaptee;
   MainFrame_ReplaceButton_actionAdapter(MainFrame adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
        adaptee.replacePackage=true;
        adaptee.createPackage=false;
        if(!adaptee.isAS400)
        {
           adaptee.dynamicSectionsField.setEnabled(true);
           adaptee.dynamicSectionsLabel.setEnabled(true);
        }
   }
}
