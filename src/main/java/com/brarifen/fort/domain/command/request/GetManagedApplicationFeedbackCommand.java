/*
 * Answers a server request for the feedback of one managed app, identified by the first entry of
 * Identifiers, and wraps it in a GetManagedApplicationFeedbackResult. Access right 4096 is checked
 * first, and then the code takes one of three branches. For the agent's own package it reports
 * root status plus the app config's traffic counters. For any other installed package it reads
 * JSON feedback stored in the managed-app preferences, or falls back to device-policy application
 * restrictions. If the package is not installed, it returns a no-application error. The JSON
 * helpers turn nested objects and arrays into plain Maps and Lists for the result.
 */
package com.brarifen.fort.domain.command.request;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.command.result.GetManagedApplicationFeedbackResult;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.AppConfigHelper;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.DeviceInfoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetManagedApplicationFeedbackCommand extends Command {
    String identifier = "";
    String appFeedbackString = "";
    /**
     * Defaults to true when the request has no DeleteFeedback entry. It decides which preference
     * key is read, and for the agent's own package whether the traffic counters are cleared.
     */
    Boolean deleteFeedback = true;
    SharedPreferences pref;

    @Override
    protected CommandResult doExecute(Context context) {
        Map<String, Object> cmdParamsMap = getCommandParamsMap();
        // Only the first identifier is used. The cast and get(0) need the parameter to be present
        // and non-empty, otherwise an exception is thrown before the access check runs.
        List<String> identifiers = (ArrayList<String>)cmdParamsMap.get("Identifiers");
        if(cmdParamsMap.containsKey("DeleteFeedback"))
            deleteFeedback = (Boolean)cmdParamsMap.get("DeleteFeedback");
        identifier = identifiers.get(0);
        List<Map<String, Object>> feedbackData = new ArrayList();
        String packageName = context.getPackageName();

        // Without access right 4096 an ERROR result with a general MDM-domain error is returned
        // and no feedback is read.
        if (!AccessRights.checkAccessRight(context, 4096)) {
            CommandResult commandResult = new CommandResult(this.id, Command.Status.ERROR, this.deviceId);
            commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_MCMDM, "The MDM server is not authorised to perform this operation."));
            return commandResult;
        }
        if (identifier.equals(packageName)) {
            boolean isSU = DeviceInfoUtil.isDeviceRooted();
            Map<String, Object> forResult = new HashMap<>();
            Map<String, Object> feedback = new HashMap<>();
            feedback.put("IsJailbroken", isSU);
            // Traffic entries are added after IsJailbroken, so a traffic key with that same name
            // would replace the root flag.
            feedback.putAll(AppManager.getInstance(context).getAppConfig().getTraffic());
            forResult.put("Feedback", feedback);
            forResult.put("Identifier", identifier);
            feedbackData.add(forResult);
            // The counters were already copied into the feedback map, so this response still
            // carries them even though they are cleared here.
            if (deleteFeedback)
                AppManager.getInstance().getAppConfig().clearTraffic();
            return new GetManagedApplicationFeedbackResult(id, Command.Status.ACKNOWLEDGED, deviceId, feedbackData, identifier, context, deleteFeedback);
        } else if(isAppExists(context, identifier)) {
            Map<String, Object> forResult = new HashMap<>();
            forResult.put("Identifier", identifier);
            // If the preferences are unavailable the entry is never added, and the result is
            // ACKNOWLEDGED with an empty feedback list.
            pref = AppConfigHelper.getManagedAppsSharedPreferences(context);
            if (pref != null) {
                // With deleteFeedback true the "ManagedApplicationPrefsFeedbackKey." key is read.
                // Otherwise the "ManagedApplicationPrefsFeedbackKeyStatic." key is read, e.g.
                // "ManagedApplicationPrefsFeedbackKeyStatic.com.x" for identifier com.x.
                if(deleteFeedback) {
                    if (pref.contains("ManagedApplicationPrefsFeedbackKey." + identifier)){
                        appFeedbackString = pref.getString("ManagedApplicationPrefsFeedbackKey." + identifier, "");
                        try {
                            JSONObject feedback = new JSONObject(appFeedbackString);
                            forResult.put("Feedback", jsonToMap(feedback));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (pref.contains("ManagedApplicationPrefsFeedbackKeyStatic." + identifier)){
                        appFeedbackString = pref.getString("ManagedApplicationPrefsFeedbackKeyStatic." + identifier, "");
                        try {
                            JSONObject feedback = new JSONObject(appFeedbackString);
                            forResult.put("Feedback", jsonToMap(feedback));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {
                        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        ComponentName mComponentName = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
                        try {
                            Bundle feedback = mDevicePolicyManager.getApplicationRestrictions(mComponentName, identifier);
                            forResult.put("Feedback", AppConfigHelper.bundleToMap(feedback));
                        } catch (Exception e){
                            // Arrays.toString of an empty array gives the string "[]", so on
                            // failure Feedback is a string rather than a map.
                            forResult.put("Feedback", Arrays.toString(new String[0]));
                            e.printStackTrace();
                        }
                    }
                }
                feedbackData.add(forResult);
            }
            return new GetManagedApplicationFeedbackResult(id, Command.Status.ACKNOWLEDGED, deviceId, feedbackData, identifier, context, deleteFeedback);
        } else {
            // A null feedback list marks that the identified package is not installed.
            return new GetManagedApplicationFeedbackResult(id, Command.Status.ERROR_NO_APPLICATION_ON_DEVICE, deviceId, null, identifier, context, deleteFeedback);
        }
    }

    /**
     * Scans every installed package returned with flags 0 and stops at the first exact
     * package-name match. It returns false for an empty list or no match.
     */
    static boolean isAppExists(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean appInstalled = false;
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        for (PackageInfo info : pinfo) {
            if(info.packageName.equals(packageName)){
                appInstalled = true;
                break;
            }
        }
        return appInstalled;
    }

    public GetManagedApplicationFeedbackCommand(String id, String deviceId, Map<String, Object> cmdParamsMap) {
        super(id, deviceId, cmdParamsMap);
    }

    /**
     * Returns an empty map when given the JSONObject.NULL sentinel; any other object is converted
     * recursively by toMap.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Nested objects become Maps and arrays become Lists, while other values are kept as
     * JSONObject returns them. For example {"a":[1,{"b":2}]} becomes {a=[1,{b=2}]}.
     */
    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Keeps element order and converts nested arrays and objects by mutual recursion with toMap,
     * so [[1],{"k":"v"}] becomes [[1],{k=v}].
     */
    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }
}
