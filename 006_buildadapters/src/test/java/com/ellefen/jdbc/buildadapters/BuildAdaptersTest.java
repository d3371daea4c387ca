/*
 * Runs the BuildAdapters tool on an install directory in a temporary folder and checks what it
 * builds and prints. The buildAdapters helper writes a manifest, one XML descriptor and one jar
 * for each driver name, then calls main with System.out captured. The tests check one .rar per
 * driver with its entries in a fixed order, a refusal for a directory with no lib folder, and a
 * run with a missing descriptor not being reported as a success.
 */
package com.ellefen.jdbc.buildadapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildAdaptersTest {

	/**
	 * Each name gets a descriptor, a jar and an expected lib/<name>.rar.
	 */
	private static final String[] NAMES = { "db2", "mysql", "informix", "oracle", "sqlserver", "sybase" };

	/**
	 * A new folder for each test, so files from one run never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buildsOneRarPerDriver() throws Exception {
		File dir = tmp.getRoot();
		// withoutXml is null, so every descriptor is written.
		assertTrue(buildAdapters(dir, null).contains("Adapters created successfully"));
		for (String name : NAMES) {
			try (ZipFile rar = new ZipFile(new File(dir, "lib/" + name + ".rar"))) {
				List<String> entries = new ArrayList<>();
				Collections.list(rar.entries()).forEach(e -> entries.add(e.getName()));
				// Compared as a list, so both the entries and their order must match.
				assertEquals(List.of("META-INF/ra.xml", "META-INF/MANIFEST.MF", name + ".jar"), entries);
				assertEquals("<connector>" + name + "</connector>",
						new String(rar.getInputStream(rar.getEntry("META-INF/ra.xml")).readAllBytes(), StandardCharsets.UTF_8));
				assertEquals("jar of " + name,
						new String(rar.getInputStream(rar.getEntry(name + ".jar")).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	public void refusesADirectoryWithoutLib() throws Exception {
		// RARCreator exits the process here, so the program runs in a JVM of its own.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), BuildAdapters.class.getName(), "-d", tmp.getRoot().getPath())
				.redirectErrorStream(true).start();
		// All output is read before waitFor, so a child that fills the pipe cannot block.
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		// stderr is merged into stdout, so the message is found whichever stream it was printed
		// on.
		assertTrue(output, output.contains("Invalid driver directory specified."));
	}

	@Test
	public void missingDescriptorIsNotReportedAsSuccess() throws Exception {
		// Only mysql.xml is left out; the other five descriptors are there.
		String output = buildAdapters(tmp.getRoot(), "mysql");
		// The output must name the missing descriptor.
		assertTrue(output, output.contains("mysql.xml"));
		assertFalse(output, output.contains("Adapters created successfully"));
	}

	/** Lays out an install directory, without the descriptor of {@code withoutXml}, and runs the tool on it; returns what it printed. */
	private static String buildAdapters(File dir, String withoutXml) throws Exception {
		File meta = new File(dir, "lib/JCA/META-INF");
		// mkdirs also creates lib, which the jar files below need.
		meta.mkdirs();
		Files.writeString(new File(meta, "MANIFEST.MF").toPath(), "Manifest-Version: 1.0\n");
		for (String name : NAMES) {
			if (!name.equals(withoutXml))
				Files.writeString(new File(meta, name + ".xml").toPath(), "<connector>" + name + "</connector>");
			Files.writeString(new File(dir, "lib/" + name + ".jar").toPath(), "jar of " + name);
		}
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Auto-flush is on, so buf holds everything printed before main returns.
		System.setOut(new PrintStream(buf, true));
		try {
			BuildAdapters.main(new String[] { "-d", dir.getPath() });
		} finally {
			// Restored in finally, so a failing run does not leave System.out redirected.
			System.setOut(out);
		}
		return buf.toString();
	}
}
