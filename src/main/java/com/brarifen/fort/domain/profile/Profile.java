package com.brarifen.fort.domain.profile;

import android.content.Context;

import com.brarifen.fort.domain.profile.policy.Policy;

import java.util.List;

/**
 * Base type for profiles
 * It is composite, can have list of policies.
 */
public interface Profile
{
    /**
     * Shared empty profile; compare against it instead of using null.
     */
    Profile EMPTY = new EmptyProfile();

    List<Policy> getAllPolicies();

    String getDisplayName();

    boolean isKnoxProfile();

    /**
     * Uninstalls the policies of this profile.
     * @param context
     */
    void uninstallAllPolicies(Context context);
}
