/*
 * Checks what BuildInfo.main prints for a version flag, for no arguments and for a version flag
 * followed by an unknown one.
 */
package com.qualabex.wlp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BuildInfoTest {

  private static String run(String... args) {
    // System.out is swapped for a buffer and put back in finally, even if main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      BuildInfo.main(args);
    } finally {
      System.setOut(out);
    }
    // Separators become \n so the expected texts hold on any platform.
    return buffer.toString().replace(System.lineSeparator(), "\n");
  }

  @Test
  public void job1VersionElseUsage() {
    assertEquals("QualaBex Wire-level Protocol version 1.9 (build 87)\n", run("-version"));
    String usage = run();
    assertTrue(usage, usage.contains("QualaBex Wire-level Protocol Command Line\n"));
    assertTrue(usage, usage.contains("Usage: java com.qualabex.wlp.BuildInfo [options]\n"));
    // a version flag prints before the unknown argument stops with usage
    assertEquals("QualaBex Wire-level Protocol version 1.9 (build 87)\n" + usage, run("--VERSION", "-x"));
  }
}
