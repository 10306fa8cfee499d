/*
 * A callback pair that reports a named policy finishing, either successfully or with a
 * CommandError.
 */
package com.brarifen.fort.domain.helpers;

import com.brarifen.fort.domain.command.CommandError;

public interface PolicyLifecycleListener
{
	public void finishedSuccess(String policyName);

	public void finishedError(String policyName, CommandError error);
}
