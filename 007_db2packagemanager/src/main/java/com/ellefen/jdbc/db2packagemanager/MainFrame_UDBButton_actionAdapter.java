/*
 * Handles the UDB button. It sets isUDB, clears isAS400, enables the database name and disables
 * location and collection. It re-enables Drop and enables dynamic sections unless Drop is
 * selected. It finishes by rechecking Modify Package, since UDB requires the database name.
 */
package com.ellefen.jdbc.db2packagemanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainFrame_UDBButton_actionAdapter implements ActionListener
{
   MainFrame adaptee;
   MainFrame_UDBButton_actionAdapter(MainFrame adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
        adaptee.isUDB=true;
        adaptee.isAS400=false;
   	adaptee.databaseNameField.setEnabled(true);
   	adaptee.databaseNameLabel.setEnabled(true);
   	adaptee.locationNameField.setEnabled(false);
   	adaptee.locationNameLabel.setEnabled(false);
   	adaptee.collectionIdField.setEnabled(false);
   	adaptee.collectionIdLabel.setEnabled(false);
	adaptee.DropButton.setEnabled(true);
	adaptee.dynamicSectionsField.setEnabled(!adaptee.DropButton.isSelected());
	adaptee.dynamicSectionsLabel.setEnabled(!adaptee.DropButton.isSelected());
    	adaptee.handleModifyButtonActivation();
   }
}
