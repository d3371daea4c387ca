/*
 * Drives the Package Manager window against a DB2Server. Before each test the form is filled on
 * the event thread. modify runs the Modify action on a worker thread while the test thread
 * collects the text of each dialog it shows and disposes the dialog. packages and sessions open
 * their own JDBC connections to check the results. The server is shared by every test, and the
 * whole class is skipped when no display is available.
 */
package com.ellefen.jdbc.db2packagemanager;

import static org.junit.Assert.*;

import com.ellefen.db2stub.DB2Server;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The window's jobs against the stand-in; skipped without a display (run under Xvfb). The user
 * is README's, which the driver sends upper-cased to OS/390.
 */
public class PackageManagerWindowTest
{
	static DB2Server server;
	static int port;
	/**
	 * A new frame for each test, created in fill.
	 */
	MainFrame frame;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// A failed assumption here skips the class before the server starts, so server can be null
		// in stopServer.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		server = new DB2Server("db2user", "db2pass", "SAMPLE");
		port = server.start(0);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		if (server != null)
			server.stop();
	}

	@Before
	public void fill() throws Exception
	{
		// Builds and fills the frame on the event thread and waits, so frame is set before the
		// test goes on.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new MainFrame();
				frame.serverNameField.setText("127.0.0.1");
				frame.portNumberField.setText(String.valueOf(port));
				frame.userIdField.setText("db2user");
				frame.passwordField.setText("db2pass");
				frame.databaseNameField.setText("SAMPLE");
				// 12 sections is the count the later package listings expect, as in
				// NULLID.DDJDBC:12.
				frame.dynamicSectionsField.setText("12");
			}
		});
	}

	/** Runs Modify and returns the text of each dialog it shows, closing them. */
	List modify() throws Exception
	{
		assertTrue(frame.modifyButton.isEnabled());
		final List messages = new ArrayList();
		// Modify runs off this thread, so this thread stays free to find and dispose each dialog
		// it shows.
		Thread t = new Thread(new Runnable() {
			public void run() { frame.modifyButton_actionPerformed(null); }
		});
		t.start();
		// The loop polls every 50 ms for at most 30 seconds, and ends early once Modify finishes.
		long end = System.currentTimeMillis() + 30000;
		while (t.isAlive() && System.currentTimeMillis() < end) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) {
				// Each dialog is disposed once its message is read, so it is not counted again.
				if (w[i] instanceof JDialog && w[i].isShowing()) {
					// The cast assumes every such dialog holds a JOptionPane.
					JOptionPane p = (JOptionPane) find(((JDialog) w[i]).getContentPane(), JOptionPane.class, null);
					messages.add(String.valueOf(p.getMessage()));
					w[i].dispose();
				}
			}
			Thread.sleep(50);
		}
		assertFalse("Modify did not end", t.isAlive());
		return messages;
	}

	/** The first component under c of that type (a button with that text, when text is given). */
	static Component find(Container c, Class type, String text)
	{
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (type.isInstance(cs[i]) && (text == null || text.equals(((AbstractButton) cs[i]).getText())))
				return cs[i];
			// Only containers are searched further; other components give null.
			Component found = cs[i] instanceof Container ? find((Container) cs[i], type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static List packages() throws Exception
	{
		// Connects without collectionId, so the default packages go to NULLID, as the expected
		// listings show.
		Class.forName("com.ellefen.jdbc.db2.DB2Driver");
		Connection c = DriverManager.getConnection("jdbc:datadirect:db2://127.0.0.1:" + port
			+ ";databaseName=SAMPLE", "db2user", "db2pass");
		List names = new ArrayList();
		try {
			ResultSet rs = c.createStatement().executeQuery(
				"SELECT COLLID, NAME, SECTIONS FROM SYSIBM.SYSPACKAGE ORDER BY 1, 2");
			while (rs.next())
				names.add(rs.getString(1) + "." + rs.getString(2) + ":" + rs.getInt(3));
		} catch (java.sql.SQLException e) {
			// no package was bound yet
		}
		c.close();
		return names;
	}

	@Test
	public void startCentresTheWindow() throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { new DB2PackageManager(); }
		});
		Frame[] frames = Frame.getFrames();
		Frame shown = null;
		for (int i = 0; i < frames.length; i++)
			if (frames[i] instanceof MainFrame && frames[i].isShowing())
				shown = frames[i];
		assertNotNull(shown);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The expected x uses max(0, ...) because the window's start code clamps the frame to the
		// screen first; for example, a 1920-wide screen and an 800-wide frame give 560.
		assertEquals(Math.max(0, (screen.width - shown.getWidth()) / 2), shown.getX());
		shown.dispose();
	}

	@Test
	public void udbCreateThenDrop() throws Exception
	{
		// Button, dynamic sections, dialog, packages after Modify; Drop must drop after Replace too.
		String[][] steps = {
			{ "Create", "12", "Created", "[NULLID.DDJDBC:12, NULLID.DDJDBCH:12]" },
			{ "Drop", null, "Dropped", "[]" },
			{ "Create", "7", "Created", "[NULLID.DDJDBC:7, NULLID.DDJDBCH:7]" },
			{ "Replace", "9", "Created", "[NULLID.DDJDBC:9, NULLID.DDJDBCH:9]" },
			{ "Drop", null, "Dropped", "[]" } };
		// Each step clicks the button with the step's label, sets the section count if one is
		// given, runs Modify and then checks the packages.
		for (int i = 0; i < steps.length; i++) {
			final String[] step = steps[i];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					((AbstractButton) find(frame.getContentPane(), AbstractButton.class, step[0])).doClick();
					if (step[1] != null)
						frame.dynamicSectionsField.setText(step[1]);
				}
			});
			// The expected text has two spaces after "Packages".
			assertEquals(step[0], "[Packages  Successfully " + step[2] + "]", modify().toString());
			assertEquals(step[0], step[3], packages().toString());
		}
	}

	@Test
	public void os390CreatesInTheCollectionAndRefusesASecondCreate() throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Calls the OS/390 button's adapter directly, then fills the location and
				// collection fields that mode uses.
				new MainFrame_MVSButton_actionAdapter(frame).actionPerformed(null);
				frame.locationNameField.setText("SAMPLE");
				frame.collectionIdField.setText("MVSCOLL");
			}
		});
		assertEquals("[Packages  Successfully Created]", modify().toString());
		assertTrue(packages().contains("MVSCOLL.DDJDBC:12"));
		// A second create in the same collection shows one dialog that names the existing package.
		List again = modify();
		assertEquals(1, again.size());
		assertTrue(again.toString(), again.get(0).toString().contains("MVSCOLL.DDJDBC"));
	}

	@Test
	public void wrongPasswordShowsOneDialogPerError() throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { frame.passwordField.setText("wrong"); }
		});
		List errors = modify();
		// Exactly one dialog: the error is reported once and no success message follows it.
		assertEquals(errors.toString(), 1, errors.size());
		assertFalse(errors.toString(), errors.get(0).toString().contains("Successfully"));
	}

	@Test
	public void modifyClosesItsConnection() throws Exception
	{
		// Both counts include the counting connection itself, so equal counts mean Modify closed
		// its own session.
		int before = sessions();
		assertEquals("[Packages  Successfully Created]", modify().toString());
		int now = sessions();
		// Waits up to 20 × 50 ms for the server to drop Modify's session.
		for (int i = 0; i < 20 && now > before; i++) {
			Thread.sleep(50);
			now = sessions();
		}
		assertTrue(now + " sessions, " + before + " before", now <= before);
	}

	/** Sessions of the stand-in's database, the counting one included. */
	static int sessions() throws Exception
	{
		Class.forName("com.ellefen.jdbc.db2.DB2Driver");
		Connection c = DriverManager.getConnection("jdbc:datadirect:db2://127.0.0.1:" + port
			+ ";databaseName=SAMPLE", "db2user", "db2pass");
		// INFORMATION_SCHEMA.SESSIONS lists every session on the server, including this one.
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
		rs.next();
		int n = rs.getInt(1);
		c.close();
		return n;
	}
}
