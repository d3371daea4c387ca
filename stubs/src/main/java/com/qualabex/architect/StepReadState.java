// Stand-in for the data-flow engine's plug-in API (com.qualabex.architect), which can't be had here.
package com.qualabex.architect;

/**
 * What a step's next() reports: a row is ready, no more rows, or a failure (see PlugStep.setError).
 */
public enum StepReadState {
	SUCCESS, EOF, ERROR
}
