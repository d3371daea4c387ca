/*
 * Forwards Finish clicks to FinishPanel.finishButton_actionPerformed on the panel given at
 * construction, which exits the program.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FinishPanel_finishButton_actionAdapter implements ActionListener {
  FinishPanel adaptee;

  FinishPanel_finishButton_actionAdapter(FinishPanel adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.finishButton_actionPerformed(e);
  }
}
