/*
 * Forwards Install clicks to ConfirmationPanel.installButton_actionPerformed on the panel given at
 * construction, which starts the extraction.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfirmationPanel_installButton_actionAdapter implements ActionListener {
  ConfirmationPanel adaptee;

  ConfirmationPanel_installButton_actionAdapter(ConfirmationPanel adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.installButton_actionPerformed(e);
  }
}
