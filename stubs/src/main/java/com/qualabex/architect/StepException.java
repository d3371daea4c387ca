// Stand-in for the data-flow engine's plug-in API (com.qualabex.architect), which can't be had here.
package com.qualabex.architect;

/**
 * A step's failure, thrown to the engine.
 */
public class StepException extends Exception {
	public StepException(String message) {
		super(message);
	}
}
