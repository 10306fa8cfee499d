package com.brarifen.fort.domain.profile.policy;

import android.content.Context;

import com.brarifen.fort.domain.helpers.PolicyLifecycleListener;
import com.brarifen.fort.domain.profile.Payload;

import java.util.HashMap;
import java.util.Map;

/**
 * All policy types should implement this interface. For each individual Policy, you need
 * to know how to apply and also how to undo it. Also in case the Policy has multiple keys/values,
 * and some of them are missing, the implementing class must choose default values.
 */
public interface Policy extends Payload {
    /**
     * Shared placeholder with an empty property map, used where a Policy reference is needed but
     * nothing was parsed.
     */
    public static final Policy EMPTY = new EmptyPolicy(new HashMap<String, Object>());

    /**
     * SINGLE_INDEPENDENT: only one instance of the Policy exists at a time.
     * MULTIPLE_PARALLEL: several instances of the Policy may be installed side by side.
     */
    public enum InstallationMode {SINGLE_INDEPENDENT, MULTIPLE_PARALLEL}

    /**
     * Provides each Policy the ability to know which mode to observe for installation.
     * @return installation mode
     */
    public InstallationMode getInstallMode();

    /**
     * Installs the Policy to the device. The parameters within the Policy should be properly
     * interpreted including all default values.
     * @param context
     */
    public void applyPolicy(Context context);

    /**
     * Removes the policy from the device and reverts the affected settings to defaults.
     * @param context
     */
    public void undoPolicyAndRevertDeviceToDefaults(Context context);

    /**
     * Assigns the listener that is notified about the Policy lifecycle.
     * @param listener to assign to Policy module
     */
    public void setOnPolicyLifecycleListener(PolicyLifecycleListener listener);

    /**
     * Raw payload keys and values that the implementation reads its settings from.
     */
    Map<String, Object> getPropertyMap();
}
