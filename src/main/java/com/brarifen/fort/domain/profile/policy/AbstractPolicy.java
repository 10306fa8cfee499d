/*
 * Base class for profile policies whose settings live in a payload property map: subclasses supply
 * apply, undo and install mode, while the common payload fields are read from the map by fixed
 * keys. Subclasses report completion through finishedSuccess and finishedError, which forward to a
 * listener registered with setOnPolicyLifecycleListener. The admin component and
 * DevicePolicyManager come from shared helpers.
 */
package com.brarifen.fort.domain.profile.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.helpers.PolicyLifecycleListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractPolicy implements Policy {

    protected List<Policy> _policies = new ArrayList<>();

    protected Map<String, Object> propertyMap;
    private PolicyLifecycleListener lifecycleListener;

    /**
     * Stores the given map reference itself, not a copy, so later changes by the caller show up in
     * every getter and in getPropertyMap.
     */
    public AbstractPolicy(Map<String, Object> map) {
        this.propertyMap = map;
    }

    // Policy
    @Override
    public abstract void applyPolicy(Context context);

    @Override
    public abstract void undoPolicyAndRevertDeviceToDefaults(Context context);

    @Override
    public abstract Policy.InstallationMode getInstallMode();

    /**
     * Each payload getter casts the raw map value, so a missing key gives null and a value of
     * another type throws ClassCastException.
     */
    @Override
    public String getDescription() {
        return (String) this.propertyMap.get("PayloadDescription");
    }

    @Override
    public String getDisplayName() {
        return (String) this.propertyMap.get("PayloadDisplayName");
    }

    @Override
    public String getIdentifier() {
        return (String) this.propertyMap.get("PayloadIdentifier");
    }

    @Override
    public String getOrganization() {
        return (String) this.propertyMap.get("PayloadOrganization");
    }

    @Override
    public String getType() {
        return (String) this.propertyMap.get("PayloadType");
    }

    @Override
    public String getUuId() {
        return (String) this.propertyMap.get("PayloadUUID");
    }

    @Override
    public Integer getVersion() {
        // The cast throws ClassCastException if the value is not an Integer; the unboxing on the
        // next statement turns an absent value into a NullPointerException.
        Integer version = (Integer) this.propertyMap.get("PayloadVersion");
        // A missing version is not accepted
        version.intValue();
        return version;
    }

    @Override
    public void setOnPolicyLifecycleListener(PolicyLifecycleListener lifecycleListener) {
        this.lifecycleListener = lifecycleListener;
    }

    /**
     * Static, which lets the nested Tools classes classify a raw payload map without building a
     * policy instance.
     */
    protected static String getPayloadType(Map<String, Object> propertiesMap) {
        return (String) propertiesMap.get("PayloadType");
    }

    protected ComponentName getComponentName(Context context) {
        return (new ComponentName(context, BrariFenDeviceAdminReceiver.class));
    }

    protected DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Both report helpers do nothing when no listener was set, so a policy can run before or
     * without registration.
     */
    protected void finishedSuccess(String identifier) {
        if (lifecycleListener != null) lifecycleListener.finishedSuccess(identifier);
    }

    protected void finishedError(String identifier, CommandError commandError) {
        if (lifecycleListener != null) lifecycleListener.finishedError(identifier, commandError);
    }

    @Override
    public Map<String, Object> getPropertyMap() {
        return this.propertyMap;
    }
}
