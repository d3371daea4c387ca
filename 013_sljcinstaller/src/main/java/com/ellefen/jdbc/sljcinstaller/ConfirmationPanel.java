/*
 * Shows the features picked on the previous wizard card, runs the extraction when Install is
 * pressed, and moves the shared card layout forward when the extraction finishes. FeaturesPanel
 * calls updateSelections on Next to fill the list. The Install handler builds a JarExtractor from
 * FeaturesPanel's controls and starts it, and a 10 ms Swing timer then polls its progress into a
 * bar. Back and Cancel either change card or exit, and each of the three buttons reaches this
 * class through its own adapter listener. The timer listener reads fields that
 * installButton_actionPerformed sets, so it only works after an Install click.
 */
package com.ellefen.jdbc.sljcinstaller;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Built from four sections stacked by the panel's default flow layout: the prompt text, the
 * selection list, the progress area and the buttons.
 */
public class ConfirmationPanel extends JPanel {
    public JCheckBox test;
    JButton backButton;
    JButton installButton;
    JButton cancelButton;
    JPanel buttonPanel;
    JPanel confirmationTextPanel;
    JPanel selectionPanel;
    JPanel installProgressPanel;
    JTextArea confirmationText;
    JTextPane installClientPane;
    JTextPane installToolsPane;
    JTextPane installAdapterPane;
    JTextPane installBooksPane;
    JTextPane installProxyPane;
    JTextPane installDirStringPane;
    JTextPane installDirPane;
    public JTextPane installDirText;
    public String installDirString;
    /**
     * Source of the values used at install time; the Install handler reads its controls directly
     * rather than the text shown in this panel.
     */
    FeaturesPanel featuresPanel;
    /**
     * Created anew on each Install click and polled by TimerListener; it is null until the first
     * click.
     */
    JarExtractor extractJarFile;
    /**
     * Its range runs from 0 to the extractor's task length, so getCurrent values map straight onto
     * the bar.
     */
    JProgressBar installProgress;
    /**
     * Fires every 10 ms on the event dispatch thread; Install starts it and TimerListener stops it
     * once the extractor reports done.
     */
    private final Timer timer = new Timer(10, new TimerListener());
    private static final int ONE_SECOND = 1000;
    private JarExtractor jarExtractorTask;

