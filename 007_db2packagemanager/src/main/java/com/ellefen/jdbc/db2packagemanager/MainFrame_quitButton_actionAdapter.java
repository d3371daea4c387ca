/*
 * Forwards Quit clicks to quitButton_actionPerformed, which exits only after the user confirms
 * Yes.
 */
package com.ellefen.jdbc.db2packagemanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainFrame_quitButton_actionAdapter implements ActionListener
{
   MainFrame adaptee;

   MainFrame_quitButton_actionAdapter(MainFrame adaptee)
   {
        this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
       adaptee.quitButton_actionPerformed(e);
   }
}
