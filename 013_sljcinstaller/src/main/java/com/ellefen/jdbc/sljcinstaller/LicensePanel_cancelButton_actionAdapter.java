/*
 * Forwards action events from the license panel's Cancel button to cancelButton_actionPerformed,
 * which exits only after the user confirms.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LicensePanel_cancelButton_actionAdapter
        implements ActionListener {
    LicensePanel adaptee;

    LicensePanel_cancelButton_actionAdapter(LicensePanel adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.cancelButton_actionPerformed(e);
    }
}
