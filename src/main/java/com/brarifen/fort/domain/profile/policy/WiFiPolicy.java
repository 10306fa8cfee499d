/*
 * Installs and removes a Wi-Fi network described by a payload property map, and reports each
 * outcome through finishedSuccess or finishedError. applyPolicy picks a path: a plain network when
 * there is no EAP section, an enterprise profile through the EnterpriseDeviceManager WifiPolicy
 * when those classes load, or a platform WifiEnterpriseConfig on API 18 and later. EAP code 13,
 * which onCertificateReady maps to TLS, needs a client certificate, so that network is only built
 * when onCertificateReady is called with the keystore bytes. applyPolicy or
 * undoPolicyAndRevertDeviceToDefaults must run first because they set the shared context, and
 * applyPolicy's EDM branch also sets edm. Network ids go into the app config, and SSIDs written
 * through the EDM certificate path go into a SharedPreferences set.
 */
package com.brarifen.fort.domain.profile.policy;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.UserManager;
import android.text.TextUtils;

import com.brarifen.fort.domain.WiFiNetwork;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.helpers.WiFiManager;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppConfigRepository;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class WiFiPolicy extends AbstractPolicy implements CertificatePolicy.OnCertificateReadyListener {

    /**
     * Shared instance with no properties, so its string getters return null and its Boolean
     * getters throw when they unbox.
     */
    public final static WiFiPolicy EMPTY = new WiFiPolicy(new HashMap<String, Object>());

    /**
     * Tools compares payload types against this value without regard to case.
     */
    public static final String TYPE_WIFI_POLICY = "com.apple.wifi.managed";
    /**
     * Delay before the auto-join task connects to the new network.
     */
    private static final int TASK_WAIT_SECONDS = 5;

    /**
     * getEapType drops any AcceptEAPTypes entry not in this list. Callers test for codes in their
     * own fixed order, so the order of this list has no effect.
     */
    public static final List<Integer> SUPPORTED_EAP_TYPES = Arrays.asList(25, 13, 21, 99, 17);

    /**
     * SharedPreferences file and key for the SSIDs that onCertificateReady installed through the
     * EDM profile path.
     */
    public static final String SSID_PREFS = "ssidPrefs";
    public static final String SSID_SET = "ssidSet";

    /**
     * Set by applyPolicy and undoPolicyAndRevertDeviceToDefaults. onCertificateReady and the
     * preference helpers read it, so one of those two must run first.
     */
    private Context context;

    /**
     * Assigned only in applyPolicy's EDM branch. The EDM branch of onCertificateReady reads it.
     */
    private EnterpriseDeviceManager edm;

    public WiFiPolicy(Map<String, Object> propertyMap) {
        super(propertyMap);
    }

    @Override
    public void undoPolicyAndRevertDeviceToDefaults(final Context context) {
        Logger.d(WiFiPolicy.this, "undoPolicyAndRevertDeviceToDefaults()");
        this.context = context;

        final WifiManager platformWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WiFiManager.setPlatformWiFiManager(platformWiFiManager);

        int currentWiFiStatus = platformWiFiManager.getWifiState();
        if (currentWiFiStatus != WifiManager.WIFI_STATE_ENABLED) {

            Logger.d(WiFiPolicy.this, "Trying to remove Wifi network from undoPolicyAndRevertDeviceToDefaults(): " + getNetworkSsid());
            // If enabling fails, no removal is scheduled here and only the preference cleanup at
            // the end runs.
            boolean platformWifiStatus = platformWiFiManager.setWifiEnabled(true);

            if (platformWifiStatus) {

                // Remove the network once WiFi reports it is enabled
                final BroadcastReceiver br = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, Intent intent) {

                        // A missing extra reads as UNKNOWN, so it never matches ENABLED.
                        int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                        if (extraWifiState == WifiManager.WIFI_STATE_ENABLED) {
                            // Unregistering before removal keeps later state changes from removing
                            // the network again.
                            context.unregisterReceiver(this);
                            WiFiManager.removeWiFiNetwork(getNetworkSsid());
                        }
                    }
                };
                context.registerReceiver(br, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

                // After 10 s the receiver is dropped even if Wi-Fi never reported enabled. If
                // onReceive already unregistered it, the second unregisterReceiver throws
                // IllegalArgumentException, which is caught and logged.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            context.unregisterReceiver(br);
                        } catch (Exception e) {
                            Logger.w(this, "Failed to unregister reciever, casue: " + e.getMessage());
                        }

                    }
                }, 10000);
            }
        } else {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Intent profileIntent = new Intent();
                // Hands removal to whatever receives this action, with the SSID under the extra
                // "Key".
                profileIntent.setAction("com.brarifen.fort.intent.action.WIFI_CLEANUP");
                profileIntent.putExtra("Key", getNetworkSsid());
                context.sendBroadcast(profileIntent);
            } else {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(this, "Trying to remove Wifi network: " + getNetworkSsid());

                        try {
                            // TextUtils.isEmpty treats null and "" alike, so a payload without an
                            // SSID removes nothing.
                            if (!TextUtils.isEmpty(getNetworkSsid())) {

                                WifiManager platformWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                WiFiManager.setPlatformWiFiManager(platformWiFiManager);

                                WiFiManager.removeWiFiNetwork(getNetworkSsid());
                            }
                        } catch (Exception e) {
                            Logger.e(this, "Failed to remove WiFi network. Cause: " + e.getMessage(), e);
                        }
                    }
                }, 3000L);
            }
        }
        // Runs at once, before any of the delayed or broadcast-driven removals above have
        // happened.
        removeSsidfromPrefsSet(getNetworkSsid());
    }

    /**
     * Read once when the object is created. It gates the WifiEnterpriseConfig paths, a class that
     * appeared in API 18.
     */
    int currentApiVersion = Build.VERSION.SDK_INT;
    /**
     * Rebuilt by enterpriseConfig. settingCaCert and saveEnterpriseNetwork read it, so they must
     * come after enterpriseConfig in the same flow.
     */
    private WifiConfiguration config;
    /**
     * Stays -1 until a network is added through doNonEapApplyPolicy or saveEnterpriseNetwork. The
     * auto-join task passes it as is.
     */
    int networkId = -1;

    @SuppressWarnings("deprecation")
	@Override
    public void applyPolicy(final Context context) {
        Boolean completed = true;
        this.context = context;

        WifiManager platformWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WiFiManager.setPlatformWiFiManager(platformWiFiManager);

        try {
            Logger.d(WiFiPolicy.this, "applyPolicy()");
            Map<String, Object> eapConfig = getEAPClientConfiguration();
            // A payload without EAPClientConfiguration is added as a plain network from SSID,
            // Password and EncryptionType.
            if (eapConfig == null) {
                doNonEapApplyPolicy();
            } else if (DataUtil.isEDMClassPresent(getClass().getClassLoader())) {
                edm = EnterpriseDeviceManager.getInstance(context);
                completed = doEapApplyPolicy(eapConfig);
            } else if (currentApiVersion >= 18) {
                doEapNonSafePolicy(eapConfig);
            } else {
                finishedError(getIdentifier(),
                        CommandError.createGeneralError(
                                CommandError.DOMAIN_WIFI,
                                "Current Android platform API Level is " + currentApiVersion + ", this MDM command requires Level 18 or higher"));
            }

            // getAutoJoin unboxes the AutoJoin value. If the key is missing it throws
            // NullPointerException, and the catch below reports that as the command error.
            if (getAutoJoin()) {
                // One worker thread. By default a ScheduledThreadPoolExecutor still runs delayed
                // tasks that were queued before shutdown, so calling shutdown right after schedule
                // lets the connect run and then ends the thread.
                final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.d(this, "Autojin wifi network:" + getNetworkSsid());
                            // On the EDM paths networkId is never set, so -1 is passed.
                            WiFiManager.connectWiFiNetwork(getNetworkSsid(), networkId);
                        } catch (Exception e) {
                            Logger.d(this, "Autojoin failed.");
                        }
                    }
                }, TASK_WAIT_SECONDS, TimeUnit.SECONDS);
                scheduler.shutdown();
            }
            if (completed) {
                finishedSuccessWithDelay(context);
            }
        } catch (Exception e) {
            String msg = "Adding Wifi policy failed. Cause: " + e.getMessage();
            Logger.e(WiFiPolicy.this, msg, e);
            if (completed) {
                finishedError(getIdentifier(),
                        CommandError.createGeneralError(
                                CommandError.DOMAIN_WIFI,
                                msg));
            }
        }
    }

    /**
     * Codes are tried in the order 25 (PEAP), 21 (TTLS), 99 (PWD), 17, so [21, 25] gives PEAP. For
     * TTLS the inner method comes from any value of the whole EAP map matching exactly: a value
     * "MSCHAPv2" gives MSCHAPV2, and "mschapv2" matches nothing and gives NONE.
     */
    private void doEapNonSafePolicy(Map<String, Object> eapConfig) {
        final List<Integer> eapTypeList = getEapType(eapConfig);

        int eapType;
        int phase2Type;
        String userName = null;
        String password = null;
        boolean setCa = false;

        if (eapTypeList.contains(25)) {
            eapType = WifiEnterpriseConfig.Eap.PEAP;
            phase2Type = WifiEnterpriseConfig.Phase2.MSCHAPV2;
            setCa = true;
        } else if (eapTypeList.contains(21)) {
            eapType = WifiEnterpriseConfig.Eap.TTLS;
            setCa = true;
            if (eapConfig.containsValue("MSCHAPv2")) {
                phase2Type = WifiEnterpriseConfig.Phase2.MSCHAPV2;
            } else if (eapConfig.containsValue("MSCHAP")) {
                phase2Type = WifiEnterpriseConfig.Phase2.MSCHAP;
            } else if (eapConfig.containsValue("PAP")) {
                phase2Type = WifiEnterpriseConfig.Phase2.PAP;
            } else {
                phase2Type = WifiEnterpriseConfig.Phase2.NONE;
            }
        } else if (eapTypeList.contains(99)) {
            eapType = WifiEnterpriseConfig.Eap.PWD;
            phase2Type = WifiEnterpriseConfig.Phase2.NONE;
        } else if (eapTypeList.contains(17)) {
            eapType = WifiEnterpriseConfig.Eap.PEAP;
            phase2Type = WifiEnterpriseConfig.Phase2.NONE;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);
        } else {
            // Reached for a list that holds only 13. No config is built here, and the TLS network
            // is only set up in onCertificateReady.
            return;
        }
        // Missing credentials stay null, and enterpriseConfig then leaves identity and password
        // unset.
        if (eapConfig.containsKey("UserName")) {
            userName = (String) eapConfig.get("UserName");
        }
        if (eapConfig.containsKey("UserPassword")) {
            password = (String) eapConfig.get("UserPassword");
        }
        enterpriseConfig(eapType, phase2Type, userName, password);
        // Only PEAP and TTLS try to set a CA. With a null client certificate, settingCaCert sets
        // one only from a configured anchor certificate.
        if (setCa) {
            settingCaCert(null);
        }
        saveEnterpriseNetwork();
    }


    /**
     * addNetwork returns -1 on failure. On success the id is stored in the app config as
     * "SSID:id", after dropping every stored key whose part before the last ':' equals the SSID.
     * For example, saving "Office" drops "Office:3" but keeps "Office2:7".
     */
    private void saveEnterpriseNetwork() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on before addNetwork, and the result of that call is ignored.
        wm.setWifiEnabled(true);
        int res = wm.addNetwork(config);
        if (res != -1) {
            // Kept on the object so the auto-join task in applyPolicy can connect by this id.
            networkId = res;
            AppConfig appConfig = AppManager.getInstance().getAppConfig();
            Set<String> WiFiIds = appConfig.getWiFiIds();
            // Drop stored ids of earlier networks with this SSID before storing the new one
            Set<String> toRemove = new HashSet<>();
            for (String wifiIdKey : WiFiIds) {
                if (AppConfigRepository.isWifiIdOf(wifiIdKey, getNetworkSsid())) {
                    toRemove.add(wifiIdKey);
                }
            }
            WiFiIds.removeAll(toRemove);
            // For SSID "Office" and id 12 the stored entry is "Office:12".
            WiFiIds.add(getNetworkSsid() + ":" + networkId);
            appConfig.setWiFiIds(WiFiIds);

            // Persists the platform's saved network list after the new entry is added.
            wm.saveConfiguration();

            finishedSuccessWithDelay(context);
        } else {
            finishedError(getIdentifier(),
                    CommandError.createGeneralError(
                            CommandError.DOMAIN_WIFI,
                            "Wifi profile installation failed"));
        }
    }

    /**
     * Replaces config with a fresh object on each call. The SSID is wrapped in double quotes as
     * WifiConfiguration expects for a plain name. Exceptions are printed and rethrown, so a
     * partly filled config is not used.
     */
    private void enterpriseConfig(int eapType, int phase2Type, String userName, String password) {
        try {
            config = new WifiConfiguration();
            // For SSID Office the field becomes "\"Office\"". A null SSID makes concat throw, and
            // that is rethrown below.
            config.SSID = "\"".concat(getNetworkSsid()).concat("\"");
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            config.hiddenSSID = getHiddenNetwork();
            config.enterpriseConfig = new WifiEnterpriseConfig();
            config.enterpriseConfig.setEapMethod(eapType);
            // Both branches set the phase 2 method, so NONE is passed through unchanged.
            if (phase2Type != WifiEnterpriseConfig.Phase2.NONE) {
                config.enterpriseConfig.setPhase2Method(phase2Type);
            }
            else config.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
            if (userName != null) {
                config.enterpriseConfig.setIdentity(userName);
            }
            if (password != null) {
                config.enterpriseConfig.setPassword(password);
            }
            // The domain suffix is a dotted UserName prefix before the first backslash, such as
            // "corp.example.com\alice". Other names set no domain suffix.
            String domain = getDomain();
            if (domain != null) {
                // Only set when getDomain finds a dotted prefix, so the result of removeAfterSlash
                // decides whether the server name is checked.
                config.enterpriseConfig.setDomainSuffixMatch(domain);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * There are three outcomes. An anchor certificate from the payload is parsed and used. With no
     * anchor, a system CA that verifies the client certificate is used. With neither an anchor nor
     * a client certificate, no CA is set. Failures are only logged, and the network is still saved
     * without a CA.
     */
    private void settingCaCert(X509Certificate clientCertX509) {
        byte[] anchorCertCA = getAnchorCertCA();

        if (anchorCertCA == null) {
            if (clientCertX509 == null) {
                return;
            }

            // Use every system CA that verifies the client certificate
            try {

                // Android's store of system and user-installed CA certificates. It takes no stream
                // or password, hence load(null, null).
                KeyStore ks = KeyStore.getInstance("AndroidCAStore");
                ks.load(null, null);

                Enumeration<String> aliases = ks.aliases();

                // Every alias is tried and each verifying CA overwrites the previous one, so the
                // last match in enumeration order is kept.
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate intCert = (X509Certificate) ks.getCertificate(alias);
                    try {
                        clientCertX509.verify(intCert.getPublicKey());
                        config.enterpriseConfig.setCaCertificate(intCert);
                    } catch (Exception verifyException) {

                        // verify throws for a CA that did not sign the client certificate. The
                        // loop logs that and moves on.
                        Logger.d(WiFiPolicy.this, "CA verify failed: " + verifyException.getMessage());
                    }
                }
            } catch (Exception keystoreException) {
                Logger.d(WiFiPolicy.this, "Keystore load failed: " + keystoreException.getMessage());
            }


        } else {
            X509Certificate client = null;
            try {
                CertificateFactory fact = CertificateFactory.getInstance("X.509");
                // CertificateFactory accepts DER or PEM bytes. Bytes it cannot parse leave the CA
                // unset.
                client = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(anchorCertCA));
                config.enterpriseConfig.setCaCertificate(client);
            } catch (Exception e) {
                Logger.d(WiFiPolicy.this, "CA setting failed: " + e.getMessage());
            }
        }
    }

    @Override
    public Policy.InstallationMode getInstallMode() {
        Logger.d(this, "getInstallMode()");

        return Policy.InstallationMode.SINGLE_INDEPENDENT;
    }

    @Override
    public void onCertificateReady(String certAlias, String upn, byte[] keystore) {
        Logger.d(WiFiPolicy.this, "wiFiPolcy.onCertificateReady");
        if (getEAPClientConfiguration() == null) {
            return;
        }
        final List<Integer> eapTypeList = getEapType(getEAPClientConfiguration());
        if (eapTypeList.contains(13)) {
            if (keystore == null) {
                finishedError(getIdentifier(),
                        CommandError.createGeneralError(CommandError.DOMAIN_WIFI,
                                "Certificate not recieved from server or error with CSR"));
                return;
            }

            String userIdentity;

            if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context) || !DataUtil.isSamsungSafePresent()) {
                userIdentity = parseUPN(upn);
                if (currentApiVersion >= 18) {

                    try {

                        // Builds a fresh TLS config with no password. The client key and CA are
                        // added to it below.
                        enterpriseConfig(WifiEnterpriseConfig.Eap.TLS, WifiEnterpriseConfig.Phase2.NONE, userIdentity, null);
                        InputStream decodeBase64 = new ByteArrayInputStream(keystore);
                        String encryptionPassword = AppManager.getInstance(context).getAppConfig().getKeystorePassword();
                        // Reads the bytes as PKCS12 through the provider registered under
                        // BouncyCastleProvider.PROVIDER_NAME. If no provider has that name,
                        // getInstance throws, and the catch below reports the failure.
                        KeyStore keyStore = KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
                        keyStore.load(decodeBase64, encryptionPassword.toCharArray());
                        // The keystore password from the app config unlocks both the store and the
                        // key entry.
                        PrivateKey clientKey = ((PrivateKey) keyStore.getKey(certAlias, encryptionPassword.toCharArray()));
                        X509Certificate clientCertX509 = (X509Certificate) keyStore.getCertificate(certAlias);
                        // A wrong alias returns null rather than throwing, so this check sends
                        // that case to the error path.
                        if (clientKey == null || clientCertX509 == null) {
                            throw new IllegalStateException("No key entry for alias " + certAlias);
                        }
                        config.enterpriseConfig.setClientKeyEntry(clientKey, clientCertX509);
                        // Called with the client certificate, so a system CA can be matched when
                        // the payload names no anchor.
                        settingCaCert(clientCertX509);

                    } catch (Exception keystoreException) {
                        Logger.d(WiFiPolicy.this, "CA setting failed: " + keystoreException.getMessage());
                        finishedError(getIdentifier(),
                                CommandError.createGeneralError(
                                        CommandError.DOMAIN_WIFI,
                                        "Wifi profile installation failed. Cause: " + keystoreException.getMessage()));
                        // Returning here keeps a config without a client key from being added.
                        return;
                    }
                    // Runs only when key loading above succeeded. The result then depends on
                    // addNetwork.
                    saveEnterpriseNetwork();

                }
            } else if (DataUtil.isEDMClassPresent(getClass().getClassLoader())) {
                String errorMessage = null;
                try {
                    // Uses the edm field, which applyPolicy assigns only in its EDM branch.
                    CertificateProvisioning cp = edm.getCertificateProvisioning();
                    int storageStatus = cp.getCredentialStorageStatus();
                    // Only status 1 continues. Any other value ends with the "Cannot access
                    // keystore" error.
                    if (1 == storageStatus) {
                        WifiAdminProfile wap = new WifiAdminProfile();
                        wap.ssid = getNetworkSsid();
                        wap.security = "EAP-TLS";
                        String aliasCA = getAnchorAliasCA();
                        // Null when the payload has no anchor UUID or the UUID is not in
                        // CredentialsPolicy.AnchorUUID_Aliases. The CA is then looked for among
                        // the keystore certificates.
                        if (aliasCA == null) {
                            // Pick the CA from the keystore that verifies the client certificate
                            List<CertificateInfo> certInfoList = cp.getCertificatesFromKeystore(2);
                            CertificateInfo clientcertInfo = null;
                            // Keeps the last entry whose alias equals certAlias. If none matches,
                            // clientcertInfo stays null, every verify below throws and is logged,
                            // and no CA is set.
                            for (CertificateInfo certInfo : certInfoList) {
                                if (certInfo.getAlias().equals(certAlias)) {
                                    clientcertInfo = certInfo;
                                }
                            }
                            // Each entry, the client certificate included, is tried as issuer, and
                            // the last one that verifies is kept.
                            for (CertificateInfo certInfo : certInfoList) {
                                try {
                                    clientcertInfo.getCertificate().verify(certInfo.getCertificate().getPublicKey());
                                    Logger.d(WiFiPolicy.this, "Found CA: " + certInfo.getAlias());
                                    wap.caCertificate = certInfo.getAlias();
                                } catch (Exception verifyCAException) {
                                    Logger.w(this, verifyCAException.getMessage());
                                }
                            }
                        } else {
                            wap.caCertificate = aliasCA;
                        }
                        wap.clientCertification = certAlias;

                        Logger.i(WiFiPolicy.this, "Setting user identiy for EAP-TLS: " + certAlias);

                        userIdentity = parseUPN(upn);
                        if (userIdentity != null) {
                            wap.userIdentity = userIdentity;
                        }
                        WifiPolicy wp = edm.getWifiPolicy();
                        boolean success;
                        // Temporarily allow profile changes so the profile can be written
                        if (!wp.getAllowUserPolicyChanges()) {
                            wp.setAllowUserPolicyChanges(true);
                            wp.setAllowUserProfiles(true);
                            success = wp.setWifiProfile(wap);
                            // Both flags are set back to false, whatever their values were before.
                            wp.setAllowUserPolicyChanges(false);
                            wp.setAllowUserProfiles(false);
                        } else {
                            success = wp.setWifiProfile(wap);
                        }
                        if (!success) {
                            errorMessage = "Wifi profile installation failed. Cause: SAFE method 'setWifiProfile' failed.";
                        }
                    } else {
                        errorMessage = "Wifi profile installation failed. Cause: Cannot access keystore on device.";
                    }

                } catch (Exception e) {

                    Logger.e(WiFiPolicy.this, "Exception: ", e);

                    errorMessage = "Wifi profile installation failed. Cause: " + e.getMessage();
                }
                // Success is the only case that records the SSID in the preference set.
                // undoPolicyAndRevertDeviceToDefaults later removes it from that set.
                if (errorMessage != null) {
                    finishedError(getIdentifier(),
                            CommandError.createGeneralError(
                                    CommandError.DOMAIN_WIFI,
                                    errorMessage));
                } else {
                    addSsidToPrefsSet(getNetworkSsid());
                    finishedSuccessWithDelay(context);
                }
            }
        }
    }

    public String getPayloadCertificateUUID() {
        return (String) propertyMap.get("PayloadCertificateUUID");
    }

    /**
     * Builds a WiFiNetwork from the payload and adds it through the WiFiManager helper. The
     * returned id is kept for auto-join and is not checked here. When EDM classes load and user
     * policy changes are locked, both allowances are opened around the add and then set to false.
     */
    private void doNonEapApplyPolicy() {
        Logger.d(WiFiPolicy.this, "Non EAP policy.");
        WiFiNetwork networkToAdd = createWifiNetworkDataHolder();
        Logger.d(WiFiPolicy.this, "Adding network:" + networkToAdd.toString());

        if (DataUtil.isEDMClassPresent(getClass().getClassLoader())) {
            WifiPolicy wp = EnterpriseDeviceManager.getInstance(context).getWifiPolicy();
            if (!wp.getAllowUserPolicyChanges()) {
                wp.setAllowUserPolicyChanges(true);
                wp.setAllowUserProfiles(true);
                networkId = WiFiManager.addWiFiNetwork(networkToAdd);
                wp.setAllowUserPolicyChanges(false);
                wp.setAllowUserProfiles(false);
            } else {
                networkId = WiFiManager.addWiFiNetwork(networkToAdd);
            }

        } else {
            networkId = WiFiManager.addWiFiNetwork(networkToAdd);
        }
    }

    /**
     * Returns true only after a PEAP profile is saved. For a list with 13 and no 25 it returns
     * false, so applyPolicy leaves reporting to onCertificateReady. Any other list throws, so [21]
     * fails here even though getEapType accepts 21. For [25, 13] PEAP wins.
     */
    private boolean doEapApplyPolicy(final Map<String, Object> eapConfig) {
        Logger.d(WiFiPolicy.this, "EAP policy and SAFE exists.");
        boolean success = false;
        final List<Integer> eapTypeList = getEapType(eapConfig);

        if (eapTypeList.contains(25)) {
            WifiAdminProfile wap = new WifiAdminProfile();
            wap.ssid = getNetworkSsid();
            wap.security = "EAP-PEAP";
            wap.phase2 = "MSCHAPV2";
            wap.userIdentity = (String) eapConfig.get("UserName");
            wap.password = (String) eapConfig.get("UserPassword");
            // wp2 toggles the allowance flags and wp writes the profile, and both come from
            // edm.getWifiPolicy().
            WifiPolicy wp = edm.getWifiPolicy();
            WifiPolicy wp2 = edm.getWifiPolicy();
            if (!wp2.getAllowUserPolicyChanges()) {
                wp2.setAllowUserPolicyChanges(true);
                wp2.setAllowUserProfiles(true);
                success = wp.setWifiProfile(wap);
                wp2.setAllowUserPolicyChanges(false);
                wp2.setAllowUserProfiles(false);
            } else {
                success = wp.setWifiProfile(wap);
            }
            if (!success) {
                throw new RuntimeException("Saving SAFE WiFi profile failed");
            }
        } else if (!eapTypeList.contains(13)) {
            throw new RuntimeException("WiFi EAP type not supported. Supported types are: PEAP and TLS");
        }

        return success;
    }

    private WiFiNetwork createWifiNetworkDataHolder() {
        WiFiNetwork network = new WiFiNetwork();

        network.setAutoJoin(getAutoJoin());
        network.setHiddenSSID(getHiddenNetwork());
        network.setNetworkSSID(getNetworkSsid());
        network.setNetworkPass(getPassword());
        network.setNetworkType(getNetworkType());

        return network;
    }

    /**
     * Filters AcceptEAPTypes against SUPPORTED_EAP_TYPES and keeps the payload's order: [13, 6]
     * gives [13], and [6] throws. A missing AcceptEAPTypes key makes the loop throw
     * NullPointerException. A non-Integer element throws ClassCastException while iterating.
     */
    private List<Integer> getEapType(final Map<String, Object> eapConfig) {
        List<Integer> eapTypeList = new ArrayList<Integer>();
        List<Integer> eapPayloadList;
        Logger.d(this, "EAP config keys: " + eapConfig.keySet());
        eapPayloadList = (List<Integer>) eapConfig.get("AcceptEAPTypes");
        for (Integer eapType : eapPayloadList) {
            if (SUPPORTED_EAP_TYPES.contains(eapType)) {
                eapTypeList.add(eapType);
            }
        }
        if (eapTypeList.isEmpty()) {
            throw new RuntimeException("Unsupported EAP type. Supported types are:" + SUPPORTED_EAP_TYPES.toString());
        }

        return eapTypeList;
    }

    /**
     * Unboxes the value, so a payload without HIDDEN_NETWORK throws NullPointerException.
     */
    private boolean getHiddenNetwork() {
        return (Boolean) propertyMap.get("HIDDEN_NETWORK");
    }

    /**
     * Null when the payload has no EAP section, which is the test applyPolicy and
     * onCertificateReady branch on.
     */
    private Map<String, Object> getEAPClientConfiguration() {
        return (Map<String, Object>) propertyMap.get("EAPClientConfiguration");
    }

    /**
     * Assumes an EAP section exists. It is reached only through enterpriseConfig, which runs only
     * on EAP paths.
     */
    private String getDomain() {
        String domain = null;
        Map<String, Object> eapClientConfiguration = getEAPClientConfiguration();
        if (eapClientConfiguration.containsKey("UserName")) {
            domain = removeAfterSlash((String) eapClientConfiguration.get("UserName"));
        }
        return domain;
    }

    /**
     * "ad.local\bob" has its backslash at 8 and the prefix "ad.local" contains a dot, so
     * "ad.local" is returned. "CORP\bob" has no dot and "bob" has no backslash, and both give
     * null.
     */
    private String removeAfterSlash(String in) {
        int slashLocation = in.indexOf('\\');
        return slashLocation > -1 && in.substring(0, slashLocation).indexOf('.') > -1 ? in.substring(0, slashLocation) : null;
    }

    private String parseUPN(String mUPN) {
        String userIdentity = null;
        if (mUPN != null) {
            int atIndex = mUPN.indexOf('@');
            if (atIndex != -1) {
                userIdentity = mUPN.substring(0, atIndex);
            }
        }
        return userIdentity;
    }

    private boolean getAutoJoin() {
        return (Boolean) propertyMap.get("AutoJoin");
    }

    private String getNetworkSsid() {
        return (String) propertyMap.get("SSID_STR");
    }

    private String getPassword() {
        return (String) propertyMap.get("Password");
    }

    private String getNetworkType() {
        return (String) propertyMap.get("EncryptionType");
    }

    /**
     * Reads only the first UUID of the list, so an empty list throws IndexOutOfBoundsException.
     * The UUID is upper-cased before lookup, so only upper-case keys in AnchorUUID_Aliases can
     * match. Element 0 of the stored array is taken as the alias.
     */
    private String getAnchorAliasCA() {
        String aliasCA = null;
        Map<String, Object> eapClientConfiguration = getEAPClientConfiguration();
        if (eapClientConfiguration.containsKey("PayloadCertificateAnchorUUID")) {
            String upperCase = ((ArrayList<String>) eapClientConfiguration.get("PayloadCertificateAnchorUUID")).get(0).toUpperCase();
            if (CredentialsPolicy.AnchorUUID_Aliases.containsKey(upperCase)) {
                aliasCA = (String) (CredentialsPolicy.AnchorUUID_Aliases.get(upperCase))[0];
            }
        }
        return aliasCA;
    }

    /**
     * Same lookup as getAnchorAliasCA, but element 1 of the stored array is returned as
     * certificate bytes for settingCaCert.
     */
    private byte[] getAnchorCertCA() {
        byte[] certCA = null;
        Map<String, Object> eapClientConfiguration = getEAPClientConfiguration();
        if (eapClientConfiguration.containsKey("PayloadCertificateAnchorUUID")) {
            String upperCase = ((ArrayList<String>) eapClientConfiguration.get("PayloadCertificateAnchorUUID")).get(0).toUpperCase();
            if (CredentialsPolicy.AnchorUUID_Aliases.containsKey(upperCase)) {
                certCA = (byte[]) (CredentialsPolicy.AnchorUUID_Aliases.get(upperCase))[1];
            }
        }
        return certCA;
    }

    @SuppressLint("ApplySharedPref")
    private void addSsidToPrefsSet(String ssid) {

        Set<String> currentProfileIdSet = getSsidSet(context);
        currentProfileIdSet.add(ssid);

        boolean isSaved = saveSsidToPrefsSet(currentProfileIdSet);

        Logger.d(this, new StringBuilder("AddProfileIdInventory: ").append(
                isSaved ? "success" : "failed").append(" ProfileID inventory: ").append(
                getSsidSet(context).toString()).toString());

    }

    @SuppressLint("ApplySharedPref")
    public static Set<String> getSsidSet(Context context) {

        SharedPreferences settings = getSsidPrefs(context);
        Set<String> currentProfileIdSet = settings.getStringSet(SSID_SET, new HashSet<String>());
        return new HashSet<String>(currentProfileIdSet);
    }

    @SuppressLint("ApplySharedPref")
    private void removeSsidfromPrefsSet(String ssid) {

        if (DataUtil.isEDMClassPresent(getClass().getClassLoader())) {
            Set<String> currentProfileIdSet = getSsidSet(context);
            if (currentProfileIdSet.contains(ssid)) {
                currentProfileIdSet.remove(ssid);
                saveSsidToPrefsSet(currentProfileIdSet);
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    private boolean saveSsidToPrefsSet(Set<String> currentProfileIdSet) {

        SharedPreferences settings = getSsidPrefs(context);

        SharedPreferences.Editor editor = settings.edit();
        resetCurrentSsidSet(editor);
        editor.putStringSet(SSID_SET, currentProfileIdSet);

        return editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    private void resetCurrentSsidSet(SharedPreferences.Editor editor) {
        editor.putStringSet(SSID_SET, new HashSet<String>());
        editor.commit();
    }

    /**
     * On API 25 and later, a migrated preference file is read from device-protected storage, which
     * is readable before unlock. Otherwise credential storage is used only once the user is
     * unlocked, and null is returned while locked. API 24 and lower always use the normal
     * preferences.
     */
    private static SharedPreferences getSsidPrefs(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            if (DataUtil.getMigrationPrefsState(context, SSID_PREFS)) {
                Context deviceProtectedContext = context.createDeviceProtectedStorageContext();
                return deviceProtectedContext.getSharedPreferences(SSID_PREFS, Context.MODE_PRIVATE);
            }

            UserManager userManager = context.getSystemService(UserManager.class);
            if (userManager.isUserUnlocked()) {
                return context.getSharedPreferences(SSID_PREFS, Context.MODE_PRIVATE);
            }
        } else {
            return context.getSharedPreferences(SSID_PREFS, Context.MODE_PRIVATE);
        }

        return null;
    }

    /**
     * Without network access it blocks the calling thread for 5 s and then reports success anyway.
     * If interrupted, it reports success at once.
     */
    private void finishedSuccessWithDelay(Context context) {
        if (DataUtil.isNetworkAvailable(context)) {
            finishedSuccess(getIdentifier());
        } else {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finishedSuccess(getIdentifier());
        }
    }

    /**
     * Static helpers that check a payload map or a policy against TYPE_WIFI_POLICY. A null type
     * gives false.
     */
    public static class Tools {

        public static boolean isWiFiPolicyMap(Map<String, Object> policyMap) {
            String type = AbstractPolicy.getPayloadType(policyMap);
            return type != null ? type.equalsIgnoreCase(TYPE_WIFI_POLICY) : false;
        }

        public static boolean isWiFiPolicy(Policy policy) {
            String type = policy.getType();
            return type != null ? type.equalsIgnoreCase(TYPE_WIFI_POLICY) : false;
        }

    }


}
