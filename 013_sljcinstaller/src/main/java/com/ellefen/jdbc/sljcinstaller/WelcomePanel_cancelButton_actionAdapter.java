/*
 * Forwards Cancel button clicks to the WelcomePanel passed in, which asks for confirmation before
 * exiting.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WelcomePanel_cancelButton_actionAdapter implements ActionListener {
  WelcomePanel adaptee;

  WelcomePanel_cancelButton_actionAdapter(WelcomePanel adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.cancelButton_actionPerformed(e);
  }
}
