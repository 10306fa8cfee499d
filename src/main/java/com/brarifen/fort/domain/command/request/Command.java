package com.brarifen.fort.domain.command.request;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class of all server commands. execute() runs basicValidation() first and only calls
 * doExecute() when it returns null; a non-null validation result is returned instead.
 */
public abstract class Command {

    /**
     * Result status of a command. toString() gives the value written to the "Status" key of the
     * plists sent to the server.
     */
    public enum Status {
        ACKNOWLEDGED("Acknowledged"),
        ERROR("Error"),
        /**
         * Sent with the first request of a command loop, when no command result is pending.
         */
        IDLE("Idle"),
        ERROR_ANDROID_ENTERPRISE_ONLY("ErrorAndroidEnterpriseOnly"),
        ERROR_COMMAND_IS_NOT_ALLOWED("ErrorCommandIsNotAllowed"),
        ERROR_DEVICE_ADMIN_NOT_ACTIVE("ErrorDeviceAdminNotActive"),
        ERROR_NOT_IMPLEMENTED("ErrorNotImplemented"),
        ERROR_NO_APPLICATION_ON_DEVICE("ErrorNoApplicationOnDevice"),
        ERROR_SAMSUNG_ONLY("ErrorSamsungOnly");

        private final String _value;

        Status(String value) {
            _value = value;
        }

        @Override
        public String toString() {
            return _value;
        }
    }

    /**
     * Command kinds known to CommandFactory.
     */
    public enum Type {
        LOCK_DEVICE,
        GET_DEVICE_INFO,
        ERASE_DEVICE,
        LIST_PROFILES,
        LIST_CERTIFICATES,
        CLEAR_PASSWORD,
        INSTALL_PROFILE,
        REMOVE_PROFILE,
        SECURITY_INFO,
        GET_INSTALLED_APPLICATIONS,
        GET_INSTALLED_APPLICATION_PERMISSIONS,
        GET_FULL_INSTALLED_APPLICATIONS,
        REMOVE_APPLICATION,
        INSTALL_APPLICATION,
        GET_MANAGED_APPLICATIONS,
        SERVER_POOLING,
        ENABLE_KNOX,
        LOCK_KNOX,
        UNLOCK_KNOX,
        REMOVE_KNOX_CONTAINER,
        ENCRYPT_DEVICE,
        ENCRYPT_SD_CARD,
        DECRYPT_SD_CARD,
        RESET_KNOX_PASSWORD,
        INSTALL_MEDIA,
        REMOVE_MEDIA,
        GET_MANAGED_MEDIA,
        SETTINGS,
        MANAGED_APPLICATION_FEEDBACK,
        REMOVE_ALL_MEDIA,
        RESTART_DEVICE,
        LOCK_SCREEN_TEXT,
        SET_DEVICE_NAME,
        ACTIVATE_KNOX_ENTERPRISE_LICENSE,
        DEACTIVATE_KNOX_ENTERPRISE_LICENSE,
        CHANGE_ORGANIZATION_TO,
        PLAY_LOST_MODE_SOUND,
        GET_EMM_IDENTIFICATION,
        FORGET_WIFI_NETWORK
    }

    /**
     * Server "RequestType" string to command type.
     */
    public static final Map<String, Type> COMMAND_TYPE_MAP;

