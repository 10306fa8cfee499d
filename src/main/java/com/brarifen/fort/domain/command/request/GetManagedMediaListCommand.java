/*
 * Returns the app config's installed-media map inside an ACKNOWLEDGED GetManagedMediaListResult.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;

import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.command.result.GetManagedMediaListResult;
import com.brarifen.fort.service.appmanager.AppManager;

import java.util.HashMap;
import java.util.Map;

public class GetManagedMediaListCommand extends Command {

    public GetManagedMediaListCommand(String id, String deviceUdid, Map<String, Object> cmdParamsMap) {
        super(id, deviceUdid, cmdParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context mContext) {
        // The empty HashMap is replaced on the next line, so the result holds whatever map
        // getInstalledMediaList returns.
        Map<String, Object> managedMediaList = new HashMap<String, Object>();
        managedMediaList = AppManager.getInstance(mContext).getAppConfig().getInstalledMediaList();
        return new GetManagedMediaListResult(id, Command.Status.ACKNOWLEDGED, deviceId, managedMediaList);
    }

}
