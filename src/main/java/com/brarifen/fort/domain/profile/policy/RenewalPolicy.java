/*
 * Applies a com.apple.mdm payload by copying its access rights, check-in URL, check-out flag,
 * server URL and sign flag into the shared AppConfig. It then starts a check-in, and the answer,
 * delivered through CheckInResponseListener, ends the policy in success or error. As a
 * certificate-ready listener it also takes a PKCS12 blob and pulls out the certificate stored
 * under the given serial number. It saves that certificate with the device key pair as the device
 * identity keystore, and copies it into the Knox keystore when the Knox classes are present.
 * applyPolicy sets the context, app manager and certificate manager fields that the certificate
 * path uses, so it has to run first.
 */
package com.brarifen.fort.domain.profile.policy;

import android.content.Context;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateProvisioning;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class RenewalPolicy extends AbstractPolicy implements CertificatePolicy.OnCertificateReadyListener{
    /**
     * Tools matches this value case-insensitively.
     */
    public static final String TYPE_RENEWAL_POLICY = "com.apple.mdm";
    /**
     * Built from an empty map, so every getter returns its default.
     */
    public static final RenewalPolicy EMPTY = new RenewalPolicy(new HashMap<String, Object>());

    private Context context;
    private EnterpriseDeviceManager edm;
    /**
     * Set in applyPolicy and needed later by storeDeviceIdentityCertificate; it stays null until
     * applyPolicy has run.
     */
    private AppManager _appManager;
    private CertificateManager _certificateManager;

    public RenewalPolicy(Map<String, Object> incomingParams) { super(incomingParams); }

    public static class Tools {
        /**
         * Used for quick assertion if Renewal policy payload type is set as com.apple.mdm
         */
        public static boolean isRenewalPolicyMap(Map<String, Object> propertyList) {
            String payloadType = getPayloadType(propertyList);

            if (payloadType == null) {
                return false;
            } else {
                return payloadType.equalsIgnoreCase(TYPE_RENEWAL_POLICY);
            }
        }

        public static boolean isRenewalPolicy(Policy payload) {
            String payloadType = payload.getType();

            if (payloadType == null) {
                return false;
            } else {
                return payloadType.equalsIgnoreCase(TYPE_RENEWAL_POLICY);
            }
        }
    }

    /*
        This receiver is a callback pattern that listens for incoming CheckInMessage error/success status.
     */
    private class CheckInResponseListener implements AppManager.CheckInResponseListener {

        @Override
        public void onResponse(boolean isTrueOrFalse) {
            // true means the check-in succeeded, so enrollment is marked complete before success
            // is reported. false reports a general certificate-domain error.
            if(isTrueOrFalse) {
                this.onCheckInSuccess();
            }else {
                String errorMessage = "Renewal checkin failed.";
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, errorMessage));
                Logger.e(this, errorMessage);
            }
        }

        private void onCheckInSuccess() {
            _appManager.getAppConfig().setEnrollmentCompleted(true);
            finishedSuccess(getIdentifier());
        }

    }

    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
        Logger.d(this, "Undo policy.)");

        // Nothing is reverted here; the AppConfig values written during apply stay as they are.
        this.context = context;
    }

    @Override
    public void applyPolicy(Context context) {
        this.context = context;

        try{
            Logger.d(this, "Apply Renewal Policy");
            _appManager = AppManager.getInstance(context);
            _certificateManager = CertificateManager.getInstance(context);
            AppConfig appConfig = _appManager.getAppConfig();

            // Missing keys fall back to 0, false or an empty string, so each setter always
            // receives a value.
            appConfig.setAccessRights(getIntValue("AccessRights"));
            appConfig.setCheckInUrl(getStringValue("CheckInURL"));
            appConfig.setDoCheckoutWhenRemoved(getBooleanValue("CheckOutWhenRemoved"));
            appConfig.setServerUrl(getStringValue("ServerURL"));
            appConfig.setSignMessage(getBooleanValue("SignMessage"));

            // The outcome arrives through the listener. This method reports nothing itself unless
            // a step above throws.
            _appManager.checkIn(new CheckInResponseListener());
        } catch (Exception ex) {
            String errorMessage = "Adding Renewal policy failed. Cause: " + ex.getMessage();
            Logger.e(this, errorMessage, ex);
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, errorMessage));
        }
    }

    @Override
    public InstallationMode getInstallMode() {
        Logger.d(this, "getInstallMode()");
        // Only one renewal policy is in force at a time.
        return InstallationMode.SINGLE_INDEPENDENT;
    }

    @Override
    public void onCertificateReady(String serialNumber,
                                   String subjectName,
                                   byte[] pkcs12certificate) {
        Logger.d(this, "Renewal certificate is ready!");

        // A null blob means no certificate was delivered, so the policy ends in error without
        // touching any keystore.
        if (pkcs12certificate == null) {
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, "Certificate not recieved from server or error with CSR"));
            return;
        }

        String fullErrorInformation = null;

        try {
            // Reads the blob as PKCS12 through the BouncyCastle provider name and opens it with
            // the app's keystore password.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
            String keystorePass = AppManager.getInstance(context).getAppConfig().getKeystorePassword();
            keyStore.load(new ByteArrayInputStream(pkcs12certificate), keystorePass.toCharArray());
            byte[] certificateBytes = keyStore.getCertificate(serialNumber).getEncoded();
            // The serial number serves as the alias. If no entry has that alias, getCertificate
            // returns null, and the resulting exception becomes an error below.
            storeDeviceIdentityCertificate(keyStore.getCertificate(serialNumber).getEncoded());
        } catch (Exception ex) {
            fullErrorInformation = "Renewal profile failed. Cause: " + ex.getMessage();
            Logger.e(this, "Exception: ", ex);
        }

        // Exactly one of success or error is reported, and only after the try block, so a failure
        // never also reports success.
        if (fullErrorInformation != null) {
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, fullErrorInformation));
        } else {
            finishedSuccess(getIdentifier());
        }
    }

    public String getPayloadCertificateUUID() {
        // Returns null when the payload names no identity certificate.
        return (String) propertyMap.get("IdentityCertificateUUID");
    }

    private boolean storeDeviceIdentityCertificate(byte[] certificateBytes) {
        String alias;
        boolean storeResult = false;

        String keystorePass = _appManager.getAppConfig().getKeystorePassword();

        // This alias is the CSR common name, not the serial number used to read the incoming blob.
        alias = AppManager.getInstance().getAppConfig().getCSRCommonName();
        KeyPair deviceKeyPair = _certificateManager.getDeviceKeyPair();

        // Pairs the existing device key pair with the new certificate and an empty chain list,
        // under the same password.
        KeyStore keystore = _certificateManager.createPkcs12CertificateKeystore(deviceKeyPair, certificateBytes, keystorePass, alias, new ArrayList<String>());
        storeResult = _certificateManager.storeDeviceIdCertificateKeystore(context, keystore, keystorePass);

        // Only a keystore that was stored successfully marks the device certificate as installed
        // and reloads it with the same password.
        if (storeResult) {
            _appManager.setIsDeviceCertificateInstalled(true);
            _certificateManager.loadDeviceIdCertificate(_appManager.getAppConfig().getKeystorePassword());
        }

        // The Knox install runs whenever the EDM class is found, even if the local store failed.
        // Its failures are only logged and do not change the returned value.
        if (DataUtil.isEDMClassPresent(this.getClass().getClassLoader())) {
            try {
                this.edm = EnterpriseDeviceManager.getInstance(context);
                Logger.i(this,"Installing device certificate in keystore");
                CertificateProvisioning certificateProvisioning = this.edm.getCertificateProvisioning();
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                // Serialises the keystore with the same password to hand Knox the PKCS12 bytes.
                // The certificate under this alias is removed before the new one is installed, and
                // both calls pass 1.
                keystore.store(o,keystorePass.toCharArray());
                CertificateManager.getInstance(context).removeCertificateFromKeystore(alias, 1);
                if (!certificateProvisioning.installCertificateToKeystore("PKCS12",o.toByteArray(),alias,keystorePass, 1)) {
                    Logger.d(this, "Failed to add device certificate in keystore, cause: API call failed");
                }
            } catch (Exception ex) {
                Logger.e(this, "Failed to add device certificate in keystore, cause:" + ex.getMessage(), ex);
            }
        }

        return storeResult;
    }

    private String randomString(int length) {
        Random random = new Random();
        StringBuilder builder = new StringBuilder(length);
        String characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        for (int i = 0; i < length; i++) {
            builder.append(characters.charAt(random.nextInt(characters.length())));
        }

        return builder.toString();
    }

    /**
     * These three getters turn a missing key into 0, false or an empty string, unlike the -1
     * marker that PasswordPolicy uses.
     */
    private int getIntValue(String key) {
        Integer result = (Integer) propertyMap.get(key);
        return (result != null ? result.intValue() : 0);
    }

    private boolean getBooleanValue(String key) {
        Boolean result = (Boolean) propertyMap.get(key);
        return (result != null ? result.booleanValue() : false);
    }
    
    private String getStringValue(String key) {
        String result = (String) propertyMap.get(key);
        return (result == null ? "" : result);
    }

    private static boolean isDeviceIdCertificate(Map<String, Object> propertyList) {
        String payloadType = AbstractPolicy.getPayloadType(propertyList);

        if (payloadType == null) {
            return false;
        } else {
            return payloadType.equalsIgnoreCase(TYPE_RENEWAL_POLICY);
        }
    }
}