    public ConfirmationPanel(FeaturesPanel featuresPanel) {
        this.featuresPanel = featuresPanel;
        // Errors while building the layout are printed and swallowed, so construction of the
        // wizard still completes.
        try  {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        try {
            // Switches the global look and feel to the cross-platform one; if that fails, the
            // current look and feel stays and the error is only printed.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.setBackground(Color.white);
        confirmationText = new JTextArea();
        confirmationText.setText("You have chosen to install the following features.\nIf incorrect, click Back to make changes.");
        confirmationText.setSize(new Dimension(50, 50));
        confirmationText.setFont(new Font("Dialog", 1, 14));
        confirmationText.setMargin(new Insets(20, 20, 20, 20));
        confirmationTextPanel = new JPanel();
        confirmationTextPanel.setSize(new Dimension(50, 50));
        confirmationTextPanel.add(confirmationText);
        confirmationTextPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        confirmationTextPanel.setBackground(Color.white);
        installClientPane = new JTextPane();
        installToolsPane = new JTextPane();
        installAdapterPane = new JTextPane();
        installBooksPane = new JTextPane();
        installProxyPane = new JTextPane();
        installDirStringPane = new JTextPane();
        installDirPane = new JTextPane();
        selectionPanel = new JPanel();
        // A Y_AXIS box layout stacks the chosen feature lines vertically, in the order they are
        // added.
        selectionPanel.setLayout(new BoxLayout(selectionPanel, BoxLayout.Y_AXIS));
        selectionPanel.setBackground(Color.white);
        selectionPanel.setSize(new Dimension(400, 200));
        selectionPanel.setPreferredSize(new Dimension(400, 200));
        installProgressPanel = new JPanel();
        installProgressPanel.setBackground(Color.white);
        installProgressPanel.setSize(new Dimension(400, 50));
        installProgressPanel.setPreferredSize(new Dimension(400, 50));
        backButton = new JButton("Back");
        backButton.addActionListener(new ConfirmationPanel_backButton_actionAdapter(this));
        installButton = new JButton("Install");
        installButton.addActionListener(new ConfirmationPanel_installButton_actionAdapter(this));
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ConfirmationPanel_cancelButton_actionAdapter(this));
        buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.setBackground(Color.white);
        buttonPanel.add(backButton);
        buttonPanel.add(installButton);
        buttonPanel.add(cancelButton);
        this.add(confirmationTextPanel);
        this.add(selectionPanel);
        this.add(installProgressPanel);
        this.add(buttonPanel);
    }

    /**
     * Rebuilds the selection list from the flags: each pane is added when its flag is true and
     * removed otherwise. Container.add first detaches a component from its current parent, so
     * re-adding a pane moves it to the end instead of duplicating it. Because every wanted pane is
     * re-added in a fixed order, the list reads client, tools, proxy, adapter, books, then the
     * directory. Removing a pane that is not present does nothing, and installDir must not be
     * null.
     */
    public void updateSelections(boolean installClient, boolean installTools,
            boolean installAdapter, boolean installBooks, 
            boolean installProxy, String installDir) {
        if (installClient == true) {
            installClientPane.setText("DataDirect SequeLink\u00AE for JDBC Driver");
            selectionPanel.add(installClientPane);
            selectionPanel.validate();
            selectionPanel.repaint();
        }
        else {
            selectionPanel.remove(installClientPane);
        }        
        if (installTools == true) {
            installToolsPane.setText("Developer's Tools");
            selectionPanel.add(installToolsPane);
            selectionPanel.validate();
            selectionPanel.repaint();
        }
        else {
            selectionPanel.remove(installToolsPane);
        }
        if (installProxy == true) {
            installProxyPane.setText("Proxy Server");  
            selectionPanel.add(installProxyPane);
            selectionPanel.validate();
            selectionPanel.repaint();
        }  
        else {
            selectionPanel.remove(installProxyPane);
        }
        if (installAdapter == true) {
            installAdapterPane.setText("JCA Resource Adapter");     
            selectionPanel.add(installAdapterPane);
            selectionPanel.validate();
            selectionPanel.repaint();
        } 
        else {
            selectionPanel.remove(installAdapterPane);
        }  
        if (installBooks == true) {
            installBooksPane.setText("DataDirect SequeLink\u00AE Online Books"); 
            selectionPanel.add(installBooksPane);
            selectionPanel.validate();
            selectionPanel.repaint();
        }                   
        else {
            selectionPanel.remove(installBooksPane);
        }
        // An empty path hides both the directory heading and its value; for installDir "/opt/x",
        // the bold heading appears with 20 px of top spacing, followed by the path.
        if (!installDir.equals("")) {
            installDirPane.setText("Installation Directory:");
            installDirPane.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
            installDirPane.setFont(new Font("Dialog", 1, 14));
            installDirStringPane.setText(installDir);
            selectionPanel.add(installDirPane);
            selectionPanel.add(installDirStringPane);
            selectionPanel.validate();
            selectionPanel.repaint();
        }
        else {
            selectionPanel.remove(installDirPane);
            selectionPanel.remove(installDirStringPane);
        }
        // This last validate and repaint covers the case where only removals happened and no
        // branch above refreshed the panel.
        selectionPanel.validate();
        selectionPanel.repaint();   
    }
    
    /**
     * Steps the CardLayout shared on MainFrame.contentPane back by one card.
     */
    void backButton_actionPerformed(ActionEvent e) {
        ((CardLayout)(MainFrame.contentPane.getLayout())).previous(MainFrame.contentPane);        
    }

    void installButton_actionPerformed(ActionEvent e) {
        // Stays disabled until the timer sees completion, so a second click cannot start another
        // extraction while one is running.
        installButton.setEnabled(false);
        // The values come from FeaturesPanel's controls as they stand at the moment of the click.
        extractJarFile = new JarExtractor(featuresPanel.installDirField.getText(), featuresPanel.installToolsCheckBox.isSelected(), featuresPanel.installBooksCheckBox.isSelected(), 
        		featuresPanel.installProxyCheckBox.isSelected(), featuresPanel.createRarCheckBox.isSelected());
        installProgress = new JProgressBar(0, extractJarFile.getLengthOfTask());
        installProgress.setStringPainted(true);        
        installProgressPanel.add(installProgress);
        // validate lays out the newly added bar so it appears before extraction starts.
        installProgressPanel.validate();
        installProgressPanel.repaint();
        extractJarFile.go();
        // The extractor and the bar must exist before the timer starts, because every tick reads
        // both.
        timer.start();
    }

    /**
     * Exits the whole JVM with status 0 only after the user confirms; otherwise the wizard stays
     * on this card.
     */
    void cancelButton_actionPerformed(ActionEvent e) {
        if (cancelConfirmed() == true)
            System.exit(0);
        else
            return;
    }
    
    /**
     * showOptionDialog returns the index of the chosen button. The first option, " Yes", gives 0,
     * which equals YES_OPTION, so the method returns true. "No" gives 1 and closing the dialog
     * gives CLOSED_OPTION (-1); both return false.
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
    
    /**
     * Runs on each timer tick: it copies the extractor's current count into the bar, and on
     * completion it stops polling, re-enables Install and advances to the next card.
     */
    class TimerListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            installProgress.setValue(extractJarFile.getCurrent());
            if (extractJarFile.done()) {
                timer.stop();
                installButton.setEnabled(true);
                try  {
                    // Pauses the event dispatch thread for two seconds before advancing; an
                    // interruption is swallowed and the card switch goes ahead.
                    Thread.sleep(2000, 0);
                }
                catch (Exception e) {}
                ((CardLayout)(MainFrame.contentPane.getLayout())).next(MainFrame.contentPane);        
            }
        }
    }
}
