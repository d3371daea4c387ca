/*
 * Forwards Modify Package clicks to modifyButton_actionPerformed, which builds the URL and opens
 * the connection.
 */
package com.ellefen.jdbc.db2packagemanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainFrame_modifyButton_actionAdapter implements ActionListener
{
    MainFrame adaptee;

    MainFrame_modifyButton_actionAdapter(MainFrame adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.modifyButton_actionPerformed(e);
    }
}
