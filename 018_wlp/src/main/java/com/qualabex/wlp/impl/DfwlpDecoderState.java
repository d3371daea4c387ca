/*
 * Steps of the decoder's state machine; their ordinals are pushed and popped on each packet's
 * decode-state stack.
 */
package com.qualabex.wlp.impl;

public enum DfwlpDecoderState
{
	Start,
	ClassName,
	MethodName,
	ParameterCount,
	ParameterLength,
	Parameters,
	ParameterType,
	ProcessingBlob,
	ProcessingReal,
	ProcessingRowSet,
	ProcessingRowSetRows,
	ProcessingRowSetColumns,
	ProcessingString,
	ReturnCode,
	ErrorMessage,
	Finished
}
