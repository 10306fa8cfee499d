/*
 * Turns a decoded command dictionary into a Command object for one device. A caller obtains the
 * process-wide factory through getInstance, then calls create with a map holding a "Command"
 * sub-map and a "CommandUUID"; create reads the sub-map's "RequestType" name, sends names that
 * fail validation to UnsupportedCommand and passes accepted ones through getType into the switch
 * in createCommand. Nearly every command built receives the UUID, the device id fixed when the
 * factory was first created, and the whole original map.
 */
package com.brarifen.fort.domain.command;

import android.content.Context;

import com.brarifen.fort.domain.command.request.ClearPasswordCommand;
import com.brarifen.fort.domain.command.request.Command;
import com.brarifen.fort.domain.command.request.DecryptSdCardCommand;
import com.brarifen.fort.domain.command.request.EmptyCommand;
import com.brarifen.fort.domain.command.request.EncryptDeviceCommand;
import com.brarifen.fort.domain.command.request.EncryptSdCardCommand;
import com.brarifen.fort.domain.command.request.EraseDeviceCommand;
import com.brarifen.fort.domain.command.request.ForgetWifiCommand;
import com.brarifen.fort.domain.command.request.GetCertificatesListCommand;
import com.brarifen.fort.domain.command.request.GetDeviceInfoCommand;
import com.brarifen.fort.domain.command.request.GetEMMIdentificationCommand;
import com.brarifen.fort.domain.command.request.GetFullInstalledApplicationListCommand;
import com.brarifen.fort.domain.command.request.GetInstalledApplicationListCommand;
import com.brarifen.fort.domain.command.request.GetManagedApplicationFeedbackCommand;
import com.brarifen.fort.domain.command.request.GetManagedApplicationListCommand;
import com.brarifen.fort.domain.command.request.GetManagedMediaListCommand;
import com.brarifen.fort.domain.command.request.GetSecurityInfoCommand;
import com.brarifen.fort.domain.command.request.InstallApplicationCommand;
import com.brarifen.fort.domain.command.request.InstallMediaCommand;
import com.brarifen.fort.domain.command.request.InstallProfileCommand;
import com.brarifen.fort.domain.command.request.ListProfilesCommand;
import com.brarifen.fort.domain.command.request.LockDeviceCommand;
import com.brarifen.fort.domain.command.request.LockScreenTextCommand;
import com.brarifen.fort.domain.command.request.OrganizationChangeCommand;
import com.brarifen.fort.domain.command.request.PlayLostModeSoundCommand;
import com.brarifen.fort.domain.command.request.RemoveAllMediaCommand;
import com.brarifen.fort.domain.command.request.RemoveApplicationCommand;
import com.brarifen.fort.domain.command.request.RemoveMediaCommand;
import com.brarifen.fort.domain.command.request.RemoveProfileCommand;
import com.brarifen.fort.domain.command.request.RestartDeviceCommand;
import com.brarifen.fort.domain.command.request.ServerPoolingCommand;
import com.brarifen.fort.domain.command.request.SetDeviceNameCommand;
import com.brarifen.fort.domain.command.request.SettingsCommand;
import com.brarifen.fort.domain.command.request.UnsupportedCommand;
import com.brarifen.fort.knox.command.ActivateKnoxEnterpriseLicense;
import com.brarifen.fort.knox.command.CreateContainerCommand;
import com.brarifen.fort.knox.command.DeactivateKnoxEnterpriseLicense;
import com.brarifen.fort.knox.command.LockContainerCommand;
import com.brarifen.fort.knox.command.RemoveContainerCommand;
import com.brarifen.fort.knox.command.ResetKnoxPasswordCommand;
import com.brarifen.fort.knox.command.UnlockContainerCommand;

import java.util.Map;

public class CommandFactory {

    /**
     * Set once by the first getInstance call and passed to every command this factory builds.
     */
    private String _deviceId;
    private static CommandFactory _instance;

    private CommandFactory(String deviceId) {
        _deviceId = deviceId;
    }

    /**
     * Lazily creates the single instance; only the first call's deviceId is kept, and later calls
     * return that instance whatever id they pass. Example: getInstance("A") then getInstance("B")
     * both yield a factory that stamps commands with "A".
     */
    public static CommandFactory getInstance(String deviceId) {
        if (null == _instance) {
            _instance = new CommandFactory(deviceId);
        }

        return _instance;
    }

    public Command create(Context context, Map<String, Object> map) {
        // Precondition: map holds a "Command" entry that is a Map with a String "RequestType"; a
        // missing "Command" entry throws NullPointerException at the inner get call, and a value
        // of the wrong type throws ClassCastException.
        String requestType = (String)((Map) map.get("Command")).get("RequestType");

        // Only names this check accepts reach getType and the switch; any other name ends in
        // UnsupportedCommand, which still receives the UUID, device id and full map.
        if(Command.Validators.isValidCommandType(requestType)) {
            return createCommand(context, getType(requestType), map);
        } else {
            // A missing CommandUUID gives null here rather than an exception; a non-String value
            // throws ClassCastException.
            String uuid = (String)map.get("CommandUUID");
            return new UnsupportedCommand(uuid, _deviceId, map);
        }
    }

