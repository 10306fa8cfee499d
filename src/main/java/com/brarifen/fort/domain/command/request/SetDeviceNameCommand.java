/*
 * Renames the device's Bluetooth adapter to the name the command carries. It acknowledges only
 * when the adapter is on, the connect permission is granted and the rename call reports success;
 * every other outcome returns an error result with a reason chained to it.
 */
package com.brarifen.fort.domain.command.request;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.util.Logger;

import java.util.Map;

public class SetDeviceNameCommand extends Command {
    public SetDeviceNameCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        // Starts as an error result so each failure branch only has to add its reason; only a
        // successful rename replaces it.
        CommandResult result = new CommandResult(this.id, Status.ERROR, this.deviceId);

        try {
            String deviceName = getDeviceName();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                // Renaming needs BLUETOOTH_CONNECT at runtime; without it the result carries the
                // permission name in its error.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    result.addErrorInChain(CommandError.createGeneralError(
                            CommandError.DOMAIN_GENERAL, Manifest.permission.BLUETOOTH_CONNECT + " is needed"));
                } else {
                    boolean setSuccess = bluetoothAdapter.setName(deviceName);

                    if (setSuccess) {
                        result = new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
                    } else {
                        result.addErrorInChain(CommandError.createGeneralError(
                                CommandError.DOMAIN_GENERAL, "Device name setting failed"));
                    }
                }
            } else {
                // Any state other than STATE_ON, including turning on or turning off, is rejected,
                // and the numeric state is reported.
                result.addErrorInChain(CommandError.createGeneralError(
                        CommandError.DOMAIN_GENERAL
                        , "Bluetooth STATE_ON needed, current state: " + bluetoothAdapter.getState()
                ));
            }
        }
        catch (Exception exp) {
            // Any exception, such as a failed cast of the name, is both logged and chained, and
            // the preset error result is returned.
            Logger.e(this, exp.getMessage());
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, exp.getMessage()));
        }

        return result;
    }

    /**
     * Reads the "Name" parameter; a non-String value throws a ClassCastException, which the
     * caller's catch turns into an error.
     */
    private String getDeviceName() {
        Map<String, Object> params = getCommandParamsMap();
        return (String) params.get("Name");
    }
}
