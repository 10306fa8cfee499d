/*
 * Builds the managed-application list sent to the server, a map from a key to an info map with
 * ManagementFlags and Status. The agent's own package is added first. Knox-container apps follow
 * under a "KNOX-" key prefix when a Knox container is active, and the ordinary managed apps from
 * the app config come last. HashMap.put replaces on a duplicate key, so a later entry overwrites
 * an earlier one with the same key.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;

import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.command.result.GetManagedApplicationListResult;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetManagedApplicationListCommand extends Command {

    public GetManagedApplicationListCommand(String id, String deviceUdid, Map<String, Object> cmdParamsMap) {
        super(id, deviceUdid, cmdParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context mContext) {
        Map<String, Map<String, Object>> managedAppsList = new HashMap<String, Map<String, Object>>();
        String[] multiSimpleddManagedAppsList = AppManager.getInstance(mContext).getAppConfig().getInstalledManagedApplicationsList();
        String packageName = mContext.getPackageName();
        managedAppsList.put(packageName, getAppInfo(packageName, mContext, false));
        List<String> simpleManagedAppsList = Arrays.asList(multiSimpleddManagedAppsList);
        if (DataUtil.isKnoxContainerActive(mContext)) {
            String[] allKnoxManagedApps = AppManager.getInstance(mContext).getAppConfig().getInstalledManagedKnoxApplicationsList();
            for (String app : allKnoxManagedApps) {
                // The prefix keeps a Knox app apart from an ordinary managed app of the same
                // package, so com.x and KNOX-com.x can both appear.
                managedAppsList.put("KNOX-" + app, getAppInfo(app, mContext, true));
            }
        }
        for (String app : simpleManagedAppsList) {
            managedAppsList.put(app, getAppInfo(app, mContext, false));
        }

        return new GetManagedApplicationListResult(id, Command.Status.ACKNOWLEDGED, deviceId, managedAppsList);
    }

    private List<String> copyListWithoutDuplicates(List<String> bigList, List<String> smallList) {
        List<String> allAppsList = new ArrayList<>(bigList);
        for (String app : smallList) {
            if (!bigList.contains(app))
                allAppsList.add(app);
        }
        return allAppsList;
    }

    /**
     * Status is "Managed" in both cases, and only the source of ManagementFlags differs. Knox
     * status is looked up with the unprefixed package name.
     */
    private Map<String, Object> getAppInfo(String packageName, Context mContext, boolean isKnox) {
        Map<String, Object> appInfo = new HashMap<String, Object>();
        if (!isKnox) {
            appInfo.put("ManagementFlags", AppManager.getInstance(mContext).getAppConfig().getAppManagedStatus(packageName));
            appInfo.put("Status", "Managed");
        } else {
            appInfo.put("ManagementFlags", AppManager.getInstance(mContext).getAppConfig().getKnoxAppManagedStatus(packageName));
            appInfo.put("Status", "Managed");
        }
        return appInfo;
    }


}