    /**
     * Precondition: requestType is not null, since switching on a null enum throws
     * NullPointerException before any case runs.
     */
    private Command createCommand(Context _context, Command.Type requestType, Map<String, Object> map) {
        String commandUuid = (String)map.get("CommandUUID");
        switch (requestType) {
            case LOCK_DEVICE:
                return new LockDeviceCommand(commandUuid, _deviceId, map);
            case GET_DEVICE_INFO:
                return new GetDeviceInfoCommand(commandUuid, _deviceId, map);
            case ERASE_DEVICE:
                return new EraseDeviceCommand(commandUuid, _deviceId, map);
            case LIST_PROFILES:
                return new ListProfilesCommand(commandUuid, _deviceId, map);
            case LIST_CERTIFICATES:
                return new GetCertificatesListCommand(commandUuid, _deviceId, map);
            // Only this case and INSTALL_PROFILE are handed the Context; the other command classes
            // are built from the UUID, device id and map alone.
            case CLEAR_PASSWORD:
                return new ClearPasswordCommand(commandUuid, _deviceId, map, _context);
            case INSTALL_PROFILE:
                return new InstallProfileCommand(commandUuid, _deviceId, map, _context);
            case REMOVE_PROFILE:
                return new RemoveProfileCommand(commandUuid, _deviceId, map);
            case SECURITY_INFO:
                return new GetSecurityInfoCommand(commandUuid, _deviceId, map);
            // This and the next case build the same class, differing only in the boolean: false
            // here, true for GET_INSTALLED_APPLICATION_PERMISSIONS.
            case GET_INSTALLED_APPLICATIONS:
                return new GetInstalledApplicationListCommand(commandUuid, _deviceId, map, false);
            case GET_INSTALLED_APPLICATION_PERMISSIONS:
                return new GetInstalledApplicationListCommand(commandUuid, _deviceId, map, true);
            case GET_FULL_INSTALLED_APPLICATIONS:
                return new GetFullInstalledApplicationListCommand(commandUuid, _deviceId, map);
            case REMOVE_APPLICATION:
                return new RemoveApplicationCommand(commandUuid, _deviceId, map);
            case INSTALL_APPLICATION:
                return new InstallApplicationCommand(commandUuid, _deviceId, map);
            case GET_MANAGED_APPLICATIONS:
                return new GetManagedApplicationListCommand(commandUuid, _deviceId, map);
            case SERVER_POOLING:
                return new ServerPoolingCommand(commandUuid, _deviceId, map);
            // ENABLE_KNOX, LOCK_KNOX, UNLOCK_KNOX, REMOVE_KNOX_CONTAINER, RESET_KNOX_PASSWORD and
            // the two enterprise licence cases build classes from the knox command package rather
            // than the request package.
            case ENABLE_KNOX:
                return new CreateContainerCommand(commandUuid, _deviceId, map);
            case LOCK_KNOX:
                return new LockContainerCommand(commandUuid, _deviceId, map);
            case UNLOCK_KNOX:
                return new UnlockContainerCommand(commandUuid, _deviceId, map);
            case REMOVE_KNOX_CONTAINER:
                return new RemoveContainerCommand(commandUuid, _deviceId, map);
            case ENCRYPT_DEVICE:
                return new EncryptDeviceCommand(commandUuid, _deviceId, map);
            case ENCRYPT_SD_CARD:
                return new EncryptSdCardCommand(commandUuid, _deviceId, map);
            case DECRYPT_SD_CARD:
                return new DecryptSdCardCommand(commandUuid, _deviceId, map);
            case RESET_KNOX_PASSWORD:
                return new ResetKnoxPasswordCommand(commandUuid, _deviceId, map);
            case INSTALL_MEDIA:
                return new InstallMediaCommand(commandUuid, _deviceId, map);
            case REMOVE_MEDIA:
                return new RemoveMediaCommand(commandUuid, _deviceId, map);
            case GET_MANAGED_MEDIA:
                return new GetManagedMediaListCommand(commandUuid, _deviceId, map);
            case SETTINGS:
                return new SettingsCommand(commandUuid, _deviceId, map);
            case MANAGED_APPLICATION_FEEDBACK:
                return new GetManagedApplicationFeedbackCommand(commandUuid, _deviceId, map);
            case REMOVE_ALL_MEDIA:
                return new RemoveAllMediaCommand(commandUuid, _deviceId, map);
            case RESTART_DEVICE:
                return new RestartDeviceCommand(commandUuid, _deviceId, map);
            case LOCK_SCREEN_TEXT:
                return new LockScreenTextCommand(commandUuid, _deviceId, map);
            case SET_DEVICE_NAME:
                return new SetDeviceNameCommand(commandUuid, _deviceId, map);
            case ACTIVATE_KNOX_ENTERPRISE_LICENSE:
                return new ActivateKnoxEnterpriseLicense(commandUuid, _deviceId, map);
            case DEACTIVATE_KNOX_ENTERPRISE_LICENSE:
                return new DeactivateKnoxEnterpriseLicense(commandUuid, _deviceId, map);
            // The braces around these last case bodies only scope them; each still returns, so no
            // case falls through.
            case CHANGE_ORGANIZATION_TO: {
                return new OrganizationChangeCommand(commandUuid, _deviceId, map);
            }
            case PLAY_LOST_MODE_SOUND:{
                return new PlayLostModeSoundCommand(commandUuid, _deviceId, map);
            }
            case GET_EMM_IDENTIFICATION: {
                return new GetEMMIdentificationCommand(commandUuid, _deviceId, map);
            }
            case FORGET_WIFI_NETWORK:{
                return new ForgetWifiCommand(commandUuid, _deviceId, map);
            }
            // Reached for any Type value without a case above; the result is an EmptyCommand built
            // with no UUID, device id or map, unlike UnsupportedCommand on the invalid-name path.
            default:
                return new EmptyCommand();
        }
    }

    /**
     * Plain map lookup from the wire name to its enum constant; a name absent from
     * COMMAND_TYPE_MAP yields null, which createCommand cannot switch on.
     */
    private Command.Type getType(String requestType) {
        return Command.COMMAND_TYPE_MAP.get(requestType);
    }

}
