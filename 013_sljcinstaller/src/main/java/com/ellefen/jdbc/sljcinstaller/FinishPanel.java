/*
 * Shows the last wizard card, which tells the user that installation succeeded and offers a single
 * Finish button that ends the program. The message pane and the button sit in two white panels
 * stacked by the default flow layout. The click reaches finishButton_actionPerformed through a
 * separate adapter listener.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;

public class FinishPanel extends JPanel {
    JButton finishButton;
    JPanel buttonPanel;
    JPanel finishPanel;
    JTextPane finishText;

    public FinishPanel() {
    	try  {
    	    jbInit();
    	}
    	catch (Exception e) {
    	    e.printStackTrace();
    	}
    }

	private void jbInit() throws Exception {
	    // If the cross-platform look and feel cannot be set, the error is printed and the card is
	    // still built.
	    try {
	        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    this.setBackground(Color.white);
	    finishText = new JTextPane();
	    finishText.setBackground(Color.white);
	    finishText.setText("You have successfully installed the features you have chosen.\nClick Finish to exit the installation program.");
	    finishText.setFont(new Font("Dialog", 1, 14));
	    finishPanel = new JPanel();
	    finishPanel.setBackground(Color.white);
	    finishPanel.setSize(new Dimension(400, 400));
	    // Large empty borders above and below push the message toward the middle of the card.
	    finishPanel.setBorder(BorderFactory.createEmptyBorder(100, 0, 150, 0));
	    finishPanel.add(finishText);
	    finishButton = new JButton("Finish");
	    finishButton.addActionListener(new FinishPanel_finishButton_actionAdapter(this));
	    buttonPanel = new JPanel(new FlowLayout());
	    buttonPanel.setBackground(Color.white);
	    buttonPanel.add(finishButton);
	    this.add(finishPanel);
	    this.add(buttonPanel);
	}
	    
    void finishButton_actionPerformed(ActionEvent e) {
        // Ends the whole JVM with status 0.
        System.exit(0);
    }   
}
