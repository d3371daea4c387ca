/*
 * Builds the license-agreement card of the wizard: a read-only HTML view of the classpath resource
 * license.htm, an accept/decline radio pair and Back, Next and Cancel buttons. Next starts
 * disabled and is enabled only while the accept button is selected. Back and Next move through the
 * card layout held in MainFrame's static contentPane, so they work only after MainFrame has
 * installed that layout and added its panels. Each button's events arrive through a small adapter
 * class that forwards to a package-private handler here.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.text.html.HTMLEditorKit;

public class LicensePanel extends JPanel {
    JButton backButton;
    JButton nextButton;
    JButton cancelButton;
    JRadioButton yesRadioButton;
    JRadioButton noRadioButton;
    JPanel buttonPanel;
    JPanel licensePanel;
    JPanel radioButtonPanel;
    JEditorPane licenseEditorPane;
    JScrollPane licenseScrollPane;
    ButtonGroup buttonGroup;

    public LicensePanel() {
        try {
            // Any exception from building the panel is only printed, so the panel may be left
            // partly built.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        try {
            // Sets the look and feel globally for components created afterwards; if that fails,
            // the default stays and construction continues.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        setBackground(Color.white);

        licenseEditorPane = new JEditorPane();
        licenseEditorPane.setEditable(false);
        licenseEditorPane.setBorder(new EtchedBorder());
        // Minimum, maximum and preferred sizes are all 475x300, so layouts cannot stretch or
        // shrink the text view; the scroll pane matches it.
        licenseEditorPane.setMinimumSize(new Dimension(475, 300));
        licenseEditorPane.setMaximumSize(new Dimension(475, 300));
        licenseEditorPane.setPreferredSize(new Dimension(475, 300));
        licenseEditorPane.setBounds(0, 0, 475, 300);

        licenseScrollPane = new JScrollPane();
        licenseScrollPane.setOpaque(true);
        licenseScrollPane.getViewport().add(licenseEditorPane);
        licenseScrollPane.setMinimumSize(new Dimension(475, 300));
        licenseScrollPane.setMaximumSize(new Dimension(475, 300));
        licenseScrollPane.setPreferredSize(new Dimension(475, 300));
        licenseScrollPane.setBounds(0, 0, 475, 300);

        licensePanel = new JPanel();
        licensePanel.setBorder(BorderFactory.createEtchedBorder());
        // The border panel is 20 pixels taller than the scroll pane it contains.
        licensePanel.setMinimumSize(new Dimension(475, 320));
        licensePanel.setMaximumSize(new Dimension(475, 320));
        licensePanel.setPreferredSize(new Dimension(475, 320));
        licensePanel.add(licenseScrollPane);

        try {
            // The HTML kit must be installed before read() so the stream is parsed as HTML rather
            // than plain text.
            licenseEditorPane.setEditorKit(new HTMLEditorKit());
            InputStream in = getClass().getResourceAsStream("license.htm");
            // Any exception while loading replaces the content with a short message instead of
            // aborting construction.
            licenseEditorPane.read(in, null);
        } catch (Exception e) {
            // Something went wrong here
            e.printStackTrace();
            licenseEditorPane.setText("Unable to load license agreement");
        }

        backButton = new JButton("Back");
        backButton.addActionListener(new LicensePanel_backButton_actionAdapter(this));

        nextButton = new JButton("Next");
        // Stays disabled until the user accepts, matching the decline button selected below.
        nextButton.setEnabled(false);
        nextButton.addActionListener(new LicensePanel_nextButton_actionAdapter(this));

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new LicensePanel_cancelButton_actionAdapter(this));

        yesRadioButton = new JRadioButton("I accept the terms in the license agreement.");
        yesRadioButton.setBackground(Color.white);
        // Both radio buttons share one handler through separate adapter instances.
        yesRadioButton.addActionListener(new LicensePanel_radioGroup_actionAdapter(this));

        noRadioButton = new JRadioButton("I do not accept the terms in the license agreement");
        noRadioButton.setBackground(Color.white);
        noRadioButton.setSelected(true);
        noRadioButton.addActionListener(new LicensePanel_radioGroup_actionAdapter(this));

        // The group makes the two choices mutually exclusive, so exactly one stays selected.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(yesRadioButton);
        buttonGroup.add(noRadioButton);

        // One column with as many rows as needed, one per radio button.
        radioButtonPanel = new JPanel(new GridLayout(0, 1));
        radioButtonPanel.setBackground(Color.white);
        radioButtonPanel.add(yesRadioButton);
        radioButtonPanel.add(noRadioButton);


        buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.setBackground(Color.white);
        buttonPanel.add(backButton);
        buttonPanel.add(nextButton);
        buttonPanel.add(cancelButton);

        // JPanel's default FlowLayout places the three parts in this order, wrapping when the
        // width runs out.
        add(licensePanel);
        add(radioButtonPanel);
        add(buttonPanel);
    }

    /**
     * Moves to the card added before this one in MainFrame, the welcome card.
     */
    void backButton_actionPerformed(ActionEvent e) {
        CardLayout cardLayout = (CardLayout) MainFrame.contentPane.getLayout();
        cardLayout.previous(MainFrame.contentPane);
    }

    /**
     * Moves to the card added after this one in MainFrame, the features card.
     */
    void nextButton_actionPerformed(ActionEvent e) {
        CardLayout cardLayout = (CardLayout) MainFrame.contentPane.getLayout();
        cardLayout.next(MainFrame.contentPane);
    }

    void cancelButton_actionPerformed(ActionEvent e) {
        // Exits the whole program only after the user confirms.
        if (cancelConfirmed()) {
            System.exit(0);

        }
    }

    /**
     * Both buttons fire this handler, so the state of Next is taken from whichever is now
     * selected.
     */
    void radioGroup_actionPerformed(ActionEvent e) {
        if (yesRadioButton.isSelected()) {
            nextButton.setEnabled(true);
        }

        if (noRadioButton.isSelected()) {
            nextButton.setEnabled(false);
        }
    }

    private boolean cancelConfirmed() {
        // With a custom options array, the result is the index of the chosen entry: 0 for the
        // first entry, 1 for No, or JOptionPane.CLOSED_OPTION (-1) if the dialog is closed.
        int choice = JOptionPane.showOptionDialog(this, "Do you really want to Cancel?",
                "Cancel Confirmation",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new Object[]{" Yes", "No"},
                "Yes");

        // YES_OPTION is 0, so only the first entry counts as confirmation; No or closing the
        // dialog returns false.
        if (choice == JOptionPane.YES_OPTION) {
            return true;
        }

        return false;
    }

}
