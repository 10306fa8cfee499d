/*
 * Installs a certificate carried directly in the profile payload, and removes it on undo. A
 * PKCS#12 bundle is opened with the payload password; its first entry goes into the keystore with
 * its key, and listeners are told two seconds later. Any other accepted type is parsed as one
 * X.509 certificate and installed as a CA. This goes through the device policy manager when the
 * app owns the device or profile, through EDM when present, or into the trust store when no
 * managed Wi-Fi policy is installed. A static map records each CA install by payload UUID. Undo
 * keeps a CA that another installed credentials policy also carries, or whose serial equals the
 * configured root certificate serial.
 */
package com.brarifen.fort.domain.profile.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.profile.Profile;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CredentialsPolicy extends AbstractPolicy implements CertificatePolicyType {

    /**
     * Of the three accepted types, only PKCS12 takes the keystore path; root and PKCS1 payloads
     * are both parsed as a single DER certificate.
     */
    public static final String TYPE_CREDENTIALS_POLICY = "com.apple.security.root";
    public static final String TYPE_PKCS1_POLICY = "com.apple.security.pkcs1";
    public static final String TYPE_PKCS12_POLICY = "com.apple.security.pkcs12";
    public static final CredentialsPolicy EMPTY = new CredentialsPolicy(new HashMap<String, Object>());
    /**
     * Shared by all instances. The key is the payload UUID upper-cased; the value is {common name,
     * certificate bytes}. It is filled on CA install and emptied on CA removal.
     */
    public static Map<String, Object[]> AnchorUUID_Aliases = new HashMap<>();

    private List<CertificatePolicy.OnCertificateReadyListener> onCertificateReadyListeners;
    /**
     * A payload with this UUID, compared after upper-casing, is reported as successful without
     * touching the device, both on apply and on undo.
     */
    private String BOGUS_UUID = "2382EB37-7416-4162-A163-DC22A0659200";

    public CredentialsPolicy(Map<String, Object> propertyMap) {
        super(propertyMap);
    }

    @Override
    public void applyPolicy(Context context) {

        // getUuId must be non-null here or the call throws into the caller, since this check sits
        // outside the try.
        if (getUuId().toUpperCase().equals(BOGUS_UUID)) {
            Logger.d(this, "Bogus iPhone payload, skipping instalation.");
            finishedSuccess(getIdentifier());
            return;
        }

        Logger.d(this, "Applying certificate policy.");

        try {
            // PayloadContent holds the raw bytes: a DER certificate, or the whole PKCS#12 bundle
            // for that type.
            final byte[] certBytes = getDERCert();
            Logger.d(this, "Certificate in payload:" + Base64.encodeToString(certBytes, 0)); // Equivalent to Android: Base64.DEFAULT
            if (CredentialsPolicy.Tools.isPkcs12Type(propertyMap)) {
                String pFxPassword = getPFxPassword();
                KeyStore keyStore = KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
                InputStream in = new ByteArrayInputStream(certBytes);
                // The password must be present, because toCharArray on null throws, which the
                // outer catch reports as an error.
                keyStore.load(in, pFxPassword.toCharArray());
                Enumeration<String> aliases = keyStore.aliases();
                CertificateManager manager = CertificateManager.getInstance(context);
                // Only the first alias is used; an empty bundle throws NoSuchElementException into
                // the outer catch.
                final String alias = aliases.nextElement();
                Key key = keyStore.getKey(alias, pFxPassword.toCharArray());
                X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
                PublicKey publicKey = x509Certificate.getPublicKey();
                // The key pair is rebuilt from the certificate's public key and the entry's key,
                // which must be a PrivateKey or the cast fails.
                KeyPair keyPair = new KeyPair(publicKey, (PrivateKey) key);
                byte[] certificate = x509Certificate.getEncoded();
                try {
                    final byte[] pkcs12 = manager.saveCertificateWithKeyToKeystore(alias, keyPair, certificate, false, new ArrayList<String>());
                    // Also written to the user keystore, on every Android version, under the same
                    // alias that undo deletes.
                    manager.storeUserCertificateKeystore(context, certificate, alias);

                    // The Handler binds to the calling thread's Looper, so applyPolicy must run on
                    // a thread that has one. finishedSuccess is reported before the listeners run
                    // two seconds later, so listeners added within that delay are also called.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifiyListeners(alias, null, pkcs12);
                        }
                    }, 2000L);

                    finishedSuccess(getIdentifier());
                } catch (Exception e) {
                    String errorMessage = "Exception while saving certificate. Cause: " + e.getMessage();
                    Logger.e(this, errorMessage, e);
                    notifiyListeners(null, null, null);
                    finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, errorMessage));
                }
            } else {
                CertificateManager manager = CertificateManager.getInstance(context);
                CertificateFactory certFactory = new CertificateFactory();
                X509Certificate rootCert = (X509Certificate) certFactory.engineGenerateCertificate(new ByteArrayInputStream(certBytes));
                // The certificate's common name is used as its keystore name and is what undo
                // matches on.
                String rootCertObjectName = CertificateManager.extractCN(rootCert);

                // Only one install route is taken. When the app is not an owner, EDM is absent and
                // a managed Wi-Fi policy exists, nothing is installed, but the UUID is still
                // recorded and success reported.
                if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName deviceAdmin = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
                    devicePolicyManager.installCaCert(deviceAdmin, certBytes);
                } else {
                    if (DataUtil.isEDMClassPresent(getClass().getClassLoader())) {
                        manager.saveSafeCertificateToKeystore(rootCertObjectName, certBytes, false);
                    } else {
                        if (Tools.isStandAlone(context)) {
                            manager.installServerCertificateInTrustStore(certBytes, null, 1);
                        }
                    }
                }
                // Recording happens after any of the routes, so undo can look up the name and
                // bytes by UUID.
                AnchorUUID_Aliases.put(getUuId().toUpperCase(), new Object[]{rootCertObjectName, certBytes});
                finishedSuccess(getIdentifier());
            }
        } catch (Exception e) {
            String errorMessage = "Adding CredentialsPolicy failed. Cause: " + e.getMessage();
            Logger.e(this, errorMessage, e);
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, errorMessage));
        }
    }

    @Override
    public InstallationMode getInstallMode() {
        return InstallationMode.SINGLE_INDEPENDENT;
    }

    @Override
    public void undoPolicyAndRevertDeviceToDefaults(final Context context) {
        if (getUuId().toUpperCase().equals(BOGUS_UUID)) {
            Logger.d(this, "Bogus iPhone payload, skipping deinstallation.");
            finishedSuccess(getIdentifier());
            return;
        }

        final byte[] certBytes = getDERCert();
        // The bundle is reopened to recover the same first alias that apply installed under.
        if (CredentialsPolicy.Tools.isPkcs12Type(propertyMap)) {
            try {
                CertificateManager certificateManager = CertificateManager.getInstance(context);
                String pFxPassword = getPFxPassword();
                KeyStore keyStore = KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
                InputStream in = new ByteArrayInputStream(certBytes);
                keyStore.load(in, pFxPassword.toCharArray());
                Enumeration<String> aliases = keyStore.aliases();
                String certAlias = aliases.nextElement();

                // Owners on Android N or later remove the key pair through the device policy
                // manager, plus the EDM keystore entry when present; every other case calls
                // removeCertificateFromKeystore without checking for EDM.
                if ((DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName deviceAdminReceiver = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
                    devicePolicyManager.removeKeyPair(deviceAdminReceiver, certAlias);
                    if (DataUtil.isEDMClassPresent(getClass().getClassLoader())){
                        try {
                            CertificateManager.getInstance(context).removeCertificateFromKeystore(certAlias, 7);
                        } catch (Exception ex) {
                            Logger.e(this, "Removing Certificate failed for certificate: " + certAlias + "; Cause: " + ex.getMessage());
                        }
                    }
                } else {
                    try {
                        certificateManager.removeCertificateFromKeystore(certAlias, 7);
                    } catch (Exception ex) {
                        Logger.e(this, "Removing Certificate failed for certificate: " + certAlias + "; Cause: " + ex.getMessage());
                    }
                }

                // Runs for both branches above and mirrors the user-keystore write made on apply.
                certificateManager.deleteUserCertificateFromKeyStore(context, certAlias);
                finishedSuccess(getIdentifier());
            } catch (Exception e) {
                String errorMessage = "Adding CredentialsPolicy failed. Cause: " + e.getMessage();
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, errorMessage));
            }
        } else {
            // Counts installed credentials policies, PKCS#12 ones included, whose payload bytes
            // equal this one's. If two profiles carry the same root, the count is 2 and removal is
            // skipped with success reported.
            int certCounter = 0;

            ConfigProfileManager configManager = ConfigProfileManager.getInstance(context);
            List<Profile> installedProfiles = configManager.getAllConfigProfiles();
            for (Profile profile : installedProfiles) {
                if (!profile.equals(Profile.EMPTY)) {
                    List<Policy> policies = profile.getAllPolicies();
                    for (Policy policy : policies) {
                        if (Tools.isCredentialsPolicy(policy)) {
                            // Tools.isCredentialsPolicy checks only the type string, so this cast
                            // relies on every such policy being a CredentialsPolicy.
                            CredentialsPolicy otherCredentialsPolicy = (CredentialsPolicy) policy;
                            final byte[] otherCertBytes = otherCredentialsPolicy.getDERCert();
                            if (Arrays.equals(otherCertBytes, certBytes)){
                                certCounter++;
                            }
                        }
                    }
                }
            }
            if (certCounter > 1) {
                Logger.d(this, "More of this certificates exists, skipping deinstalation");
                finishedSuccess(getIdentifier());
                return;
            }

            try {
                CertificateFactory factory = new CertificateFactory();
                InputStream in = new ByteArrayInputStream(certBytes);
                X509Certificate rootCert = (X509Certificate) factory.engineGenerateCertificate(in);
                // Serials are compared as decimal strings, because BigInteger.toString is base 10;
                // the configured root CA is never removed.
                if (AppManager.getInstance(context).getAppConfig().getRootCertificateSerialNumber().equals(rootCert.getSerialNumber().toString())) {
                    Logger.i(this, "Will not uninistall rootCA");
                    finishedSuccess(getIdentifier());
                    return;
                }
                CertificateManager manager = CertificateManager.getInstance(context);
                String rootCertObjectName = CertificateManager.extractCN(rootCert);

                if (DataUtil.isEDMClassPresent(getClass().getClassLoader())) {
                    try {
                        // Once this removal succeeds, the anchor entry goes, even if a later
                        // step throws before the removal at the end.
                        manager.removeCertificateFromKeystore(rootCertObjectName, 1);
                        AnchorUUID_Aliases.remove(getUuId().toUpperCase());
                    } catch (Exception ex) {
                        Logger.w(this, "Removing certificate with type CA_CERTIFICATE failed. Cause: " + ex.getMessage());
                    }
                    try {
                        manager.removeCertificateFromKeystore(rootCertObjectName, 6);
                    } catch (Exception ex) {
                        Logger.w(this, "Removing certificate with type USER_CERTIFICATE failed. Cause: " + ex.getMessage());
                    }
                }

                // Installed CA certificates are matched by common name, not by bytes. Every CA
                // sharing this name is uninstalled, so a cert "Root" from another source is also
                // removed.
                if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)){
                    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName componentName = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
                    List<byte[]> safCerts = dpm.getInstalledCaCerts(componentName);
                    for (byte[] certificateBytes: safCerts) {
                        InputStream candidate = new ByteArrayInputStream(certificateBytes);
                        X509Certificate candidateCert = (X509Certificate) factory.engineGenerateCertificate(candidate);
                        String candidateCertObjectName = CertificateManager.extractCN(candidateCert);
                        if (candidateCertObjectName.equals(rootCertObjectName)) {
                            dpm.uninstallCaCert(componentName, certificateBytes);
                        }
                    }
                }
                // Reached only when no step in this try threw; the anchor entry may already be
                // gone from the EDM removal above.
                AnchorUUID_Aliases.remove(getUuId().toUpperCase());
                finishedSuccess(getIdentifier());
            } catch (Exception e) {
                String errorMessage = "Removing CredentialsPolicy failed. Cause: " + e.getMessage();
                Logger.e(this, errorMessage, e);
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, errorMessage));
            }
        }
    }

    /**
     * Raw payload bytes; for PKCS#12 payloads this is the bundle, not a DER certificate.
     */
    private byte[] getDERCert() {
        return (byte[]) propertyMap.get("PayloadContent");
    }

    /**
     * Only meaningful for PKCS#12 payloads.
     */
    private String getPFxPassword() {
        return (String) propertyMap.get("Password");
    }

    @Override
    public void addCertificateReadyListener(CertificatePolicy.OnCertificateReadyListener onCertificateReadyListener) {
        // Listeners are added in order and duplicates are kept; the list exists only after the
        // first registration.
        if (onCertificateReadyListeners == null)
            onCertificateReadyListeners = new ArrayList<CertificatePolicy.OnCertificateReadyListener>();

        onCertificateReadyListeners.add(onCertificateReadyListener);
    }

    /**
     * A listener that throws has its exception printed, and the listeners after it are still
     * notified.
     */
    private void notifiyListeners(String alias, String subjectAltName, byte[] certificate) {
        if (onCertificateReadyListeners != null) {
            for (CertificatePolicy.OnCertificateReadyListener listener : onCertificateReadyListeners) {
                try {
                    listener.onCertificateReady(alias, subjectAltName, certificate);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
    }

    public static class Tools {

        /**
         * Accepts any of the three payload types, case-insensitively; a missing type gives false.
         */
        public static boolean isCredentialsPolicyMap(Map<String, Object> propertyMap) {
            String type = AbstractPolicy.getPayloadType(propertyMap);
            return type != null && (type.equalsIgnoreCase(TYPE_CREDENTIALS_POLICY) ||
                                    type.equalsIgnoreCase(TYPE_PKCS1_POLICY) ||
                                    type.equalsIgnoreCase(TYPE_PKCS12_POLICY));
        }

        public static boolean isCredentialsPolicy(Policy policy) {
            String type = policy.getType();
            return type != null && (type.equalsIgnoreCase(TYPE_CREDENTIALS_POLICY) ||
                                    type.equalsIgnoreCase(TYPE_PKCS1_POLICY) ||
                                    type.equalsIgnoreCase(TYPE_PKCS12_POLICY));
        }

        /**
         * Map and Policy overloads apply the same test, one to raw payloads and one to built
         * policies.
         */
        public static boolean isPkcs12Type(Map<String, Object> propertyMap) {
            String type = AbstractPolicy.getPayloadType(propertyMap);
            return type != null && type.equalsIgnoreCase(TYPE_PKCS12_POLICY);
        }

        public static boolean isPkcs12Type(Policy policy) {
            String type = policy.getType();
            return type != null && type.equalsIgnoreCase(TYPE_PKCS12_POLICY);
        }

        /**
         * True when no installed, non-empty profile contains a policy of type
         * "com.apple.wifi.managed". Unlike the other checks, a policy with a null type throws
         * here.
         */
        public static boolean isStandAlone(Context context) {

            ConfigProfileManager configManager = ConfigProfileManager.getInstance(context);
            List<Profile> installedProfiles = configManager.getAllConfigProfiles();
            for (Profile profile : installedProfiles) {
                if (!profile.equals(Profile.EMPTY)) {
                    List<Policy> policies = profile.getAllPolicies();
                    for (Policy policy : policies) {
                        if (policy.getType().equalsIgnoreCase("com.apple.wifi.managed")) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }
    }
}
