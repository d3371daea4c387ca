/*
 * Checks the installer's console and wizard modes end to end by building a small ddsljc.jar in a
 * temporary folder and running the installer in a child JVM whose working directory is that
 * folder. jar writes the archive, run starts the child process and returns its merged output with
 * the exit code appended, and the tests then inspect the target folder. The wizard test reuses
 * this class's own main as the child's entry point, and main drives the Swing screens through
 * find, collect and click.
 */
package com.ellefen.jdbc.sljcinstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	//Writes ddsljc.jar into dir: name, content pairs; a name ending in / is a directory.
	private static void jar(File dir, String... entries) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "ddsljc.jar")))) {
			// Entries are read two at a time, so an odd count throws
			// ArrayIndexOutOfBoundsException on the missing content; a directory entry given ""
			// gets zero bytes.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	//The console install reads ./ddsljc.jar, so it runs in a JVM of its own in that directory.
	private static String install(File dir, String... args) throws Exception {
		return run(dir, Installer.class, args);
	}

	private static String run(File dir, Class<?> main, String... args) throws Exception {
		// The command is java -cp with this JVM's class path, then the main class, then args, so
		// the child sees the same classes as the test; four slots come before the copied
		// arguments.
		String[] cmd = new String[4 + args.length];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = main.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// The working directory is dir, so ./ddsljc.jar resolves to the archive jar wrote; stderr
		// is merged so stack traces land in the returned text.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// All output is read before waitFor, so a child that fills the pipe cannot block while the
		// test waits on it.
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A clean run's text ends with "exit 0", which wizardInstallsTheChosenFeatures checks with
		// endsWith.
		return output + "exit " + p.waitFor();
	}

	@Test
	public void consoleInstallExtractsTheChosenFeatures() throws Exception {
		File dir = tmp.getRoot();
		jar(dir, "jdbctest/", "", "jdbctest/t.txt", "tool", "books/", "", "books/b.txt", "book",
				"proxy/", "", "proxy/p.bin", "proxy", "lib/", "", "lib/ddsljc.rar", "rar",
				"lib/readme.txt", "one\r\ntwo\r\n", "lib/data.bin", "a\r\nb", "lib/run.sh", "echo hi\n",
				"ascii2ebcdic/", "", "ascii2ebcdic/A.java", "class A {}");
		File target = tmp.newFolder("target");
		// Yes and no answers are given in mixed case; the assertions below pair -ir with lib, -it
		// with jdbctest, -ib with books and -ip with proxy, and expect ascii2ebcdic to be skipped
		// whatever the flags.
		String output = install(dir, "-ir", "YES", "-it", "no", "-ib", "yes", "-ip", "No", "-d", target.getPath());

		assertTrue(output, output.contains("Installation Succeeded"));
		assertTrue(new File(target, "lib/ddsljc.rar").isFile());
		assertTrue(new File(target, "books/b.txt").isFile());
		assertFalse(new File(target, "jdbctest/t.txt").exists());
		assertFalse(new File(target, "proxy/p.bin").exists());
		assertFalse(new File(target, "ascii2ebcdic").exists());
		String nl = System.lineSeparator();
		// readme.txt is expected with its CRLF pairs turned into the platform separator, while
		// data.bin, also holding CRLF, must keep its exact bytes.
		assertEquals("one" + nl + "two" + nl, Files.readString(new File(target, "lib/readme.txt").toPath()));
		assertArrayEquals("a\r\nb".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(target, "lib/data.bin").toPath()));
		File script = new File(target, "lib/run.sh");
		// The executable bit is polled up to 50 times, 100 ms apart, so about 5 s, before the
		// assertion.
		for (int i = 0; i < 50 && !script.canExecute(); i++) {
			Thread.sleep(100);
		}
		assertTrue(script.canExecute());
	}

	@Test
	public void anEntryThatCannotBeWrittenLeavesTheOtherFilesAlone() throws Exception {
		File dir = tmp.getRoot();
		// nodir/two.bin has no directory entry of its own, unlike lib/; it is expected not to be
		// written, while lib/one.bin, which comes first, keeps its content.
		jar(dir, "lib/", "", "lib/one.bin", "ONE", "nodir/two.bin", "TWO");
		File target = tmp.newFolder("target");
		install(dir, "-ir", "no", "-it", "no", "-ib", "no", "-ip", "no", "-d", target.getPath());
		assertEquals("ONE", Files.readString(new File(target, "lib/one.bin").toPath()));
		assertFalse(new File(target, "nodir/two.bin").exists());
	}

	//The wizard reads ./ddsljc.jar too, and its Finish exits: main below goes through it in a JVM of its own.
	@Test(timeout = 120000)
	public void wizardInstallsTheChosenFeatures() throws Exception {
		// Skipped on a headless JVM, since the wizard needs a display.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File dir = tmp.getRoot();
		jar(dir, "jdbctest/", "", "jdbctest/t.txt", "tool", "books/", "", "books/b.txt", "book",
				"proxy/", "", "proxy/p.bin", "proxy", "lib/", "", "lib/ddsljc.rar", "rar");
		File target = tmp.newFolder("target");
		// The child exits with 0 only through Finish; main ends every other path with exit 1.
		String output = run(dir, InstallerTest.class, target.getPath());
		assertTrue(output, output.endsWith("exit 0"));
		assertEquals("rar", Files.readString(new File(target, "lib/ddsljc.rar").toPath()));
		// books/b.txt is expected to gain a trailing line separator, whereas the rar content stays
		// exactly "rar".
		assertEquals("book" + System.lineSeparator(), Files.readString(new File(target, "books/b.txt").toPath()));
		assertFalse(new File(target, "jdbctest").exists());
		assertFalse(new File(target, "proxy").exists());
	}

	//Starts the wizard as Installer's main does and clicks through its screens into args[0]; Finish ends this JVM with 0.
	public static void main(String[] args) throws Exception {
		try {
			Installer.main(new String[0]);
			click("Next");
			// Next is expected to stay disabled on the license screen until the acceptance option
			// is clicked.
			assertFalse(find(AbstractButton.class, "Next").isEnabled());
			click("I accept the terms in the license agreement.");
			click("Next");
			// After these three clicks the expected outcome, checked by
			// wizardInstallsTheChosenFeatures, is books installed and tools and proxy left out.
			click("Install Developer's Tools");
			click("Install Proxy Server");
			click("Install DataDirect SequeLink\u00AE Online Books");
			// A null text matches any showing text field, so this takes the first JTextField
			// found.
			JTextField dir = find(JTextField.class, null);
			// setText goes through invokeAndWait so the change is made on the event thread before
			// Next is clicked.
			SwingUtilities.invokeAndWait(() -> dir.setText(args[0]));
			click("Next");
			click("Install");
			click("Finish");
			// If Finish ends the JVM this sleep never returns; after 30 s the message is printed
			// and exit 1 follows.
			Thread.sleep(30000);
			System.out.println("Finish did not end the installer");
		} catch (Throwable t) {
			// Failures are printed so they appear in the output that run returns.
			t.printStackTrace();
		}
		System.exit(1);
	}

	private static void click(String text) throws Exception {
		AbstractButton b = find(AbstractButton.class, text);
		// doClick runs on the event thread, and invokeAndWait returns only after its listeners
		// finish.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	//The showing component of that type (and button text), waited for up to 30 s.
	private static <T extends Component> T find(Class<T> type, String text) throws Exception {
		List<T> found = new ArrayList<>();
		// Up to 300 polls 100 ms apart give the 30 s limit; each pass walks every frame on the
		// event thread, where Swing components are read.
		for (int i = 0; i < 300 && found.isEmpty(); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (Frame f : Frame.getFrames())
					collect(f, type, text, found);
			});
		}
		if (found.isEmpty())
			throw new AssertionError("no " + type.getSimpleName() + " " + text + " shows");
		// The first match in frame order and depth-first component order wins.
		return found.get(0);
	}

	private static <T> void collect(Container c, Class<T> type, String text, List<T> found) {
		for (Component k : c.getComponents()) {
			// isShowing skips components on screens not displayed; the cast to AbstractButton
			// happens only when text is given, so a text may be used only with button types.
			if (type.isInstance(k) && k.isShowing() && (text == null || text.equals(((AbstractButton) k).getText())))
				found.add(type.cast(k));
			// Recursion reaches components nested in panels at any depth.
			if (k instanceof Container)
				collect((Container) k, type, text, found);
		}
	}
}
