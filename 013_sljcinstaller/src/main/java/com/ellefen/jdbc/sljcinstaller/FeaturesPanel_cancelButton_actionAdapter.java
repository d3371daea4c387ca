/*
 * Forwards Cancel clicks on the features card to FeaturesPanel.cancelButton_actionPerformed on the
 * panel given at construction.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FeaturesPanel_cancelButton_actionAdapter implements ActionListener {
  FeaturesPanel adaptee;

  FeaturesPanel_cancelButton_actionAdapter(FeaturesPanel adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.cancelButton_actionPerformed(e);
  }
}
