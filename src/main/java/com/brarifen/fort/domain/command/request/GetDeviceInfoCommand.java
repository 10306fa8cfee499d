/*
 * Answers the server's device information query. Parameter names come from the "Queries" command
 * parameter, and the static getDeviceInfo resolves each one into a shared name-to-value map.
 * doExecute checks access right 16. When no queries were sent it returns ERROR with an empty map;
 * otherwise it collects every queried value, merges in AppConfig's traffic entries and returns
 * ACKNOWLEDGED. Unsupported or failing parameters are not errors; their value is "NotAvailable".
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;

import com.brarifen.fort.C;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.command.result.GetDeviceInfoResult;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.DeviceInfoUtil;
import com.brarifen.fort.util.DeviceInfoUtil.ValueType;
import com.brarifen.fort.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Returns the device information queried by the server.
 */
public class GetDeviceInfoCommand extends Command {

    /**
     * Initialized after the super constructor returns, so it reads whatever getCommandParamsMap
     * holds at construction time.
     */
    private List<String> _deviceInfoParamNames = getAllDeviceInfoQueries();
    private Map<String, Object> _deviceInfoData = new HashMap<>();

    public GetDeviceInfoCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }


    @Override
    protected CommandResult doExecute(Context context) {

        if (!AccessRights.checkAccessRight(context, 16)) {
            CommandResult commandResult = new CommandResult(id, Status.ERROR, deviceId);
            commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_MCMDM, "The MDM server is not authorised to perform this operation."));
            return commandResult;
        }

        // A null or empty query list returns ERROR with the still-empty data map, and nothing is
        // collected.
        boolean retrieveAllDeviceInfo = _deviceInfoParamNames == null || _deviceInfoParamNames.isEmpty();
        if (retrieveAllDeviceInfo) {
            return new GetDeviceInfoResult(id, Status.ERROR, deviceId, _deviceInfoData);
        }

        collectValuesForAllDeviceInfoParams(context);
        return new GetDeviceInfoResult(id, Status.ACKNOWLEDGED, deviceId, _deviceInfoData);

    }

    /**
     * Collects values for queried device info params
     * E.g. {_deviceInfoData<DeviceInfoParam1, DeviceInfoVal1>,.., _deviceInfoData<DeviceInfoParamN, DeviceInfoValN>
     */
    private void collectValuesForAllDeviceInfoParams(Context context) {
        // Each name writes one entry. The traffic entries merged after the loop overwrite any
        // query value with the same key.
        for (String paramName : _deviceInfoParamNames) {
            getDeviceInfo(paramName, _deviceInfoData, context);
        }

        //add traffic info to result map
        _deviceInfoData.putAll(AppManager.getInstance(context).getAppConfig().getTraffic());

    }

    /**
     * @return The set of device queries requested by the server.
     */
    private List<String> getAllDeviceInfoQueries() {
        // Unchecked cast: a "Queries" value that is not a List fails with ClassCastException while
        // the command is being constructed.
        return (List<String>) getCommandParamsMap().get("Queries");
    }

    /**
     * Get the device information for the given parameter name
     *
     * @param paramName  Name of the parameter to be fetched
     * @param deviceInfo Map the value is put into
     * @param context
     * @return the given map
     */
    public static Map<String, Object> getDeviceInfo(String paramName, Map<String, Object> deviceInfo, Context context) {
        Logger.d(GetDeviceInfoCommand.class.getSimpleName(), "Geting info for: " + paramName);

        // Names outside SUPPORTED_DEVICE_INFO_PARAMS_ARRAY get "NotAvailable" without any lookup.
        if (!DeviceInfoUtil.isSupportedDeviceInfo(paramName, Arrays.asList(DeviceInfoUtil.SUPPORTED_DEVICE_INFO_PARAMS_ARRAY))) {
            deviceInfo.put(paramName, "NotAvailable");
            return deviceInfo;
        }

        //BluetoothMAC is only reported when Samsung SAFE is present
        if (paramName.equalsIgnoreCase("BluetoothMAC") && !DataUtil.isSamsungSafePresent()){
            deviceInfo.put(paramName, "NotAvailable");
            return deviceInfo;
        }

        try {
            // A supported name with no VALUE_TYPE_MAP entry yields null, so the equals call throws
            // and the catch records "NotAvailable".
            ValueType paramValType = DeviceInfoUtil.VALUE_TYPE_MAP.get(paramName);

            if (paramValType.equals(ValueType.STRING)) {
                deviceInfo.put(paramName, DeviceInfoUtil.getStringValue(paramName, context));
                return deviceInfo;

            } else if (paramValType.equals(ValueType.BOOLEAN)) {
                deviceInfo.put(paramName, DeviceInfoUtil.getBooleanValue(paramName, context));
                return deviceInfo;

            } else if (paramValType.equals(ValueType.INTEGER)) {
                // Only CellularTechnology and PoolingIntervalHours are handled as INTEGER; any
                // other integer name adds no entry and falls through.
                if (paramName.equalsIgnoreCase("CellularTechnology")) {
                    deviceInfo.put(paramName, DeviceInfoUtil.getCellularTechnolgyType(context));

                } else if (paramName.equalsIgnoreCase("PoolingIntervalHours")) {
                    int poolingIntervMins = AppManager.getInstance(context).getAppConfig().getServerPoolingIntervalInMinutes();
                    if (poolingIntervMins == -1) {
                        //if not set, use the default value
                        poolingIntervMins = C.serverPoolingDefaultIntervalMinutes(context);
                    }
                    // Integer division drops leftover minutes, e.g. 90 minutes reports 1 hour and
                    // 30 minutes reports 0.
                    deviceInfo.put(paramName, (poolingIntervMins / 60));
                }
            }

            // A separate if rather than else-if: INTEGER names also reach it, but only REAL adds a
            // value.
            if (paramValType.equals(ValueType.REAL)) {
                deviceInfo.put(paramName, DeviceInfoUtil.getDoubleValue(paramName, context));
                return deviceInfo;
            }


        } catch (Exception e) {
            Logger.w(GetDeviceInfoCommand.class.getSimpleName(), "Could not get device info for: " + paramName, e);
            // One failing parameter records "NotAvailable" for its own name, and the caller's loop
            // goes on with the rest.
            deviceInfo.put(paramName, "NotAvailable");
        }
        return deviceInfo;
    }
}
