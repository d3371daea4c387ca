/*
 * Write result whose changed flag holds the handler's completion flag for an insert or update.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.ExecutionResult;

public class ZephyrWriteResult implements ExecutionResult
{
  public boolean changed = false;
}
