/*
 * Reports installed applications to the server, either from a stored list or by scanning the
 * device. If requestPermissions is false, doExecute sends the JSON list stored in the app config
 * at once. If it is true, a background task scans apps through the Knox ApplicationPolicy or
 * PackageManager, adds each app's requested permissions, and sends the list from onPostExecute.
 * Unless the FullList parameter is true, device apps are kept only when they have a launcher entry
 * or appear in the stored managed-applications list. Knox container apps skip that filter.
 * doExecute returns CommandResult.EMPTY once the access check passes, and every list goes out
 * through CommandExecutorService under the command id.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.command.result.GetInstalledApplicationListResult;
import com.brarifen.fort.service.CommandExecutorService;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInstalledApplicationListCommand extends Command {

    /**
     * Set in doExecute and read by the task's methods.
     */
    private Context _context;
    /**
     * Cached FullList value. isFullListRequired overwrites it only when the parameter is present,
     * so it stays false when the parameter is absent.
     */
    private boolean _fullList = false;
    /**
     * Fixed at construction. It picks stored data or a scan, and decides whether Permissions lists
     * and the true result flag are used.
     */
    private boolean _requestPermissions;

    public GetInstalledApplicationListCommand(String commandId, String deviceId, Map<String, Object> commandParams, boolean requestPermissions) {
        super(commandId, deviceId, commandParams);
        this._requestPermissions = requestPermissions;
    }

    @Override
    protected CommandResult doExecute(Context context) {
        this._context = context;

        // Access right 256 guards both the stored path and the scan path.
        if (!AccessRights.checkAccessRight(_context, 256)) {
            CommandResult result = new CommandResult(id, Status.ERROR, deviceId);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_MCMDM,
                    "The MDM server is not authorised to perform this operation."));
            return result;
        }

        collectInstalledApplicationInfo();
        return CommandResult.EMPTY;
    }

    private void collectInstalledApplicationInfo() {
        // The scan path runs asynchronously, so its result arrives after doExecute has returned.
        if (this._requestPermissions) {
            new GetInstalledApplicationTask().execute();
        } else {
            // Without permissions the cached application list is reported
            String str = AppManager.getInstance(_context).getAppConfig().getInstalledApplicationDataList();
            GetInstalledApplicationListResult result = new GetInstalledApplicationListResult(id, Status.ACKNOWLEDGED,
                    deviceId, convertFromJson(str), false);
            CommandExecutorService.getInstance(_context, deviceId).sendCommandResult(result);
        }
    }

    /**
     * Turns a JSON array of objects into a list of maps by copying every key with its JSON value.
     * For example [{"Name":"Mail"}] becomes one map holding Name to Mail. Nested objects or arrays
     * stay as org.json values. On a JSONException the maps built so far are returned, so bad input
     * gives a partial or empty list.
     */
    private List<Map<String, Object>> convertFromJson(String jsonString) {
        List<Map<String, Object>> res = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, object.get(key));
                }
                res.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Reads FullList on every call. A non-Boolean value throws ClassCastException on the cast, and
     * a null value throws on unboxing.
     */
    private boolean isFullListRequired() {
        Map<String, Object> commandParams = getCommandParamsMap();
        if (commandParams.containsKey("FullList")) {
            _fullList = (boolean) commandParams.get("FullList");
        }
        return _fullList;
    }

    private class GetInstalledApplicationTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {

        @Override
        protected List<Map<String, Object>> doInBackground(Void... voids) {

            // Checks through this class's loader whether the Knox device-manager class can be
            // loaded.
            boolean isKnox2 = DataUtil.isEDMClassPresent(this.getClass().getClassLoader());

            // A profile owner takes the PackageManager path even when Knox classes are present.
            if (isKnox2 && !DataUtil.isProfileOwner(_context)) {

                return getEnterpriseData();
            }
            return getData();
        }

        @Override
        protected void onPostExecute(List<Map<String, Object>> result) {
            // The last flag follows _requestPermissions. true marks a result whose records may
            // carry Permissions lists.
            if (!_requestPermissions) {
                GetInstalledApplicationListResult commandResult = new GetInstalledApplicationListResult(id, Command.Status.ACKNOWLEDGED,
                        deviceId, result, false);
                CommandExecutorService.getInstance(_context, deviceId).sendCommandResult(commandResult);
            } else {
                GetInstalledApplicationListResult commandResult = new GetInstalledApplicationListResult(id, Command.Status.ACKNOWLEDGED,
                        deviceId, result, true);
                CommandExecutorService.getInstance(_context, deviceId).sendCommandResult(commandResult);
            }
        }


        /**
         * Builds records from the device-wide Knox policy with the FullList filter, then appends
         * unfiltered records from the Knox container when one is active. A SecurityException in
         * either pass is logged, and the records gathered so far are kept.
         */
        private List<Map<String, Object>> getEnterpriseData() {
            List<Map<String, Object>> installedApplicationList = new ArrayList<>();
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(_context);
            ApplicationPolicy applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();
            String[] installedApplicationsIDList;

            try {
                installedApplicationsIDList = applicationPolicy.getInstalledApplicationsIDList();

                if (null == installedApplicationsIDList) {
                    // A null device list also skips the container pass.
                    return installedApplicationList;
                }

                for (String packageId : installedApplicationsIDList) {
                    Map<String, Object> appInfoList = getEnterpriseAppInfo(packageId, applicationPolicy, false);
                    if (null != appInfoList) {
                        // Unless the full list is requested, only launchable or managed apps are reported
                        if (!isFullListRequired()) {
                            // An app with a launcher entry is kept without looking at the managed
                            // list.
                            if (DataUtil.hasLauncher(packageId, _context)) {
                                installedApplicationList.add(appInfoList);
                            } else {
                                // Otherwise the app is kept only if its package id appears in the
                                // managed-applications list stored in the app config, which is
                                // read again for each such app.
                                String[] installedApps = AppManager.getInstance(_context).getAppConfig().getInstalledManagedApplicationsList();
                                List<String> appIdList = new ArrayList<>(Arrays.asList(installedApps));
                                if (appIdList.contains(packageId)) {
                                    installedApplicationList.add(appInfoList);
                                }
                            }
                        } else {
                            installedApplicationList.add(appInfoList);
                        }
                    }
                }
            } catch (SecurityException e) {
                Logger.e(this, "SecurityException: ", e);
            }

            if (DataUtil.isKnoxContainerActive(_context)) {
                AppConfig appConfig = AppManager.getInstance(_context).getAppConfig();
                // The container id comes from the stored app config, so it must have been saved
                // there earlier.
                int containerId = appConfig.getKnoxContainerId();
                EnterpriseKnoxManager enterpriseKnoxManager = EnterpriseKnoxManager.getInstance(_context);
                ApplicationPolicy knoxApplicationPolicy = enterpriseKnoxManager.getKnoxContainerManager(containerId).getApplicationPolicy();
                try {
                    installedApplicationsIDList = knoxApplicationPolicy.getInstalledApplicationsIDList();

                    if (null == installedApplicationsIDList) {
                        // Returning here keeps the device records already gathered.
                        return installedApplicationList;
                    }

                    for (String packageId : installedApplicationsIDList) {
                        Map<String, Object> appInfoList = getEnterpriseAppInfo(packageId, knoxApplicationPolicy, true);
                        if (null != appInfoList) {
                            installedApplicationList.add(appInfoList);
                        }
                    }
                } catch (SecurityException e) {
                    Logger.e(this, "SecurityException: ", e);
                }
            }

            return installedApplicationList;
        }

        /**
         * Returns null when the reported size is zero or negative or the name or version is empty,
         * so the caller skips the app. Container apps are listed as KNOX- plus the package id.
         * When _requestPermissions is true, a Permissions list is added from
         * getRequestedPermissions. It is left out only when that call returns null.
         */
        private Map<String, Object> getEnterpriseAppInfo(String packageId, ApplicationPolicy applicationPolicy,
                                                         boolean isKnox) {
            Map<String, Object> appInfo = new HashMap<>();
            long bundleSize = applicationPolicy.getApplicationTotalSize(packageId);
            String appName = applicationPolicy.getApplicationName(packageId);
            String version = applicationPolicy.getApplicationVersion(packageId);

            if (bundleSize <= 0 || TextUtils.isEmpty(appName) || TextUtils.isEmpty(version)) {
                return null;
            }
            appInfo.put("BundleSize", bundleSize);
            // Apps inside the Knox container are reported with a prefix
            if (isKnox) {
                appInfo.put("Identifier", "KNOX-" + packageId);
            } else {
                appInfo.put("Identifier", packageId);
            }
            appInfo.put("Name", appName);
            appInfo.put("Version", version);

            if (_requestPermissions) {
                // The lookup uses the bare package id in PackageManager. If PackageManager cannot
                // find a container package, the array is empty and Permissions becomes an empty
                // list.
                String[] permissions = getRequestedPermissions(packageId);
                if (permissions != null) {
                    List<String> permssionList = new ArrayList<>();
                    for (String permission : permissions) {
                        permssionList.add(permission);
                    }
                    appInfo.put("Permissions", (Object) permssionList);
                }
            }
            return appInfo;
        }


        /**
         * Filters packages first and then builds a record for each kept one. Packages without a
         * launcher entry survive only if FullList is true or they appear in the managed list.
         */
        private List<Map<String, Object>> getData() {
            List<Map<String, Object>> installedApplicationList = new ArrayList<>();
            PackageManager packageManager = _context.getPackageManager();
            List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
            List<PackageInfo> filteredPackages = new ArrayList<>();
            for (PackageInfo packageInfo : installedPackages) {
                // Unless the full list is requested, only launchable or managed apps are reported
                if (!isFullListRequired()) {
                    // A package with a launcher entry is kept without looking at the managed list.
                    if (DataUtil.hasLauncher(packageInfo.packageName, _context)) {
                        filteredPackages.add(packageInfo);
                    } else {
                        // The managed list is read from the app config again for each package
                        // without a launcher entry.
                        String[] installedApps = AppManager.getInstance(_context).getAppConfig().getInstalledManagedApplicationsList();
                        List<String> appIdList = new ArrayList<>(Arrays.asList(installedApps));
                        if (appIdList.contains(packageInfo.packageName)) {
                            filteredPackages.add(packageInfo);
                        }
                    }
                } else {
                    filteredPackages.add(packageInfo);
                }
            }

            // Filtered packages can still be dropped here when getAppInfo returns null.
            for (PackageInfo packageInfo : filteredPackages) {
                Map<String, Object> appInfoList = getAppInfo(packageInfo);
                if (null != appInfoList) {
                    installedApplicationList.add(appInfoList);
                }
            }

            return installedApplicationList;
        }

        /**
         * Builds one record from the package's APK size, label, version name and package name. It
         * returns null if any of these is empty or the size is 0.
         */
        private Map<String, Object> getAppInfo(PackageInfo packageInfo) {
            Map<String, Object> appInfo = new HashMap<>();
            String publicSourceDir = packageInfo.applicationInfo.publicSourceDir;
            File file = new File(publicSourceDir);
            // File.length() returns 0 for a file that is missing or cannot be read, and a 0 size
            // drops the app below.
            long bundleSize = file.length();
            String appName = packageInfo.applicationInfo.loadLabel(_context.getPackageManager()).toString();
            String version = packageInfo.versionName;
            String packageName = packageInfo.packageName;

            if (bundleSize == 0 || TextUtils.isEmpty(appName) || TextUtils.isEmpty(version) || TextUtils.isEmpty(packageName)) {
                return null;
            }
            appInfo.put("BundleSize", bundleSize);
            appInfo.put("Identifier", packageName);
            appInfo.put("Name", appName);
            appInfo.put("Version", version);

            if (_requestPermissions) {
                // A package with no requested permissions gives null here, so the record has no
                // Permissions key rather than an empty list.
                String[] permissions = getRequestedPermissions(packageName);
                if (permissions != null) {
                    List<String> permssionList = new ArrayList<>();
                    for (String permission : permissions) {
                        permssionList.add(permission);
                    }
                    appInfo.put("Permissions", (Object) permssionList);
                }
            }
            return appInfo;
        }

        /**
         * Looks the package up with GET_PERMISSIONS. A package PackageManager cannot find gives an
         * empty array. A found package returns its requestedPermissions as they are, which may be
         * null.
         */
        private String[] getRequestedPermissions(String packageName) {
            PackageManager packageManager = _context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (packageInfo != null) {
                return packageInfo.requestedPermissions;
            } else {
                return new String[]{};
            }
        }
    }

}
