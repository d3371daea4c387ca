/*
 * Handles the AS/400 platform button. It marks the frame as non-UDB and AS/400 and swaps the
 * database name field for location and collection. It resets dynamic sections to "200" and
 * disables that field, forces the Create action and disables Drop. It then rechecks Modify
 * Package, because the required fields differ by platform.
 */
package com.ellefen.jdbc.db2packagemanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainFrame_AS400Button_actionAdapter implements ActionListener
{
   MainFrame adaptee;
   MainFrame_AS400Button_actionAdapter(MainFrame adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
        adaptee.isUDB=false;
        adaptee.isAS400=true;
   	adaptee.databaseNameField.setEnabled(false);
   	adaptee.databaseNameLabel.setEnabled(false);
   	adaptee.locationNameField.setEnabled(true);
   	adaptee.locationNameLabel.setEnabled(true);
   	adaptee.collectionIdField.setEnabled(true);
   	adaptee.collectionIdLabel.setEnabled(true);

        // The reset matters because the disabled field's text still feeds the URL and the enable
        // check.
        adaptee.dynamicSectionsField.setText("200");
        adaptee.dynamicSectionsField.setEnabled(false);
        adaptee.dynamicSectionsLabel.setEnabled(false);

	if(!adaptee.createPackage)
	{
	   adaptee.createPackage=true;
	   adaptee.CreateButton.setSelected(true);
	}

	adaptee.DropButton.setEnabled(false);
    	adaptee.handleModifyButtonActivation();
   }
}
