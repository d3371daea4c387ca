/*
 * Forwards Next button clicks to the WelcomePanel passed in, which moves the installer to its next
 * card.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WelcomePanel_nextButton_actionAdapter implements ActionListener {
  WelcomePanel adaptee;

  WelcomePanel_nextButton_actionAdapter(WelcomePanel adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.nextButton_actionPerformed(e);
  }
}
