/*
 * Null-object Profile: it is not Knox, uninstall does nothing, the display name is empty, and each
 * getAllPolicies call returns a new empty list.
 */
package com.brarifen.fort.domain.profile;

import android.content.Context;

import com.brarifen.fort.domain.profile.policy.Policy;

import java.util.ArrayList;
import java.util.List;

public class EmptyProfile implements Profile
{
	@Override
	public boolean isKnoxProfile()
	{
		return false;
	}

	@Override
	public void uninstallAllPolicies(Context context)
	{
	}

	@Override
	public List<Policy> getAllPolicies()
	{
		return new ArrayList<Policy>();
	}

	@Override
	public String getDisplayName()
	{
		return "";
	}
}
