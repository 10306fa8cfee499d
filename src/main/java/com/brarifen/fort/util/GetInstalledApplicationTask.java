/*
 * Collects the installed applications as maps with the keys BundleSize, Identifier, Name, Version
 * and, optionally, Permissions, then stores them as one JSON array string in AppConfig.
 * doInBackground picks one of two sources. The ApplicationPolicy path (getEnterpriseData, which
 * also adds Knox container apps) is used when the EDM class can be loaded and the app is not
 * profile owner; otherwise the PackageManager path (getData) is used. Unless a full list was
 * requested, both paths keep a package only if it has a launcher or is in the configured managed
 * applications list. onPostExecute then runs convertToJson on the main thread and hands the string
 * to AppConfig.
 */
package com.brarifen.fort.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetInstalledApplicationTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {

    private final Context _context;
    /**
     * When true, each entry also gets a Permissions list holding the permissions that package
     * requests.
     */
    private final boolean _requestPermissions;
    /**
     * When false, only launchable packages and configured managed packages are kept; when true,
     * every package that yields valid info is kept.
     */
    private final boolean _requestFullList;

    public GetInstalledApplicationTask(Context context,
                                       boolean requestPermissions,
                                       boolean requestFullList) {
        _context = context;
        _requestPermissions = requestPermissions;
        _requestFullList = requestFullList;
    }

    @Override
    protected List<Map<String, Object>> doInBackground(Void... params) {
        try {
            List<Map<String, Object>> data;
            // The enterprise path needs both conditions, so a profile owner always uses the
            // PackageManager path even when the EDM class is present.
            if (DataUtil.isEDMClassPresent(this.getClass().getClassLoader()) && !DataUtil.isProfileOwner(_context)) {
                data = getEnterpriseData();
            } else {
                data = getData();
            }
            return data;
        } catch (Exception e) {
            Logger.e(this, "DoInBackgroundException exception: ", e);
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    @Override
    protected void onPostExecute(List<Map<String, Object>> pkgList) {
        try {
            // A null or empty result is never written, so a run that finds nothing does not
            // overwrite the stored data.
            if (pkgList != null && !pkgList.isEmpty()) {
                String jsonString = convertToJson(pkgList);
                AppManager.getInstance(_context).getAppConfig().setInstalledApplicationDataList(jsonString);
            }
        } catch (Exception e) {
            Logger.e(this, "OnPostExecute exception: ", e);
            e.printStackTrace();
        }
    }

    /**
     * Get the list of installed applications through the Samsung Knox ApplicationPolicy,
     * including the applications of an active Knox container.
     */
    private List<Map<String, Object>> getEnterpriseData() {
        List<Map<String, Object>> applicationList = new ArrayList<>();

        // Get the ApplicationPolicy instance and list the application package names
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(_context);
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();

        try {
            // If this throws SecurityException, the catch below only logs it and the method still
            // goes on to the container check with the entries collected so far.
            String[] list = appPolicy.getInstalledApplicationsIDList();

            if (null == list) {
                return applicationList;
            }

            // Iterate to get the requested application information
            for (String appData : list) {
                // First, try to acquire the application information
                Map<String, Object> appInfo = getEnterpriseAppInfo(appData, appPolicy, false);

                // If this was successful -> add it to the application list
                if (appInfo != null) {
                    // Next, test if the user only wants the launchable or managed applications listed
                    if (!_requestFullList) {
                        if (DataUtil.hasLauncher(appData, _context)) {
                            // The application has a launcher -> add it
                            applicationList.add(appInfo);
                        } else {
                            // Otherwise only add it if it is one of the installed managed applications
                            String[] packageNameStrings = AppManager.getInstance(_context).getAppConfig().getInstalledManagedApplicationsList();
                            // The managed list is read again from the configuration for every
                            // package without a launcher, and it is matched exactly against the
                            // package name.
                            ArrayList<String> packageNames = new ArrayList<>(Arrays.asList(packageNameStrings));

                            if (packageNames.contains(appData)) {
                                applicationList.add(appInfo);
                            }
                        }
                    } else {
                        // The user has set the request flag to "request all installed applications"
                        applicationList.add(appInfo);
                    }
                }
            }
        } catch (SecurityException e) {
            Logger.e(this, "SecurityException: ", e);
        }

        // Lastly, check if a knox container is active
        if (DataUtil.isKnoxContainerActive(_context)) {
            AppConfig appConfig = AppManager.getInstance(_context).getAppConfig();
            // Get the Knox-Container Application Policy
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance(_context);
            // The container is looked up by the id stored in AppConfig.
            ApplicationPolicy knoxAppPolicy = ekm.getKnoxContainerManager(appConfig.getKnoxContainerId()).getApplicationPolicy();

            try {
                String[] list = knoxAppPolicy.getInstalledApplicationsIDList();

                if (null != list) {
                    for (String appData : list) {
                        Map<String, Object> appInfo = getEnterpriseAppInfo(appData, knoxAppPolicy, true);

                        if (appInfo != null) {
                            applicationList.add(appInfo);
                        }
                    }
                }
            } catch (SecurityException e) {
                Logger.e(this, "SecurityException: ", e);
            }
        }

        return applicationList;
    }

    /**
     * Returns null unless the policy reports a positive total size and a non-empty name and
     * version. For container apps the Identifier is prefixed, so com.example.app becomes
     * KNOX-com.example.app, while permissions are still looked up by the unprefixed name through
     * this device's PackageManager.
     */
    private Map<String, Object> getEnterpriseAppInfo(String appData, ApplicationPolicy appPolicy, boolean fromKnox) {
        Map<String, Object> appInfo = new HashMap<>();
        long bundleSize = appPolicy.getApplicationTotalSize(appData);
        String appName = appPolicy.getApplicationName(appData);
        String version = appPolicy.getApplicationVersion(appData);

        // Check if all objects have some value -> only if that is the case return a valid object
        if (bundleSize > 0
                && !TextUtils.isEmpty(appName)
                && !TextUtils.isEmpty(version)) {
            appInfo.put("BundleSize", bundleSize);

            if (fromKnox) {
                appInfo.put("Identifier", "KNOX-" + appData);
            } else {
                appInfo.put("Identifier", appData);
            }

            appInfo.put("Name", appName);
            appInfo.put("Version", version);

            if (_requestPermissions) {
                // Check if the user has requested these data
                String[] packagePermissionArray = getRequestedPermissions(appData);
                // For an unknown package getRequestedPermissions gives an empty array, which
                // produces an empty Permissions list. The key is left out only when the package
                // exists but its requestedPermissions field is null, which is the case when it
                // requests no permissions.
                if (packagePermissionArray != null) {
                    List<String> packagePermissionList = new ArrayList<>();
                    Collections.addAll(packagePermissionList, packagePermissionArray);
                    appInfo.put("Permissions", packagePermissionList);
                }
            }
        } else {
            appInfo = null;
        }

        return appInfo;
    }

    /**
     * Filters first and builds the info in a second pass, so the file access, label loading and
     * permission lookup in getAppInfo run only for packages that passed the filter.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> applicationList = new ArrayList<>();
        // Flag 0 fetches PackageInfo without permissions; they are queried per package later, and
        // only when requested.
        List<PackageInfo> appList = _context.getPackageManager().getInstalledPackages(0);

        List<PackageInfo> tempAppList = new ArrayList<>();

        for (PackageInfo appInfo : appList) {
            if (!_requestFullList) {
                // Next, test if the user only wants the launchable or managed applications listed
                if (DataUtil.hasLauncher(appInfo.packageName, _context)) {
                    // The application has a launcher -> add it
                    tempAppList.add(appInfo);
                } else {
                    // Otherwise only add it if it is one of the installed managed applications
                    String[] packageNameStrings = AppManager.getInstance(_context).getAppConfig().getInstalledManagedApplicationsList();
                    ArrayList<String> packageNames = new ArrayList<>(Arrays.asList(packageNameStrings));

                    if (packageNames.contains(appInfo.packageName)) {
                        tempAppList.add(appInfo);
                    }
                }
            } else {
                // The user wants the complete list of installed applications
                tempAppList.add(appInfo);
            }
        }

        for (PackageInfo appInfo : tempAppList) {
            Map<String, Object> info = getAppInfo(appInfo);
            if (info != null) {
                applicationList.add(info);
            }
        }
        return applicationList;
    }

    private Map<String, Object> getAppInfo(PackageInfo appInfo) {
        String[] packagePermissions;
        Map<String, Object> info = new HashMap<>();
        // File.length returns 0 for a missing or unreadable path, and the check below then drops
        // the entry.
        long bundleSize = new File(appInfo.applicationInfo.publicSourceDir).length();
        PackageManager pm = _context.getPackageManager();
        String appName = appInfo.applicationInfo.loadLabel(pm).toString();
        String version = appInfo.versionName;
        String identifier = appInfo.packageName;

        // Check if all objects have some value -> only if that is the case return a valid object
        if (bundleSize == 0 || TextUtils.isEmpty(appName)
                || TextUtils.isEmpty(version)
                || TextUtils.isEmpty(identifier)) {
            info = null;
        } else {
            info.put("BundleSize", bundleSize);

            info.put("Identifier", identifier);

            info.put("Name", appName);

            info.put("Version", version);

            if (_requestPermissions) {
                // Check if the user has requested these data
                packagePermissions = getRequestedPermissions(identifier);
                if (packagePermissions != null) {
                    List<String> packagePermissionsList = new ArrayList<>();
                    for (String packagePermission : packagePermissions) {
                        packagePermissionsList.add(packagePermission);
                    }
                    info.put("Permissions", packagePermissionsList);
                }
            }
        }

        return info;
    }

    /**
     * On NameNotFoundException this returns an empty array rather than null; null comes back only
     * when the package exists but requests nothing.
     */
    private String[] getRequestedPermissions(String appIdentifier) {
        PackageInfo packageInfo = null;
        PackageManager pm = _context.getPackageManager();

        try {
            packageInfo = pm.getPackageInfo(appIdentifier, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            return packageInfo.requestedPermissions;
        } else {
            return new String[0];
        }
    }

    /**
     * JSONObject wraps each map's values, so the Permissions list becomes a nested JSON array and
     * BundleSize a number; key order inside each object follows the HashMap and is not fixed. For
     * example, one map gives [{BundleSize:2048, Identifier:com.example.app, Name:Example,
     * Version:1.0}], with the strings quoted.
     */
    private String convertToJson(List<Map<String, Object>> mapList) {
        JSONArray jsonArray = new JSONArray();
        for (Map mapElement : mapList) {
            JSONObject jsonObject = new JSONObject(mapElement);
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }
}