    static {
        Map<String, Type> map = new HashMap<>();
        map.put("DeviceLock", Type.LOCK_DEVICE);
        map.put("DeviceInformation", Type.GET_DEVICE_INFO);
        map.put("EraseDevice", Type.ERASE_DEVICE);
        map.put("ProfileList", Type.LIST_PROFILES);
        map.put("CertificateList", Type.LIST_CERTIFICATES);
        map.put("ClearPasscode", Type.CLEAR_PASSWORD);
        map.put("InstallProfile", Type.INSTALL_PROFILE);
        map.put("RemoveProfile", Type.REMOVE_PROFILE);
        map.put("SecurityInfo", Type.SECURITY_INFO);
        map.put("InstalledApplicationList", Type.GET_INSTALLED_APPLICATIONS);
        map.put("GetInstalledApplicationPermissions", Type.GET_INSTALLED_APPLICATION_PERMISSIONS);
        map.put("GetFullInstalledApplications", Type.GET_FULL_INSTALLED_APPLICATIONS);
        map.put("RemoveApplication", Type.REMOVE_APPLICATION);
        map.put("InstallApplication", Type.INSTALL_APPLICATION);
        map.put("ManagedApplicationList", Type.GET_MANAGED_APPLICATIONS);
        map.put("ServerPooling", Type.SERVER_POOLING);
        map.put("EnableKnox", Type.ENABLE_KNOX);
        map.put("LockKnox", Type.LOCK_KNOX);
        map.put("UnlockKnox", Type.UNLOCK_KNOX);
        map.put("RemoveKnoxContainer", Type.REMOVE_KNOX_CONTAINER);
        map.put("EncryptDevice", Type.ENCRYPT_DEVICE);
        map.put("EncryptSdCard", Type.ENCRYPT_SD_CARD);
        map.put("DecryptSdCard", Type.DECRYPT_SD_CARD);
        map.put("ResetKnoxPassword", Type.RESET_KNOX_PASSWORD);
        map.put("InstallMedia", Type.INSTALL_MEDIA);
        map.put("RemoveMedia", Type.REMOVE_MEDIA);
        map.put("ManagedMediaList", Type.GET_MANAGED_MEDIA);
        map.put("Settings", Type.SETTINGS);
        map.put("ManagedApplicationFeedback", Type.MANAGED_APPLICATION_FEEDBACK);
        map.put("RemoveAllMedia", Type.REMOVE_ALL_MEDIA);
        map.put("RestartDevice", Type.RESTART_DEVICE);
        map.put("LockScreenText", Type.LOCK_SCREEN_TEXT);
        map.put("SetDeviceName", Type.SET_DEVICE_NAME);
        map.put("ActivateKnoxEnterpriseLicense", Type.ACTIVATE_KNOX_ENTERPRISE_LICENSE);
        map.put("DeactivateKnoxEnterpriseLicense", Type.DEACTIVATE_KNOX_ENTERPRISE_LICENSE);
        map.put("ChangeOrganizationTo", Type.CHANGE_ORGANIZATION_TO);
        map.put("PlayLostModeSound", Type.PLAY_LOST_MODE_SOUND);
        map.put("GetEmmIdentification", Type.GET_EMM_IDENTIFICATION);
        map.put("ForgetWifiNetwork", Type.FORGET_WIFI_NETWORK);
        COMMAND_TYPE_MAP = Collections.unmodifiableMap(map);
    }

    public static class Validators {

        /**
         * True when requestType is one of the RequestType strings in COMMAND_TYPE_MAP.
         */
        public static boolean isValidCommandType(String requestType) {
            return requestType != null && COMMAND_TYPE_MAP.containsKey(requestType);
        }

        private Validators() {}
    }

    protected String id;
    protected String deviceId;
    /**
     * The whole command plist as received: CommandUUID plus the "Command" dictionary.
     */
    protected Map<String, Object> propertyMap;

    /**
     * @param id               the CommandUUID
     * @param deviceId         the device UDID reported back in the result
     * @param commandParamsMap the whole command plist ({CommandUUID, Command: {RequestType, ...}})
     */
    public Command(String id, String deviceId, Map<String, Object> commandParamsMap) {
        this.id = id;
        this.deviceId = deviceId;
        this.propertyMap = commandParamsMap;
    }

    public CommandResult execute(Context context) {
        CommandResult validationResult = basicValidation(context);
        if (validationResult != null) {
            return validationResult;
        }
        return doExecute(context);
    }

    /**
     * Checks shared by all commands; null means the command may run. Subclasses add their own
     * checks and call super first.
     */
    protected CommandResult basicValidation(Context context) {
        return null;
    }

    protected abstract CommandResult doExecute(Context context);

    /**
     * The parameters of the command: the "Command" dictionary of the plist (RequestType and the
     * command-specific keys). Empty when the map has no such dictionary.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getCommandParamsMap() {
        Object params = propertyMap == null ? null : propertyMap.get("Command");
        if (params instanceof Map) {
            return (Map<String, Object>) params;
        }
        return new HashMap<>();
    }

    protected ComponentName getComponentName(Context context) {
        return new ComponentName(context, BrariFenDeviceAdminReceiver.class);
    }

    protected DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    protected boolean isAdminStatusActive(Context context) {
        return getDevicePolicyManager(context).isAdminActive(getComponentName(context));
    }

    /**
     * Adds the refusal of a command that the server's access rights do not cover, and returns the
     * result.
     */
    protected static CommandResult notAuthorised(CommandResult result) {
        result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_MCMDM,
                "The MDM server is not authorised to perform this operation."));
        return result;
    }
}
