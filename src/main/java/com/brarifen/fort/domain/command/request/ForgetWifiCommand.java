/*
 * Removes a saved Wi-Fi network named by the "SSID" command parameter. The result starts as ERROR
 * and becomes ACKNOWLEDGED only when WiFiManager reports the network removed. A missing or empty
 * SSID skips removal and returns the plain ERROR result with no error entry.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.helpers.WiFiManager;
import com.brarifen.fort.util.Logger;

import java.util.Map;

/**
 * Receives a matching ssid from server,
 * and uses that ssid to forget the formerly saved Wifi connection
 */
public class ForgetWifiCommand extends Command {

    public ForgetWifiCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        String ssid = getSsid();

        Logger.d(this, "Trying to remove Wifi network: " + ssid);

        CommandResult commandResult = new CommandResult(id, Status.ERROR, deviceId);

        try {
            if (!TextUtils.isEmpty(ssid)) {
                // The helper is handed the platform WifiManager from the application context
                // before each removal attempt.
                WiFiManager.setPlatformWiFiManager((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                if (WiFiManager.removeWiFiNetwork(ssid)){
                    commandResult = new CommandResult(id, Status.ACKNOWLEDGED, deviceId);
                } else {
                    // A false return keeps ERROR and names the SSID in a Wi-Fi domain error.
                    commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_WIFI, "Could not remove SSID: " + ssid));
                }
            }
        } catch (Exception e) {
            // An exception also keeps ERROR, adding its message under the Wi-Fi error domain.
            commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_WIFI, "Failed to remove WiFi network. Cause: " + e.getMessage()));
            Logger.e(this, "Failed to remove WiFi network. Cause: " + e.getMessage(), e);
        }

        return commandResult;
    }

    /**
     * Maps a missing SSID to "", which the isEmpty check treats as nothing to remove; it runs
     * before the try, so a non-String value throws out of doExecute.
     */
    private String getSsid() {
        String ssid = (String) getCommandParamsMap().get("SSID");
        return ssid == null ? "" : ssid;
    }

}
