/*
 * Declares two consecutive message code constants, 12100 and 12101, in a subclass of j.
 */
package com.ellefen.jdbc.sforce;

import com.ellefen.jdbc.sforce.phoenix.api.j;

public class SForceLocalMessages extends j
{

	public static final int MESSAGE_CODE_FIRST = 12100;
	public static final int MESSAGE_CODE_SECOND = 12101;

}
