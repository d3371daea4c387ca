/*
 * Builds the installer's first screen: a white, vertically stacked panel holding a fixed-size
 * logo, a read-only welcome message and Next and Cancel buttons. The buttons reach this panel
 * through two adapter listeners, which call back into its package-private handlers. Next advances
 * the card layout of the static content pane held by MainFrame, so that pane must be set and must
 * use a CardLayout before the first click. Cancel asks for confirmation and ends the JVM on Yes.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;

// Welcome screen of the installer: logo, welcome text and Next/Cancel buttons.
public class WelcomePanel extends JPanel {
 JButton nextButton, cancelButton; 
 JPanel buttonPanel, welcomeTextPanel, labelPanel;
 JTextPane welcomeText;
 JLabel ellefenImage;
	
  public WelcomePanel() {
    try {
      // Any exception while building the components is only printed, so a failure leaves the panel
      // partly built instead of stopping construction.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }


  private void jbInit() throws Exception {
     
     try {
        // UIManager is global, so this changes the look and feel for every component created
        // afterwards; if it fails, the current look and feel stays.
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
     }
     catch (Exception e) {
        e.printStackTrace();
     }

     // the BoxLayout manager arranges components vertically
	this.setSize(new Dimension(500, 500));
     this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
     this.setBackground(Color.white);

	// text for welcome screen
     welcomeText = new JTextPane();
     welcomeText.setText("Welcome to the DataDirect SequeLink\u00AE for JDBC 5.5 setup.\nThe setup will install your selections.  To continue, click Next.");
	welcomeText.setEditable(false);
	welcomeText.setSize(new Dimension(100, 100));

     // Style 1 is Font.BOLD.
     welcomeText.setFont(new java.awt.Font("Dialog", 1, 14));

     // 400 x 200 DataDirect logo image
     ellefenImage = new JLabel( new ImageIcon(
     Toolkit.getDefaultToolkit().createImage
	(
	 ( mainFrameClass == null ? mainFrameClass = 
	        classForName("com.ellefen.jdbc.sljcinstaller.MainFrame"): mainFrameClass).getResource("ddlogo.gif"))));
     
     // Setting minimum, maximum and preferred to the same 400 x 200 size stops the vertical
     // BoxLayout from stretching or shrinking the logo. The image resource is found relative to
     // the MainFrame class, whose Class object is cached in mainFrameClass on first use.
     ellefenImage.setMinimumSize(new Dimension(400, 200));
     ellefenImage.setMaximumSize(new Dimension(400, 200));
     ellefenImage.setPreferredSize(new Dimension(400, 200));
     ellefenImage.setBackground( Color.white);
	
	// panel for DataDirect logo image
	labelPanel = new  JPanel();
	labelPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	labelPanel.setSize(new Dimension(400, 200));
	labelPanel.setMinimumSize(new Dimension(400, 200));
	labelPanel.setMaximumSize(new Dimension(400, 200));
	labelPanel.setPreferredSize(new Dimension(400, 200));
     labelPanel.setBackground( Color.white);
	labelPanel.add(ellefenImage);

     nextButton = new JButton("Next");
     nextButton.addActionListener(new WelcomePanel_nextButton_actionAdapter(this));
     nextButton.setSelected(false);
     
     cancelButton = new JButton("Cancel");
     cancelButton.addActionListener(new WelcomePanel_cancelButton_actionAdapter(this));
     
     // Panel for Cancel and Next Buttons
     buttonPanel = new JPanel();
     buttonPanel.setBackground( Color.white);
     buttonPanel.add(nextButton);
     buttonPanel.add(cancelButton);
     
     // Panel for welcome text
     welcomeTextPanel = new JPanel();
     welcomeTextPanel.setSize(new Dimension(100, 100));
     welcomeTextPanel.add(welcomeText);
	welcomeTextPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
     welcomeTextPanel.setBackground( Color.white);
	
     // sub-panels are stacked top to bottom
     this.add(labelPanel);
     this.add(welcomeTextPanel);
     this.add(buttonPanel);    
     
  }


  // shows the next card of the MainFrame's card layout
  void nextButton_actionPerformed(ActionEvent e) {
     
     // The cast throws ClassCastException if the pane's layout is not a CardLayout. On the last
     // card, next wraps around to the first card.
     Container contentPane = MainFrame.contentPane;
     CardLayout cl =
       (CardLayout)contentPane.getLayout();
     cl.next(contentPane);
  }

  
 void cancelButton_actionPerformed(ActionEvent e) { 
     // System.exit ends the whole JVM with status 0.
     if (cancelConfirmed() == true){
         System.exit(0);
    }
 }
 
  
  private boolean cancelConfirmed(){
       Object[] options = { " Yes", "No"  };
       int choice = JOptionPane.showOptionDialog(
                                             this,
                                             "Do you really want to Cancel?", 
                                             "Cancel Confirmation",
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE,
                                             null,
                                             options,
                                             "Yes"  );
          // showOptionDialog returns the index of the chosen option, and YES_OPTION is 0, so only
          // the first button counts as yes. Closing the dialog returns CLOSED_OPTION, which is
          // treated as No.
          if(choice == JOptionPane.YES_OPTION){
              return true;
          }
          else{
              return false;
          }
    }
   
    /**
     * Filled lazily by the image lookup so the class-name search runs only once.
     */
    static Class mainFrameClass;
    /**
     * Rethrows a failed lookup as NoClassDefFoundError, an unchecked Error, so callers need not
     * declare or catch ClassNotFoundException.
     */
    static Class classForName( String name) { try { return Class.forName( name); } catch ( ClassNotFoundException x) { throw new NoClassDefFoundError( x.getMessage()); } }


}
