/*
 * Handles the OS/390 button. It clears both platform flags, enables location, collection and
 * dynamic sections, and disables the database name. It forces Create if Drop or Replace was
 * chosen, disables Drop, then rechecks Modify Package against the non-UDB rules.
 */
package com.ellefen.jdbc.db2packagemanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainFrame_MVSButton_actionAdapter implements ActionListener
{
   MainFrame adaptee;
   MainFrame_MVSButton_actionAdapter(MainFrame adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
        adaptee.isUDB=false;
        adaptee.isAS400=false;
   	adaptee.databaseNameField.setEnabled(false);
   	adaptee.databaseNameLabel.setEnabled(false);
   	adaptee.locationNameField.setEnabled(true);
   	adaptee.locationNameLabel.setEnabled(true);
   	adaptee.collectionIdField.setEnabled(true);
   	adaptee.collectionIdLabel.setEnabled(true);
   	adaptee.dynamicSectionsField.setEnabled(true);
   	adaptee.dynamicSectionsLabel.setEnabled(true);

	// After Replace, createPackage is false, so the selection switches to Create. replacePackage
	// keeps its value, but the URL builder tests createPackage first.
	if(!adaptee.createPackage)
	{
	   adaptee.createPackage=true;
	   adaptee.CreateButton.setSelected(true);
	   adaptee.dynamicSectionsField.setEnabled(true);
	   adaptee.dynamicSectionsLabel.setEnabled(true);
	}

	adaptee.DropButton.setEnabled(false);
    	adaptee.handleModifyButtonActivation();
   }
}
