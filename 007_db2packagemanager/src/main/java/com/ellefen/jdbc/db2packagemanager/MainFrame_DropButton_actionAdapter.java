/*
 * Handles the Drop button by clearing both action flags, which modifyButton_actionPerformed reads
 * as a drop. Dynamic sections is disabled unless AS/400 is selected, where it is already disabled.
 */
package com.ellefen.jdbc.db2packagemanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainFrame_DropButton_actionAdapter implements ActionListener
{
   MainFrame adaptee;
   MainFrame_DropButton_actionAdapter(MainFrame adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
        adaptee.createPackage=false;
        adaptee.replacePackage=false;
        if(!adaptee.isAS400)
        {
           adaptee.dynamicSectionsField.setEnabled(false);
           adaptee.dynamicSectionsLabel.setEnabled(false);
        }

   }
}
