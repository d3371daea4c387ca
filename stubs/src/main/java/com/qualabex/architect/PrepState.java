// Stand-in for the data-flow engine's plug-in API (com.qualabex.architect), which can't be had here.
package com.qualabex.architect;

/**
 * What a step's prep(int) reports: failed, only the input names recorded (prep(1)), or the output
 * items built as well (prep(2)).
 */
public enum PrepState {
	FAILED, INPUTNAMES, ALL_SUCCESS
}
