/*
 * Forwards Back clicks on the features card to FeaturesPanel.backButton_actionPerformed on the
 * panel given at construction.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FeaturesPanel_backButton_actionAdapter implements ActionListener {
  FeaturesPanel adaptee;

  FeaturesPanel_backButton_actionAdapter(FeaturesPanel adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.backButton_actionPerformed(e);
  }
}
