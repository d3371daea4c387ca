/*
 * Forwards action events from the license panel's Back button to its backButton_actionPerformed
 * handler, holding a reference to that panel.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LicensePanel_backButton_actionAdapter
        implements ActionListener {
    LicensePanel adaptee;

    LicensePanel_backButton_actionAdapter(LicensePanel adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.backButton_actionPerformed(e);
    }
}
