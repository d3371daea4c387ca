/*
 * Builds the installer window as a fixed 500x500, non-resizable frame whose content pane uses a
 * CardLayout. It holds five panels in this order: welcome, license, features, confirmation and
 * finish. The content pane is kept in a static field so panels can flip cards with next and
 * previous, which makes the order of the add calls the order of navigation.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class MainFrame extends JFrame {

    //Names of the panels in the card layout

    final static String WELCOMEPANEL = "Welcome";
    /**
     * These names are the keys under which each card is added to the layout.
     */
    final static String LICENSEPANEL = "License Agreement";
    final static String FEATURESPANEL = "Features";
    final static String CONFIRMATIONPANEL = "Confirmation";
    final static String FINISHPANEL = "Finish";

    /**
     * Set in jbInit; the panels read it to navigate, and it holds the most recently built frame's
     * content pane.
     */
    static Container contentPane;

    JPanel welcome;
    JPanel license;
    JPanel features;
    JPanel confirmation;
    JPanel finish;

    public MainFrame() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        contentPane = getContentPane();
        contentPane.setLayout(new CardLayout());
        this.setSize(new Dimension(500, 500));
        this.setTitle("DataDirect SequeLink\u00ae for JDBC 5.5 Installer");
        this.setBackground(Color.white);
        this.setResizable(false);
        this.setIconImage(Toolkit.getDefaultToolkit().createImage(MainFrame.class.getResource("icon.gif")));

        welcome = new WelcomePanel();
        license = new LicensePanel();
        features = new FeaturesPanel();
        // The confirmation panel takes the features panel at construction, and the features panel
        // receives the confirmation panel right after, so each holds a reference to the other
        // before any card is shown.
        confirmation = new ConfirmationPanel((FeaturesPanel) features);
        ((FeaturesPanel) features).setConfirmationPanel((ConfirmationPanel) confirmation);
        finish = new FinishPanel();

        contentPane.add(welcome, WELCOMEPANEL);
        contentPane.add(license, LICENSEPANEL);
        contentPane.add(features, FEATURESPANEL);
        contentPane.add(confirmation, CONFIRMATIONPANEL);
        contentPane.add(finish, FINISHPANEL);
    }
}
