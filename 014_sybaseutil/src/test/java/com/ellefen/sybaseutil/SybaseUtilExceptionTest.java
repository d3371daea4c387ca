/*
 * Checks SybaseUtilException messages and error codes for known and unknown message numbers.
 */
package com.ellefen.sybaseutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SybaseUtilExceptionTest {

	@Test
	public void formatsTheBundleMessageAndKeepsTheCode() {
		SybaseUtilException e = new SybaseUtilException(1009, "disk full");
		assertEquals("Utility Internal Error - Unknown failure: disk full", e.getMessage());
		assertEquals(1009, e.getErrorCode());
	}

	@Test
	public void argumentIsFormattedOnce() {
		// The apostrophe must come through unchanged, showing the argument is inserted once and
		// not formatted again.
		SybaseUtilException e = new SybaseUtilException(1009, "can't read");
		assertEquals("Utility Internal Error - Unknown failure: can't read", e.getMessage());
	}

	@Test
	public void genericExceptionKeepsItsCode() {
		// The boolean constructor keeps 1046, and toIOException carries the generic I/O message.
		SybaseUtilException e = new SybaseUtilException(1046, true);
		assertEquals(1046, e.getErrorCode());
		assertEquals("Utility Internal Error - An I/O error occurred.", e.toIOException().getMessage());
	}

	@Test
	public void unknownNumberNamesTheMissingKey() {
		// 4242 has no message, so the text names the missing key instead.
		SybaseUtilException e = new SybaseUtilException(4242);
		assertTrue(e.getMessage(), e.getMessage().endsWith("for key: 4242"));
	}
}
