/*
 * Drives MergeFilesAction through an InstallerProxy that names two source files and a target, then
 * checks the target's lines and the MF_RESULT and MF_ERROR_MSG variables the action sets.
 */
package com.galletro.installer.ia.action.mergefiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zerog.ia.api.pub.InstallerProxy;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeFilesActionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Map<String, Object> run(File s1, File s2, File target) throws Exception
	{
		InstallerProxy ip = new InstallerProxy(Map.of("MF_SOURCE_FILE_1", s1.getPath(), "MF_SOURCE_FILE_2", s2.getPath(), "MF_TARGET_FILE", target.getPath()));
		new MergeFilesAction().install(ip);
		return ip.getVariablesSet();
	}

	private File file(String name, String text) throws Exception
	{
		File f = new File(tmp.getRoot(), name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test(timeout = 20000)
	public void targetGetsBothSourcesAfterItsOwnLines() throws Exception
	{
		File target = file("t.txt", "t0\n");
		Map<String, Object> vars = run(file("a.txt", "a1\na2\n"), file("b.txt", "b1\n"), target);
		// With target "t0\n", "a1\na2\n" and "b1\n", the target keeps t0, then gets an empty line,
		// then both sources in order.
		assertEquals(List.of("t0", "", "a1", "a2", "b1"), Files.readAllLines(target.toPath()));
		assertEquals(0, vars.get("MF_RESULT"));
		assertEquals("", vars.get("MF_ERROR_MSG"));
	}

	@Test(timeout = 20000)
	public void missingFirstSourceSetsTheErrorMessage() throws Exception
	{
		File target = new File(tmp.getRoot(), "t.txt");
		Map<String, Object> vars = run(new File(tmp.getRoot(), "none.txt"), file("b.txt", "b1\n"), target);
		assertTrue(((String) vars.get("MF_ERROR_MSG")).contains("none.txt does not exist"));
		// A missing first source is reported, but the second is still appended, and the target,
		// absent before, is created.
		assertEquals(List.of("b1"), Files.readAllLines(target.toPath()));
	}

	@Test(timeout = 20000)
	public void targetThatCannotBeOpenedGivesMinusOne() throws Exception
	{
		// The parent folder nodir does not exist, so opening the target fails and MF_RESULT is -1.
		File target = new File(tmp.getRoot(), "nodir/t.txt");
		Map<String, Object> vars = run(file("a.txt", "a1\n"), file("b.txt", "b1\n"), target);
		assertEquals(-1, vars.get("MF_RESULT"));
	}

	// main's preset paths are Windows paths; elsewhere they name C:/... under the working folder
	@Test(timeout = 20000)
	public void mainRunsToItsEnd() throws Exception
	{
		File c = new File("C:");
		// made records whether this test created C:, so only a folder it made is removed.
		boolean made = c.mkdir();
		try
		{
			MergeFilesAction.main(new String[0]);
		}
		finally
		{
			if (made)
			{
				// cp.txt is deleted first because File.delete does not remove a folder that still
				// holds files.
				new File(c, "cp.txt").delete();
				c.delete();
			}
		}
	}
}
