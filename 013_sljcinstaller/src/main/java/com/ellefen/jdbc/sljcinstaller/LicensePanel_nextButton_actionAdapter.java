/*
 * Forwards action events from the license panel's Next button to its nextButton_actionPerformed
 * handler, holding a reference to that panel.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LicensePanel_nextButton_actionAdapter
        implements ActionListener {
    LicensePanel adaptee;

    LicensePanel_nextButton_actionAdapter(LicensePanel adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.nextButton_actionPerformed(e);
    }
}
