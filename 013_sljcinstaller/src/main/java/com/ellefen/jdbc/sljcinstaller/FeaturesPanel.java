/*
 * Lets the user choose which features to install and a target directory, then hands those choices
 * to the confirmation card. The check boxes and the directory field are built once in jbInit, and
 * the "..." chooser button fills the field with a canonical path. Next advances the shared
 * CardLayout and pushes the current selections into the ConfirmationPanel, which must be attached
 * through setConfirmationPanel beforehand. ConfirmationPanel later reads these same
 * package-visible controls directly when installing, so they are state shared between the two
 * cards.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class FeaturesPanel extends JPanel {
    JLabel installDirLabel;
    JButton installDirButton;
    JButton backButton;
    JButton nextButton; 
    JButton cancelButton;
    JCheckBox createRarCheckBox;
    JCheckBox installSLClientCheckBox;
    JCheckBox installToolsCheckBox;
    JCheckBox installBooksCheckBox;
    JCheckBox installProxyCheckBox;
    JTextArea featureText;
    JTextField installDirField;
    JPanel buttonPanel;
    JPanel checkBoxPanel;
    JPanel featureTextPanel;
    JPanel installDirPanel;
    Font labelFont;
    /**
     * Set only when a directory is picked through the chooser; typed edits to installDirField do
     * not update it, and Next and Install read the field instead.
     */
    public String installDirString = "";
    /**
     * Reused across clicks, so the chooser reopens in the last directory browsed.
     */
    private final JFileChooser fc = new JFileChooser();
    /**
     * Receives the selections on Next; it is null until setConfirmationPanel is called.
     */
    ConfirmationPanel confirmationPanel;
    
    public FeaturesPanel() {
        try  {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        try  {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.setBackground(Color.white);
        featureText = new JTextArea();
        featureText.setText("Select the features that you want to install.\nWhen completed, click Next to continue.");
        featureText.setSize(new Dimension(50, 50));
        featureText.setFont(new Font("Dialog", 1, 14));
        featureText.setMargin(new Insets(20, 20, 20, 20));
        featureTextPanel = new JPanel();
        featureTextPanel.setSize(new Dimension(50, 50));
        featureTextPanel.add(featureText);
        featureTextPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        featureTextPanel.setBackground(Color.white);
        // Checked and disabled, so the user cannot clear it.
        installSLClientCheckBox = new JCheckBox("Install DataDirect SequeLink\u00AE for JDBC Driver", true);
        installSLClientCheckBox.setBackground(Color.white);
        installSLClientCheckBox.setEnabled(false);
        // Defaults: adapter, tools and proxy start checked, and books starts unchecked.
        createRarCheckBox = new JCheckBox("Create JCA Resource Adapter", true);
        createRarCheckBox.setBackground(Color.white);
        installToolsCheckBox = new JCheckBox("Install Developer's Tools", true);
        installToolsCheckBox.setBackground(Color.white);
        installBooksCheckBox = new JCheckBox("Install DataDirect SequeLink\u00AE Online Books", false);
        installBooksCheckBox.setBackground(Color.white);
        installProxyCheckBox = new JCheckBox("Install Proxy Server", true);
        installProxyCheckBox.setBackground(Color.white);
        checkBoxPanel = new JPanel();
        checkBoxPanel.setPreferredSize(new Dimension(400, 150));
        checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.Y_AXIS));
        checkBoxPanel.setBackground(Color.white);
        // The order of these add calls sets the on-screen order of the check boxes.
        checkBoxPanel.add(installSLClientCheckBox);
        checkBoxPanel.add(installToolsCheckBox);
        checkBoxPanel.add(installProxyCheckBox);
        checkBoxPanel.add(createRarCheckBox);
        checkBoxPanel.add(installBooksCheckBox);
        labelFont = new Font("Dialog", 1, 12);
        // LEADING alignment keeps the label, field and chooser button left-aligned on one row.
        FlowLayout layout = new FlowLayout();
        layout.setAlignment(FlowLayout.LEADING);
        installDirLabel = new JLabel("Install Directory:");
        installDirLabel.setFont(labelFont);
        installDirLabel.setPreferredSize(new Dimension(150, 17));
        installDirLabel.setMaximumSize(new Dimension(150, 17));
        installDirButton = new JButton("...");
        installDirButton.setMinimumSize(new Dimension(30, 21));
        installDirButton.setPreferredSize(new Dimension(30, 21));
        installDirField = new JTextField();
        // Defaults to the JVM's working directory, taken from user.dir.
        installDirField.setText(System.getProperty("user.dir").toString());
        installDirField.setPreferredSize(new Dimension(190, 21));
        installDirPanel = new JPanel(layout);
        installDirPanel.setBackground(Color.white);
        installDirPanel.setBorder(BorderFactory.createEmptyBorder(30, 10, 30, 10));
        installDirPanel.add(installDirLabel);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        installDirPanel.add(installDirField);
        installDirPanel.add(installDirButton);
        installDirButton.addActionListener(new FeaturesPanel_installDirButton_actionAdapter(this));
        backButton = new JButton("Back");
        backButton.addActionListener(new FeaturesPanel_backButton_actionAdapter(this));
        nextButton = new JButton("Next");
        nextButton.addActionListener(new FeaturesPanel_nextButton_actionAdapter(this));
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new FeaturesPanel_cancelButton_actionAdapter(this));
        buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.setBackground(Color.white);
        buttonPanel.add(backButton);
        buttonPanel.add(nextButton);
        buttonPanel.add(cancelButton);
        this.add(featureTextPanel);
        this.add(checkBoxPanel);
        this.add(installDirPanel);
        this.add(buttonPanel);

    }

    /**
     * Must be called before Next is pressed, because nextButton_actionPerformed dereferences this
     * field.
     */
    public void setConfirmationPanel(ConfirmationPanel confirmationPanel) {
        this.confirmationPanel = confirmationPanel;
    }
    
    void backButton_actionPerformed(ActionEvent e) {
        ((CardLayout)(MainFrame.contentPane.getLayout())).previous(MainFrame.contentPane);
    }

    /**
     * Switches cards first and then refreshes the confirmation list from the check box states and
     * field text at this click, passing createRarCheckBox as the adapter flag.
     */
    void nextButton_actionPerformed(ActionEvent e) {
        ((CardLayout)(MainFrame.contentPane.getLayout())).next(MainFrame.contentPane);
        confirmationPanel.updateSelections(installSLClientCheckBox.isSelected(), 
                                           installToolsCheckBox.isSelected(), 
                                           createRarCheckBox.isSelected(),
                                           installBooksCheckBox.isSelected(), 
                                           installProxyCheckBox.isSelected(),
                                           installDirField.getText());
    }

    void installDirButton_actionPerformed(ActionEvent e) {
        // Reapplies directories-only mode before each open, so only folders can be approved.
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = fc.showOpenDialog(this); 
        // Cancelling the dialog or getting an error leaves the field unchanged.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try  {
                // getCanonicalPath resolves relative parts and symbolic links; if it throws
                // IOException, both the field and installDirString keep their old values.
                installDirField.setText(fc.getSelectedFile().getCanonicalPath());
                installDirString = installDirField.getText();
            }
            catch (IOException ex) {}
        }
    }

    /**
     * Exits the JVM with status 0 only after the user confirms.
     */
    void cancelButton_actionPerformed(ActionEvent e) {
        if (cancelConfirmed() == true)
            System.exit(0);
        else
            return;
    }
    
    /**
     * Same dialog as on the confirmation card: index 0 (" Yes") equals YES_OPTION and returns
     * true, while "No" (1) or closing the dialog (-1) returns false.
     */
    private boolean cancelConfirmed() {
        if (JOptionPane.showOptionDialog(this, "Do you really want to Cancel?", 
                                         "Cancel Confirmation", JOptionPane.YES_NO_OPTION, 
                                         JOptionPane.QUESTION_MESSAGE, null, 
                                         new Object[] {" Yes", "No"}, 
                                         "Yes") == JOptionPane.YES_OPTION) {
            return true;
        }
        else {
            return false;
        }
    }
}
