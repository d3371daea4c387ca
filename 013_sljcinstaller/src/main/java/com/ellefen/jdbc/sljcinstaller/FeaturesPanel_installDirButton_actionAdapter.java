/*
 * Forwards clicks on the "..." button to FeaturesPanel.installDirButton_actionPerformed, which
 * opens the directory chooser.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FeaturesPanel_installDirButton_actionAdapter implements ActionListener {
  FeaturesPanel adaptee;

  FeaturesPanel_installDirButton_actionAdapter(FeaturesPanel adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.installDirButton_actionPerformed(e);
  }
}
