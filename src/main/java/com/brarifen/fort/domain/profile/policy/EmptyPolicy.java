/*
 * No-op policy: neither apply nor undo touches the device or calls finishedSuccess or
 * finishedError, and it installs as single independent.
 */
package com.brarifen.fort.domain.profile.policy;

import android.content.Context;

import java.util.HashMap;

public class EmptyPolicy extends AbstractPolicy {
    public EmptyPolicy(HashMap<String, Object> propertyMap) {
        super(propertyMap);
    }

    @Override
    public void applyPolicy(Context context) {

    }

    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {

    }

    @Override
    public InstallationMode getInstallMode() {
        return InstallationMode.SINGLE_INDEPENDENT;
    }
}
