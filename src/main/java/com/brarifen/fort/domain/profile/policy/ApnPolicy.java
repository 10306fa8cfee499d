/*
 * Installs one APN from the first entry of the payload's APN list and removes it again on undo.
 * Where DataUtil.isSamsungSafePresent holds, it goes through the Knox ApnSettingsPolicy and makes
 * the new APN preferred. Otherwise a device owner adds an override APN through DevicePolicyManager
 * and enables overrides, and any other device gets a Not supported error. Each created APN id is
 * saved in app config as the payload identifier followed by the id, and deleteAPNConfig parses
 * those entries back to delete the APNs, so every apply first clears APNs this payload created
 * earlier.
 */
package com.brarifen.fort.domain.profile.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.telephony.data.ApnSetting;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ApnPolicy extends AbstractPolicy {

    /**
     * First entry of the payload's APN list; null until applyPolicy runs, and every APN getter
     * reads it.
     */
    private Map<String, Object> _apnConfigMap;

    public static final String TYPE_APN_POLICY = "com.apple.cellular";
    public static final ApnPolicy EMPTY = new ApnPolicy(new HashMap<String, Object>());

    public ApnPolicy(Map<String, Object> map) {
        super(map);
    }


    // Policy
    @Override
    public void applyPolicy(Context context) {
        // This runs outside both try blocks, so a missing or empty APN list throws out of
        // applyPolicy instead of reaching finishedError.
        _apnConfigMap = getAPNConfigList();
        if(DataUtil.isSamsungSafePresent()){
            try {
                ApnSettingsPolicy apnPolicy = EnterpriseDeviceManager.getInstance(context).getApnSettingsPolicy();
                ApnSettings apnSettings = new ApnSettings();
                // Removing this payload's earlier APNs first means reapplying the same payload
                // replaces its APN rather than adding a second one.
                deleteAPNConfig(context);

                apnSettings.name = getName();
                apnSettings.apn = getAPN();
                apnSettings.user = getUser();
                apnSettings.password = getPassword();
                apnSettings.server = getServer();
                apnSettings.mmsc = getMmsc();
                apnSettings.mmsProxy = getMmsProxy();
                apnSettings.mmsPort = getMmsPort();
                apnSettings.mcc = getMcc();
                apnSettings.mnc = getMnc();
                apnSettings.type = getApnType();
                apnSettings.protocol = getProtocol();
                apnSettings.authType = getAuthType();
                apnSettings.proxy = getProxy();
                // The code treats an id of -1 as a failed creation.
                long id = apnPolicy.createApnSettings(apnSettings);
                if(id == -1){
                    finishedError(getIdentifier(),
                            CommandError.createGeneralError(CommandError.DOMAIN_APN, "APN creation failed"));
                } else {
                    AppManager appManager = AppManager.getInstance(context);
                    String profileIdentifier = this.getPayloadIdentifier();
                    Set<String> apnIds = appManager.getAppConfig().getAPNIds();
                    // A new TreeSet copy is filled and saved, so the set returned by getAPNIds is
                    // not modified directly. For identifier com.example.apn and id 7 the saved
                    // entry is com.example.apn7.
                    Set<String> apnIdsTree = new TreeSet<>(apnIds);
                    apnIdsTree.add(profileIdentifier + id);
                    appManager.getAppConfig().saveAPNIds(apnIdsTree);
                    // The new APN is made preferred only once creation succeeded and its id is
                    // saved.
                    apnPolicy.setPreferredApn(id);
                    finishedSuccess(getIdentifier());
                }
            } catch (Exception e){
                finishedError(getIdentifier(),
                        CommandError.createGeneralError(CommandError.DOMAIN_APN, e.getMessage()));
            }
        } else if(DataUtil.isDeviceOwner(context)){
            try {
                DevicePolicyManager devicePolicyManager = getDevicePolicyManager(context);
                ComponentName componentName = getComponentName(context);

                deleteAPNConfig(context);

                InetAddress add = null;
                int protocolRoaming = getAfwRoamingProtocol();
                int protocol = getAfwProtocol();
                byte[] b = new byte[4];
                try {
                    // getByAddress uses the mmsc string only as the host name of the result and
                    // does no lookup; it throws UnknownHostException only for an address array of
                    // illegal length. On that exception the method returns without calling either
                    // report helper.
                    add = InetAddress.getByAddress(getMmsc(), b);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return;
                }

                // Integer.valueOf throws NumberFormatException for a missing or non-numeric
                // mmsPort, and getAuthType throws on a missing authType; both are caught below and
                // reported through finishedError.
                ApnSetting apnSettings = new ApnSetting.Builder()
                        .setApnTypeBitmask(19) // default | MMS
                        .setApnName(getAPN())
                        .setEntryName(getName())
                        .setMmsc(Uri.parse(getMmsc()))
                        .setMmsProxyAddress(add)
                        .setMmsProxyPort(Integer.valueOf(getMmsPort()))
                        .setAuthType(getAuthType())
                        .setUser(getUser())
                        .setPassword(getPassword())
                        .setProtocol(protocol)
                        .setRoamingProtocol(protocolRoaming)
                        .build();


                // The code treats a returned id of -1 as failure.
                int apnId = devicePolicyManager.addOverrideApn(componentName, apnSettings);
                if(apnId == -1){
                    finishedError(getIdentifier(),
                            CommandError.createGeneralError(CommandError.DOMAIN_APN, "APN creation failed"));
                } else {
                    // Override APNs take effect only while overrides are enabled, so this is
                    // turned on after each successful add.
                    devicePolicyManager.setOverrideApnsEnabled(componentName, true);
                    AppManager appManager = AppManager.getInstance(context);
                    String profileIdentifier = this.getPayloadIdentifier();
                    Set<String> apnIds = appManager.getAppConfig().getAPNIds();
                    Set<String> apnIdsTree = new TreeSet<>(apnIds);
                    apnIdsTree.add(profileIdentifier + apnId);
                    appManager.getAppConfig().saveAPNIds(apnIdsTree);
                    finishedSuccess(getIdentifier());
                }
            } catch (Exception e){
                finishedError(getIdentifier(),
                        CommandError.createGeneralError(CommandError.DOMAIN_APN, e.getMessage()));
            }
        }
        else {
            finishedError(getIdentifier(),
                    CommandError.createGeneralError(CommandError.DOMAIN_APN, "Not supported"));
        }
    }

    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
        // Undo relies only on the stored ids and the payload identifier, so it works even if
        // applyPolicy never ran on this object.
        deleteAPNConfig(context);
    }

    @Override
    public Policy.InstallationMode getInstallMode() {
        return Policy.InstallationMode.SINGLE_INDEPENDENT;
    }


    /**
     * Scans every stored id, picks those containing this payload's identifier, and strips the
     * identifier to get the numeric APN id; for com.example.apn7 that leaves 7. Each stored entry
     * is removed before its APN is deleted, using the same platform check order as applyPolicy;
     * with neither path available the stored ids are left as they are.
     */
    private void deleteAPNConfig(Context context) {
        String identifier = this.getPayloadIdentifier();
        AppManager appManager = AppManager.getInstance(context);
        Set<String> allApnIds = appManager.getAppConfig().getAPNIds();
        if (DataUtil.isSamsungSafePresent()) {
            ApnSettingsPolicy apnSettingsPolicy = EnterpriseDeviceManager.getInstance(context).getApnSettingsPolicy();
            for (String str : allApnIds) {
                if (str.contains(identifier)) {
                    appManager.getAppConfig().removeAPNId(str);
                    apnSettingsPolicy.deleteApn(Integer.valueOf(str.replace(identifier, "")));
                }
            }
        }
        else if(DataUtil.isDeviceOwner(context)) {
            DevicePolicyManager devicePolicyManager = getDevicePolicyManager(context);
            ComponentName componentName = getComponentName(context);
            for (String str : allApnIds) {
                if (str.contains(identifier)) {
                    appManager.getAppConfig().removeAPNId(str);
                    devicePolicyManager.removeOverrideApn(componentName, Integer.valueOf(str.replace(identifier, "")));
                }
            }
        }
    }

    private Map<String, Object> getAPNConfigList() {
        // Only the first map of the APN list is used; further entries are ignored, and a missing
        // key or empty list throws.
        return (Map) ((ArrayList) this.propertyMap.get("APN")).get(0);
    }

    // Getters
    private String getName() {
        return (String) _apnConfigMap.get("name");
    }
    private String getAPN() {
        return (String) _apnConfigMap.get("apn");
    }
    private int getAuthType() {
        return (Integer) _apnConfigMap.get("authType");
    }
    private long getID() {
        return Long.valueOf((String) _apnConfigMap.get("id"));
    }
    private String getMcc() {
        return (String) _apnConfigMap.get("mcc");
    }
    private String getMmsPort() {
        return (String) _apnConfigMap.get("mmsPort");
    }
    private String getMmsProxy() {
        return (String) _apnConfigMap.get("mmsProxy");
    }
    private String getMmsc() {
        return (String) _apnConfigMap.get("mmsc");
    }
    private String getMnc() {
        return (String) _apnConfigMap.get("mnc");
    }
    private String getMvnoType() {
        return (String) _apnConfigMap.get("mvno_type");
    }
    private String getMvnoValue() {
        return (String) _apnConfigMap.get("mvno_value");
    }
    private String getPassword() {
        return (String) _apnConfigMap.get("password");
    }
    private String getProtocol() {
        String protocol = (String) _apnConfigMap.get("protocol");
        // The configured protocol is ignored, IP is always used
        String protocolResult = "IP";
        return protocolResult;
    }
    /**
     * Maps the protocol entry to an ApnSetting constant with a case-sensitive match: IPV4V6 and
     * IPV6 map to their constants, while null or anything else, such as ipv6, gives PROTOCOL_IP.
     */
    private int getAfwProtocol() {
        String protocol = (String) _apnConfigMap.get("protocol");
        int protocolResult = ApnSetting.PROTOCOL_IP;
        if(protocol != null){
            switch (protocol) {
                case "IPV4V6":
                    protocolResult = ApnSetting.PROTOCOL_IPV4V6;
                    break;
                case "IPV6":
                    protocolResult = ApnSetting.PROTOCOL_IPV6;
                    break;
                default:
                    protocolResult = ApnSetting.PROTOCOL_IP;
                    break;
            }
        }
        return protocolResult;
    }
    private String getProxy() {
        return (String) _apnConfigMap.get("proxy");
    }
    private String getRoamingProtocol() {
        return (String) _apnConfigMap.get("roamingProtocol");
    }
    /**
     * Same mapping as getAfwProtocol, applied to the roamingProtocol entry.
     */
    private int getAfwRoamingProtocol() {
        String protocol = (String) _apnConfigMap.get("roamingProtocol");
        int protocolResult = ApnSetting.PROTOCOL_IP;
        if(protocol != null){
            switch (protocol) {
                case "IPV4V6":
                    protocolResult = ApnSetting.PROTOCOL_IPV4V6;
                    break;
                case "IPV6":
                    protocolResult = ApnSetting.PROTOCOL_IPV6;
                    break;
                default:
                    protocolResult = ApnSetting.PROTOCOL_IP;
                    break;
            }
        }
        return protocolResult;
    }
    private String getServer() {
        return (String) _apnConfigMap.get("server");
    }
    private String getApnType() {
        return (String) _apnConfigMap.get("type");
    }
    private String getUser() {
        return (String) _apnConfigMap.get("user");
    }
    /**
     * Reads the same PayloadIdentifier key as getIdentifier; it is both the prefix of stored APN
     * ids and the match text in deleteAPNConfig.
     */
    private String getPayloadIdentifier() {
        return (String) this.propertyMap.get("PayloadIdentifier");
    }

    public static class Tools {

        /**
         * Case-insensitive PayloadType match on a raw map; a map without PayloadType gives false.
         */
        public static boolean isAPNPolicyMap(Map<String, Object> payloadMap) {
            String payloadType = getPayloadType(payloadMap);
            return (payloadType != null && payloadType.equalsIgnoreCase(ApnPolicy.TYPE_APN_POLICY));
        }

        /**
         * Same check on a built policy through getType.
         */
        public static boolean isAPNPolicy(Policy policy) {
            String payloadType = policy.getType();
            return (payloadType != null && payloadType.equalsIgnoreCase(ApnPolicy.TYPE_APN_POLICY));
        }
    }



}
