/*
 * Forwards action events from either license radio button to radioGroup_actionPerformed, which
 * enables or disables Next accordingly.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LicensePanel_radioGroup_actionAdapter
        implements ActionListener {
    LicensePanel adaptee;

    LicensePanel_radioGroup_actionAdapter(LicensePanel adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.radioGroup_actionPerformed(e);
    }
}
