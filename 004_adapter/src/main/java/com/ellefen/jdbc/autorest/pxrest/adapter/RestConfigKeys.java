/*
 * Constant names for connection configuration options, extending the general connection property
 * names. The five mode names in modeNames appear in the same order as the modeIndex constants, so
 * modeNames[modeIndexSession] is "Session". Adding or reordering a mode means changing the array
 * and the index constants together.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

public interface RestConfigKeys extends com.ellefen.jdbc.autorest.phoenix.api.props.ConnectionProperties {
	final static String connectionRetryCountKey = "connectionRetryCount";
	final static String createMapOption = "CreateMap";
	final static String modeNo = "No";
	final static String modeForceNew = "ForceNew";
	final static String modeNotExist = "NotExist";
	final static String modeSession = "Session";
	final static String modeOnChange = "OnChange";
	final static String [] modeNames = {modeNo,modeForceNew,modeNotExist,modeSession,modeOnChange};
	final static int modeIndexNo = 0;
	final static int modeIndexForceNew = 1;
	final static int modeIndexNotExist = 2;
	final static int modeIndexSession = 3;
	final static int modeIndexOnChange = 4;
	final static String debugPlaybackOption = "DebugPlayback";
	final static String debugRecordOption = "DebugRecord";
	final static String readOnlyOption = "ReadOnly";
	final static String samplingFailureToleranceOption = "SamplingFailureTolerance";
	final static String securityTokenOption = "SecurityToken";
	final static String wsRetryCountOption = "WSRetryCount";
}
