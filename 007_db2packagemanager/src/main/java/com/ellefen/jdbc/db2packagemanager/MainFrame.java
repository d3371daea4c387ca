/*
 * Builds a fixed-size window with an HTML help pane on the left and, on the right, a form for
 * connection details, target platform and package action. Each text field's document reports edits
 * back to the frame. The frame enables the Modify Package button only when the fields required for
 * the selected platform are filled. Radio-button adapters in this package set the shared isUDB,
 * isAS400, createPackage and replacePackage flags and enable or disable fields. Pressing Modify
 * turns those flags and fields into a JDBC URL and opens a connection, then reports success or
 * each chained SQL error.
 */
package com.ellefen.jdbc.db2packagemanager;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MainFrame extends JFrame implements DocumentListener
{
      private static String footprint = "$Revision:   1.7.1.0  $";

      BorderLayout  borderLayout1  = new BorderLayout();
      JScrollPane   jScrollPane1   = new JScrollPane();
      JEditorPane   jEditorPane1   = new JEditorPane();
      JPanel        jMainPanel     = new JPanel();
      JPanel        jServerInfoPanel = new JPanel();
      JPanel        jBindInfoPanel = new JPanel();
      JPanel        jButtonPanel   = new JPanel();
      JButton       modifyButton;

      /**
       * The cap on each field's document bounds its length. Initial texts such as "50000", "200"
       * and "NULLID" are inserted through that document when the field is constructed, so each
       * must fit within its cap.
       */
      JTextField serverNameField=new JTextField(new CharacterLimitedDocument(128),null,0);
      JTextField portNumberField=new JTextField(new CharacterLimitedDocument(8),"50000",0);
      JTextField userIdField=new JTextField(new CharacterLimitedDocument(30),null,0);
      JTextField passwordField=new JPasswordField(new CharacterLimitedDocument(30),null,0);
      JTextField dynamicSectionsField=new JTextField(new CharacterLimitedDocument(4),"200",0);
      JTextField databaseNameField=new JTextField(new CharacterLimitedDocument(30),null,0);
      JTextField locationNameField=new JTextField(new CharacterLimitedDocument(30),null,0);
      JTextField collectionIdField=new JTextField(new CharacterLimitedDocument(30),"NULLID",0);
      JLabel databaseNameLabel= new JLabel("Database Name");
      JLabel locationNameLabel= new JLabel("Location Name");
      JLabel collectionIdLabel= new JLabel("Collection");
      JLabel dynamicSectionsLabel= new JLabel("Dynamic Sections");
      /**
       * Kept as fields so that the platform adapters can force Create and disable Drop when a
       * platform other than UDB is chosen.
       */
      JRadioButton DropButton;
      JRadioButton CreateButton;

      /**
       * Mode flags read by handleModifyButtonActivation and modifyButton_actionPerformed, so the
       * adapters must keep them matching the selected buttons. The initial values mirror the
       * default selections, UDB and Create. Drop is encoded as createPackage and replacePackage
       * both false, and isAS400 is set true only together with isUDB false.
       */
      boolean isUDB=true;
      boolean createPackage=true;
      boolean replacePackage=false;
      boolean isAS400=false;

      //Construct the frame
      public MainFrame()
      {
        // Lets processWindowEvent receive window events, including closing, without a registered
        // listener.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try
        {
          jbInit();
          setResizable(false);

          // Listeners are attached after jbInit, so the default texts inserted at field
          // construction trigger no recheck. The button therefore stays disabled until the first
          // edit.
          portNumberField.getDocument().addDocumentListener(this);
          serverNameField.getDocument().addDocumentListener(this);
          userIdField.getDocument().addDocumentListener(this);
          passwordField.getDocument().addDocumentListener(this);

          databaseNameField.getDocument().addDocumentListener(this);

          locationNameField.getDocument().addDocumentListener(this);
          collectionIdField.getDocument().addDocumentListener(this);
          dynamicSectionsField.getDocument().addDocumentListener(this);

        }
        catch (Exception e)
        {
          // A failure while building the UI is only printed, and the constructor still returns a
          // frame, possibly only partly laid out.
          e.printStackTrace();
        }
      }

      //Component initialization
      static Class mainFrameClass;

      private void jbInit() throws Exception
      {


        setIconImage(Toolkit.getDefaultToolkit().createImage((mainFrameClass == null ? (mainFrameClass = loadClass("com.ellefen.jdbc.db2packagemanager.MainFrame")) : mainFrameClass).getResource("icon.gif")));  // Initialize Component
        Container contentPane = getContentPane();  // Initialize Component
        contentPane.setLayout(borderLayout1);
        // The window is 700x500 and is made non-resizable in the constructor; the help pane's
        // preferred width of 350 and the form's 330 sit side by side.
        setSize(new Dimension(700, 500));
        setTitle("DataDirect DB2 Package Manager");

        jScrollPane1.setPreferredSize(new Dimension(350, 450));
        jEditorPane1.setPreferredSize(new Dimension(348, 448));
        jEditorPane1.setEditable(false);
        try
        {
          // The help page is loaded from db2packagehelp.htm next to this class; if loading throws,
          // the pane shows a fixed message instead.
          jEditorPane1.setPage(getClass().getResource("db2packagehelp.htm"));
        }
        catch (Exception e)
        {
          e.printStackTrace();
          jEditorPane1.setText("Unable to load help text");
        }
        jEditorPane1.setBorder(BorderFactory.createLoweredBevelBorder());
        jScrollPane1.setOpaque(true);
        jScrollPane1.getViewport().add(jEditorPane1);
        contentPane.add(jScrollPane1, BorderLayout.WEST);
        databaseNameLabel.setPreferredSize(new Dimension(100,17));
        locationNameLabel.setPreferredSize(new Dimension(100,17));
        collectionIdLabel.setPreferredSize(new Dimension(100,17));

        databaseNameLabel.setMaximumSize(new Dimension(100,17));
        locationNameLabel.setMaximumSize(new Dimension(100,17));
        collectionIdLabel.setMaximumSize(new Dimension(100,17));

	dynamicSectionsLabel.setPreferredSize(new Dimension(120,17));
	dynamicSectionsLabel.setMaximumSize(new Dimension(120,17));

        JLabel serverNameLabel= new JLabel("Server Name / IP");

	serverNameLabel.setPreferredSize(new Dimension(100,17));
	serverNameLabel.setMaximumSize(new Dimension(100,17));

        JLabel portNumberLabel= new JLabel("Port Number");
	portNumberLabel.setPreferredSize(new Dimension(100,17));
	portNumberLabel.setMaximumSize(new Dimension(100,17));
        JLabel userIdLabel= new JLabel("User ID");
	userIdLabel.setPreferredSize(new Dimension(100,17));
	userIdLabel.setMaximumSize(new Dimension(100,17));
        JLabel passwordLabel= new JLabel("Password");
	passwordLabel.setPreferredSize(new Dimension(100,17));
	passwordLabel.setMaximumSize(new Dimension(100,17));


        modifyButton = new JButton("Modify Package");
        // Starts disabled; only handleModifyButtonActivation turns it on, once the required fields
        // are filled.
        modifyButton.setEnabled(false);
        modifyButton.addActionListener(new MainFrame_modifyButton_actionAdapter(this));

        JButton quitButton = new JButton("Quit");
        quitButton.addActionListener(new MainFrame_quitButton_actionAdapter(this));

        jMainPanel.setPreferredSize(new Dimension(330, 450));

        jServerInfoPanel.setPreferredSize(new Dimension(330, 255));
        jServerInfoPanel.setLayout(new BoxLayout(jServerInfoPanel,BoxLayout.Y_AXIS));
        jServerInfoPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Server Information"));

        jBindInfoPanel.setPreferredSize(new Dimension(330, 155));
        jBindInfoPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Package Information"));
        jBindInfoPanel.setLayout(new BoxLayout(jBindInfoPanel,BoxLayout.Y_AXIS));

        FlowLayout panelLayout;
        JPanel fieldPanel;

        // One left-aligned FlowLayout instance is shared by every row panel below, and each row
        // pairs a label with its field.
        panelLayout = new FlowLayout();
        panelLayout.setAlignment( FlowLayout.LEFT );

        // create panel for server name
        fieldPanel = new JPanel(panelLayout);
        serverNameField.setPreferredSize(new Dimension(150,17));
        serverNameField.setMaximumSize(new Dimension(150,17));
        fieldPanel.add(serverNameLabel);
        fieldPanel.add(serverNameField);
        jServerInfoPanel.add(fieldPanel);

        // create panel for port number
        fieldPanel = new JPanel(panelLayout);
        portNumberField.setPreferredSize(new Dimension(150,17));
        portNumberField.setMaximumSize(new Dimension(150,17));
        fieldPanel.add(portNumberLabel);
        fieldPanel.add(portNumberField);
        jServerInfoPanel.add(fieldPanel);

        // create panel for userId
        fieldPanel = new JPanel(panelLayout);
        userIdField.setPreferredSize(new Dimension(150,17));
        userIdField.setMaximumSize(new Dimension(150,17));
        fieldPanel.add(userIdLabel);
        fieldPanel.add(userIdField);
        jServerInfoPanel.add(fieldPanel);

        // create panel for password
        fieldPanel = new JPanel(panelLayout);
        passwordField.setPreferredSize(new Dimension(150,17));
        passwordField.setMaximumSize(new Dimension(150,17));
        fieldPanel.add(passwordLabel);
        fieldPanel.add(passwordField);
        jServerInfoPanel.add(fieldPanel);

        // create panel for platform selection
        fieldPanel = new JPanel(panelLayout);

        // The group keeps one platform selected at a time. The per-button adapters, not the group,
        // update the frame's flags and field states.
        ButtonGroup platformButtons = new ButtonGroup();

	JRadioButton UDBButton=new JRadioButton("UDB", true);
	JRadioButton MVSButton=new JRadioButton("OS/390", false);
	JRadioButton AS400Button=new JRadioButton("AS/400", false);

	UDBButton.addActionListener(new MainFrame_UDBButton_actionAdapter(this));
	MVSButton.addActionListener(new MainFrame_MVSButton_actionAdapter(this));
	AS400Button.addActionListener(new MainFrame_AS400Button_actionAdapter(this));

	platformButtons.add(UDBButton);
	platformButtons.add(MVSButton);
	platformButtons.add(AS400Button);

	fieldPanel.add(UDBButton);
	fieldPanel.add(MVSButton);
	fieldPanel.add(AS400Button);
        jServerInfoPanel.add(fieldPanel);

        // create panel for database name
        fieldPanel = new JPanel(panelLayout);
        databaseNameField.setPreferredSize(new Dimension(150,17));
        databaseNameField.setMaximumSize(new Dimension(150,17));
        databaseNameField.setEnabled(true);
        fieldPanel.add(databaseNameLabel);
        fieldPanel.add(databaseNameField);
        jServerInfoPanel.add(fieldPanel);

        // create panel for location name
        fieldPanel = new JPanel(panelLayout);
        locationNameField.setPreferredSize(new Dimension(150,17));
        locationNameField.setMaximumSize(new Dimension(150,17));
        // Location and collection start disabled because UDB is the default platform; the platform
        // adapters toggle them.
        locationNameField.setEnabled(false);
        locationNameLabel.setEnabled(false);
        fieldPanel.add(locationNameLabel);
        fieldPanel.add(locationNameField);
        jServerInfoPanel.add(fieldPanel);

        // create panel for collection id
        fieldPanel = new JPanel(panelLayout);
        collectionIdField.setPreferredSize(new Dimension(150,17));
        collectionIdField.setMaximumSize(new Dimension(150,17));
        collectionIdField.setEnabled(false);
        collectionIdLabel.setEnabled(false);
        fieldPanel.add(collectionIdLabel);
        fieldPanel.add(collectionIdField);
        jServerInfoPanel.add(fieldPanel);

        fieldPanel = new JPanel(panelLayout);
        ButtonGroup actionButtons = new ButtonGroup();

	// Create starts selected to match createPackage starting true.
	CreateButton=new JRadioButton("Create", true);
	DropButton=new JRadioButton("Drop", false);
	JRadioButton ReplaceButton=new JRadioButton("Replace", false);

	CreateButton.addActionListener(new MainFrame_CreateButton_actionAdapter(this));
	DropButton.addActionListener(new MainFrame_DropButton_actionAdapter(this));
	ReplaceButton.addActionListener(new MainFrame_ReplaceButton_actionAdapter(this));

	actionButtons.add(CreateButton);
	actionButtons.add(DropButton);
	actionButtons.add(ReplaceButton);
	fieldPanel.add(CreateButton);
	fieldPanel.add(DropButton);
	fieldPanel.add(ReplaceButton);

        jBindInfoPanel.add(fieldPanel);

	fieldPanel = new JPanel(panelLayout);
        dynamicSectionsField.setPreferredSize(new Dimension(150,17));
        dynamicSectionsField.setMaximumSize(new Dimension(150,17));

        fieldPanel.add(dynamicSectionsLabel);
        fieldPanel.add(dynamicSectionsField);
        jBindInfoPanel.add(fieldPanel);

        jButtonPanel.add(modifyButton);
        jButtonPanel.add(quitButton);

        jMainPanel.add(jServerInfoPanel);
        jMainPanel.add(jBindInfoPanel);
        jMainPanel.add(jButtonPanel);

        contentPane.add(jMainPanel, BorderLayout.EAST);
      }

      //Overridden so we can exit when window is closed
      protected void processWindowEvent(WindowEvent e)
      {
        // The super call runs first so normal window handling still happens. Closing the window
        // exits at once, without the confirmation that the Quit button asks for.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
          System.exit(0);
        }
    }


    /**
     * Insertions, removals and attribute changes all lead to the same recheck, so any edit in a
     * watched field re-evaluates the button.
     */
    public void insertUpdate(DocumentEvent e)
    {
   	handleModifyButtonActivation();
    }

    public void removeUpdate(DocumentEvent e)
    {
   	handleModifyButtonActivation();
    }

    public void changedUpdate(DocumentEvent e)
    {
   	handleModifyButtonActivation();
    }

    /**
     * Enables modifyButton only when server, user ID, password and dynamic sections are all
     * non-empty. UDB also needs the database name; other platforms need both location and
     * collection. The port number is not checked. Dynamic sections is required even for Drop,
     * where the field is disabled but keeps its text. Example: with UDB selected and an empty
     * database name, the button stays disabled even if location is filled.
     */
    void handleModifyButtonActivation()
    {
	 if(serverNameField.getText().equals("") ||
	    userIdField.getText().equals("") ||
	    passwordField.getText().equals("") || dynamicSectionsField.getText().equals("") ||
	    (isUDB && databaseNameField.getText().equals("")) ||
	    (!isUDB && (locationNameField.getText().equals("") ||
			collectionIdField.getText().equals(""))))
	    modifyButton.setEnabled(false);
	 else
            modifyButton.setEnabled(true);
    }

    /**
     * Only the URL options request the package operation; no statements are run after connecting.
     * Example: UDB, server host, port 50000, database SAMPLE, Create and 200 sections give the
     * prefix plus
     * host:50000;databaseName=SAMPLE;createdefaultpackage=true;replacepackage=true;DynamicSections=200.
     */
    void modifyButton_actionPerformed(ActionEvent e)
    {
        // The wait cursor is reset on both the success path and the error path before any dialog
        // appears.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Connection con=null;
        StringBuffer url=new StringBuffer("jdbc:datadirect:db2://");

        try
        {
	   // Loading the driver class lets it register with DriverManager, as JDBC drivers do when
	   // initialized, before getConnection is called.
	   Class.forName("com.ellefen.jdbc.db2.DB2Driver");

	   String msgString;

	   url.append(serverNameField.getText()+":"+portNumberField.getText());

	   if(isUDB)
	   {
	      url.append(";databaseName="+databaseNameField.getText());

	      // For UDB, if both createPackage and replacePackage are false, it implies package needs to be dropped
	      if(createPackage || replacePackage)
	      {
		 // For UDB, Create and Replace send identical options, both including replacepackage=true.
		 url.append(";createdefaultpackage=true;replacepackage=true");
		 url.append(";DynamicSections="+dynamicSectionsField.getText());
		 msgString = "Packages  Successfully Created";
	      }
	      else
	      {
		 url.append(";dropDefaultPackage=true");
		 msgString = "Packages  Successfully Dropped";
	      }
 	   }
	   else
	   {
	      // Platforms other than UDB identify the target by collection and location instead of a
	      // database name.
	      url.append(";collectionID="+collectionIdField.getText());
	      url.append(";locationName="+locationNameField.getText());

	      if(createPackage)
	      {
		 // Here Create omits replacepackage, unlike Replace below and unlike Create on UDB.
		 url.append(";createdefaultpackage=true");
	      	 url.append(";DynamicSections="+dynamicSectionsField.getText());
		 msgString = "Packages  Successfully Created";
	      }
	      else if(replacePackage)
	      {
		 // This branch is reached only when createPackage is false, because the create branch is
		 // tested first.
		 url.append(";createdefaultpackage=true;replacepackage=true");
		 url.append(";DynamicSections="+dynamicSectionsField.getText());
		 msgString = "Packages  Successfully Created";
	      }
	      else
	      {
		 url.append(";dropDefaultPackage=true");
		 msgString = "Packages  Successfully Dropped";
	      }
 	   }

	   // The user ID and password are passed as separate arguments, not in the URL. Success is
	   // reported only after getConnection returns.
	   con=DriverManager.getConnection(url.toString(),userIdField.getText(), passwordField.getText());
           this.setCursor(Cursor.getDefaultCursor());
           JOptionPane.showMessageDialog(null,msgString,"Create Package",JOptionPane.INFORMATION_MESSAGE);
           con.close();
        }
        catch(Exception e1)
        {
           try
           {
               this.setCursor(Cursor.getDefaultCursor());
               SQLException  e2=(SQLException)e1;
        	// Shows one error dialog per exception in the getNextException chain, so a driver
        	// reporting two chained errors produces two dialogs.
        	do
               	{
                   JOptionPane.showMessageDialog(null,e2.getMessage(),"Create Package Error",JOptionPane.ERROR_MESSAGE);
                  e1.printStackTrace();
                  e2=e2.getNextException();
               	} while (e2!=null);
               // con is non-null only when getConnection succeeded and a later step threw.
               if(con != null)  con.close();
            }
            catch(Exception e3)
            {
                e3.printStackTrace();
            }
        }
    }

    void quitButton_actionPerformed(ActionEvent e)
    {
        // Exits only when the user picks Yes in the confirmation dialog.
        if(quitConfirmed())
            System.exit(0);
    }

   private boolean quitConfirmed()
   {
      String bindString = "Do you really want to Quit?";
      Object[] options = { "Yes", "No" };
      // options[0] is the default choice, and its index 0 equals YES_OPTION. Yes returns 0, No
      // returns 1 and closing the dialog returns CLOSED_OPTION, so only Yes gives true.
      int n = JOptionPane.showOptionDialog(this,bindString, "Quit Confirmation",JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,null,options, options[0]);
      if (n == JOptionPane.YES_OPTION)
           return true;
    else
           return false;
    }

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError carrying the original message,
     * so callers need not handle ClassNotFoundException.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
