/*
 * Forwards Next clicks on the features card to FeaturesPanel.nextButton_actionPerformed on the
 * panel given at construction.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FeaturesPanel_nextButton_actionAdapter implements ActionListener {
  FeaturesPanel adaptee;

  FeaturesPanel_nextButton_actionAdapter(FeaturesPanel adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.nextButton_actionPerformed(e);
  }
}
