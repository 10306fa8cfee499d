/*
 * Collects the installed applications the device reports and sends them to the server as a
 * GetInstalledApplicationListResult. doExecute checks access right 256 and returns an ERROR result
 * if it is missing. Otherwise it starts GetInstalledApplicationTask and returns
 * CommandResult.EMPTY. The task gathers app records off the main thread, and onPostExecute sends
 * them as ACKNOWLEDGED. It uses the Knox ApplicationPolicy when the Knox device-manager class is
 * present and the app is not profile owner, and PackageManager otherwise. Each record maps
 * BundleSize, Identifier, Name and Version, and apps lacking a size, name or version are left out;
 * no permission lists are collected and the result flag is false.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetFullInstalledApplicationListCommand extends Command {

    /**
     * Set by doExecute and read by the background task's methods.
     */
    private Context _context;

    public GetFullInstalledApplicationListCommand(String commandId, String deviceId, Map<String, Object> commandParams) {
        super(commandId, deviceId, commandParams);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        this._context = context;

        // Checked before any work starts, and the caller gets the error result directly.
        if (!AccessRights.checkAccessRight(_context, 256)) {
            CommandResult result = new CommandResult(id, Status.ERROR, deviceId);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_MCMDM,
                    "The MDM server is not authorised to perform this operation."));
            return result;
        }
        collectInstalledApplicationInfo();
        // EMPTY means the list is delivered later by onPostExecute.
        return CommandResult.EMPTY;
    }

    private void collectInstalledApplicationInfo() {
        new GetInstalledApplicationTask().execute();
    }

    /**
     * Collects in doInBackground and sends from onPostExecute, which AsyncTask calls on the main
     * thread once collection ends.
     */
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

            // The list is sent as it is, so an empty list is still ACKNOWLEDGED.
            GetInstalledApplicationListResult commandResult = new GetInstalledApplicationListResult(id, Command.Status.ACKNOWLEDGED,
                    deviceId, result, false);
            CommandExecutorService.getInstance(_context, deviceId).sendCommandResult(commandResult);
        }


        /**
         * Builds records from the device-wide Knox policy, then appends records from the Knox
         * container when one is active. A SecurityException in either pass is logged, and the
         * records gathered so far are kept.
         */
        private List<Map<String, Object>> getEnterpriseData() {
            List<Map<String, Object>> installedApplicationList = new ArrayList<>();
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(_context);
            ApplicationPolicy applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();
            String[] installedApplicationsIDList;

            try {
                installedApplicationsIDList = applicationPolicy.getInstalledApplicationsIDList();

                if (null == installedApplicationsIDList) {
                    // A null device list also skips the container pass, so an empty list is
                    // returned.
                    return installedApplicationList;
                }

                for (String packageId : installedApplicationsIDList) {
                    Map<String, Object> appInfoList = getEnterpriseAppInfo(packageId, applicationPolicy, false);
                    if (null != appInfoList) {
                        installedApplicationList.add(appInfoList);
                    }
                }
            } catch (SecurityException e) {
                Logger.e(this, "SecurityException: ", e);
            }

            // The container id comes from the stored app config, so it must have been saved there
            // earlier.
            if (DataUtil.isKnoxContainerActive(_context)) {
                AppConfig appConfig = AppManager.getInstance(_context).getAppConfig();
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
         * and callers then skip the app. For a container app, com.example.mail becomes
         * KNOX-com.example.mail.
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
            return appInfo;
        }


        /**
         * Copies every package PackageManager returns with flags 0, then keeps those for which
         * getAppInfo gives a record.
         */
        private List<Map<String, Object>> getData() {
            List<Map<String, Object>> installedApplicationList = new ArrayList<>();
            PackageManager packageManager = _context.getPackageManager();
            List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
            List<PackageInfo> filteredPackages = new ArrayList<>();
            for (PackageInfo installedPackage : installedPackages) {
                filteredPackages.add(installedPackage);
            }

            for (PackageInfo packageInfo : filteredPackages) {
                Map<String, Object> appInfoList = getAppInfo(packageInfo);
                if (null != appInfoList) {
                    installedApplicationList.add(appInfoList);
                }
            }
            return installedApplicationList;
        }

        /**
         * Builds one record from the package's APK, label, version name and package name. It
         * returns null if any of these is empty or the size is 0.
         */
        private Map<String, Object> getAppInfo(PackageInfo packageInfo) {
            Map<String, Object> appInfo = new HashMap<>();
            String publicSourceDir = packageInfo.applicationInfo.publicSourceDir;
            File file = new File(publicSourceDir);
            // File.length() returns 0 for a file that is missing or cannot be read, and a 0 size
            // drops the app below.
            long bundleSize = file.length();
            // The label is loaded through PackageManager, so apps without an explicit label fall
            // back to what loadLabel provides.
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
            return appInfo;
        }
    }

}
