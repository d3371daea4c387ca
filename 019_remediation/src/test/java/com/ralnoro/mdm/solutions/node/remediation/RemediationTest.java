/*
 * Drives RemediationNode and ReadRemediationData through StepRunner, with real files in a
 * temporary folder. Before each test, a RemediationServer on a free port records the bodies POSTed
 * to it and is given user mdm and password s3cret. nodeParams points the node at that server and
 * at the folder, and passes the password Base64-encoded. The node tests feed the CSV text in ROWS
 * as the parent's rows and check three results together: the rows passed on, the one tab-separated
 * file written, and the JSON body posted. The reader tests read back a chosen line of such a file.
 */
package com.ralnoro.mdm.solutions.node.remediation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualabex.architect.PlugStep;
import com.qualabex.architect.StepException;
import com.qualabex.architect.StepRunner;
import com.ralnoro.mdm.stub.RemediationServer;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remediation node and reader, run through StepRunner in the engine's order, with the node
 * posting to the remediation stand-in.
 */
public class RemediationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RemediationServer server;

	/**
	 * Rows n2 and n4 carry issues. n2's quoted issue field holds two codes, BAD_CITY and BAD_ZIP,
	 * and its city Q"x is written with a doubled quote. n1 and n3 have empty issue fields.
	 */
	private static final String ROWS = "name,issues,why,wf,city\n"
		+ "n1,,,,Oslo\n"
		+ "n2,\"BAD_CITY,BAD_ZIP\",city unknown,wfA,\"Q\"\"x\"\n"
		+ "n3,,,,Bergen\n"
		+ "n4,X,amount low,wfB,Rome\n";

	@Before
	public void start() throws Exception {
		server = new RemediationServer(0, "mdm", "s3cret", null);
	}

	@After
	public void stop() {
		server.stop();
	}

	@AfterClass
	public static void dropVelocityLog() {
		// Velocity 1.7 logs to velocity.log in the working directory.
		new File("velocity.log").delete();
	}

	private Map<String, String> nodeParams(String password) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("Application", "CRM");
		p.put("Importance", "High");
		p.put("Issue Description", "why");
		p.put("Issue Field", "issues");
		p.put("Workflow Name Field", "wf");
		p.put("Label Attribute", "name");
		p.put("User Defined Field 1", "city");
		p.put("Remediation File Directory", tmp.getRoot().getPath() + File.separator);
		p.put("Remediation URL", "http://127.0.0.1:" + server.getPort() + "/remediation");
		p.put("Remediation User", "mdm");
		p.put("Remediation Password", Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
		return p;
	}

	/** Issue rows go to the file and the POST; the others pass through, and a row goes out once only. */
	@Test(timeout = 30000)
	public void nodeWritesIssueRowsAndPostsThem() throws Exception {
		StepRunner.Output out = StepRunner.run(new RemediationNode(),
			StepRunner.parent(new StringReader(ROWS)), nodeParams("s3cret"));
		// Only n1 and n3, whose issue fields are empty, are passed on, with their empty fields as
		// null.
		assertEquals(2, out.rows.size());
		assertArrayEquals(new Object[] {"n1", null, null, null, "Oslo"}, out.rows.get(0));
		assertArrayEquals(new Object[] {"n3", null, null, null, "Bergen"}, out.rows.get(1));

		File[] files = tmp.getRoot().listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().startsWith("SASMDM-"));
		// The columns are the user-defined field and then the label, each followed by a tab. Lines
		// end in CRLF, and the CSV quoting of Q"x is undone.
		assertEquals("city\tname\t\r\nQ\"x\tn2\t\r\nRome\tn4\t\r\n",
			new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));

		List<String> bodies = server.getBodies();
		assertEquals(1, bodies.size());
		String json = bodies.get(0);
		String key2 = "file:///" + files[0].getPath() + ";2";
		assertTrue(json, json.contains("\"app\": \"CRM\""));
		assertTrue(json, json.contains("{ \"key\": \"" + key2 + "\", \"name\": \"n2\", \"ud1FieldValue\": \"Q\\\"x\""));
		assertTrue(json, json.contains("{ \"key\": \"" + key2 + "\", \"issue\": \"city unknown\", \"priority\": \"High\", "
			+ "\"field\": \"BAD_ZIP\", \"workflowName\": \"wfA\" }"));
		// Counts the "field" entries: split with limit -1 keeps a trailing empty piece, so the
		// number of pieces minus one is the count. The 3 is n2's two codes plus n4's X.
		assertEquals(3, json.split("\"field\":", -1).length - 1);
	}

	@Test(timeout = 30000)
	public void nodeFailsWhenTheServiceRefusesTheCredentials() throws Exception {
		try {
			// The wrong password is Base64-encoded like the good one, so the refusal comes from
			// the server's credential check.
			StepRunner.run(new RemediationNode(), StepRunner.parent(new StringReader(ROWS)), nodeParams("wrong"));
			fail();
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("Unauthorized"));
		}
		// A refused request must leave no recorded body.
		assertEquals(0, server.getBodies().size());
	}

	/** prep checks the parent for null before it reads its item count. */
	@Test(timeout = 30000)
	public void nodeWithoutParentGivesNoRows() throws Exception {
		StepRunner.Output out = StepRunner.run(new RemediationNode(), new PlugStep(null, null), nodeParams("s3cret"));
		assertEquals(0, out.rows.size());
		assertEquals(0, server.getBodies().size());
	}

	/** next() hands on the last row before it returns EOF. */
	@Test
	public void readerOutputsTheChosenLine() throws Exception {
		File f = tmp.newFile("SASMDM-test.txt");
		Files.write(f.toPath(), "city\tname\t\r\nOslo\tn2\t\r\nRome\tn4\t\r\n".getBytes(StandardCharsets.UTF_8));
		Map<String, String> p = new HashMap<String, String>();
		p.put("File Name", f.getPath());
		p.put("Line Number", "3");
		StepRunner.Output out = StepRunner.run(new ReadRemediationData(), new PlugStep(null, null), p);
		assertEquals("[city, name]", out.names.toString());
		assertEquals(1, out.rows.size());
		assertArrayEquals(new Object[] {"Rome", "n4"}, out.rows.get(0));
	}

	@Test
	public void readerFailsOnALineBeyondTheFileAfterAGoodRun() throws Exception {
		File f = tmp.newFile("SASMDM-test.txt");
		// This file ends its lines in LF only.
		Files.write(f.toPath(), "city\tname\nOslo\tn2\n".getBytes(StandardCharsets.UTF_8));
		PlugStep plug = new PlugStep(null, null);
		ReadRemediationData reader = new ReadRemediationData();
		reader.initialize(plug);
		reader.setParameterValue(0, f.getPath());
		reader.setParameterValue(1, "2");
		StepRunner.execute(reader, plug);
		reader.setParameterValue(1, "9");
		try {
			StepRunner.execute(reader, plug);
			fail("line 9 gave the row of line 2");
		} catch (StepException e) {
			assertEquals("prep(2) failed", e.getMessage());
		}
	}
}
