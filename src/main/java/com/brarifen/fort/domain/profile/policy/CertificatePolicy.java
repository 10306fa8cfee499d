/*
 * Requests a certificate from a certificate server and installs it, and removes it again on undo.
 * applyPolicy reads the server URL and shared managers into fields, builds a signing request from
 * the payload's subject, alternative names, challenge and key settings, and sends it. The method
 * returns before the server answers. The inner response listener later saves the returned
 * certificate under the alias "<subject with spaces as underscores>_<Name>", notifies the
 * registered listeners, and reports finishedSuccess or finishedError. Undo deletes that alias, and
 * also the subject-only alias, through whichever device mechanisms are available.
 */
package com.brarifen.fort.domain.profile.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.brarifen.fort.communication.CertificateServerInterface;
import com.brarifen.fort.communication.responses.GetCertificateResponse;
import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.DeviceInfoUtil;
import com.brarifen.fort.util.Logger;

import eu.alritra.framework.HttpClient;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertificatePolicy extends AbstractPolicy implements CertificatePolicyType {

    /**
     * Built from an empty map, so it has no PayloadContent and its payload is null; every payload
     * getter would throw on this instance.
     */
    public static final CertificatePolicy EMPTY = new CertificatePolicy(new HashMap<String, Object>());
    /**
     * Payload type that Tools matches case-insensitively to recognise maps and policies handled by
     * this class.
     */
    public static final String TYPE_CERTIFICATE_POLICY = "com.apple.security.scep";

    /**
     * The manager, the server interface and the URL below are filled in by applyPolicy. They are
     * read again when the asynchronous response arrives.
     */
    private CertificateManager _certificateManager;
    private CertificateServerInterface _certificateServerInterface;
    private String _certificateServerUrl = "";
    /**
     * Key pair behind the signing request; it is kept so the response handler can store the issued
     * certificate together with its private key.
     */
    private KeyPair keyPair;
    /**
     * Set by both applyPolicy and undo; the device id lookup and the Android Q keystore write use
     * it.
     */
    private Context mContext;
    /**
     * Created on the first registration; null means no listener has been added, and the response
     * handler passes that fact to saveCertificateWithKeyToKeystore.
     */
    private List<OnCertificateReadyListener> onCertificateReadyListeners;

    private Map<String, Object> payload;


    /**
    * Instantiates a new Certificate policy.
    *
    * @param propertyMap the property map
    */
    public CertificatePolicy(Map<String, Object> propertyMap){
        super(propertyMap);
        // Only the keys are logged; the payload carries the SCEP challenge password
        Logger.d(this, propertyMap.keySet().toString());
        // Stays null when the map has no PayloadContent entry.
        payload = (Map<String, Object>) propertyMap.get("PayloadContent");
    }

    @Override
    public void undoPolicyAndRevertDeviceToDefaults(final Context context) {
        mContext = context;
        /**
         * Remove certificate
         */
        if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {
            // DevicePolicyManager.removeKeyPair exists only from Android N (API 24), so older
            // devices skip this block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName deviceAdminReceiver = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
                try {
                    // Two aliases are tried, each in its own try so that a failure on the first
                    // does not stop the second. For subject "My Cert" and Name "wifi" they are
                    // "My_Cert" and "My_Cert_wifi"; the second is the alias that the response
                    // handler installs under.
                    devicePolicyManager.removeKeyPair(deviceAdminReceiver, getSubject().replace(" ", "_"));
                } catch (Exception ex) {
                    Logger.e(this, "Removing CertificatePolicy failed for certificate: " + getSubject() + "; Cause: " + ex.getMessage());
                }

                try{
                    devicePolicyManager.removeKeyPair(deviceAdminReceiver, getSubject().replace(" ", "_")  + "_" + getName());
                } catch (Exception ex) {
                    Logger.e(this, "Removing CertificatePolicy failed for certificate: " + getSubject() + "; Cause: " + ex.getMessage());
                }
                Logger.w(this, "Skipping certificate removal, SAFE not present.");
            }
        }

        CertificateManager manager = CertificateManager.getInstance(context);
        // The same two aliases are removed from the keystore when the EDM class can be loaded,
        // independent of owner status.
        if (DataUtil.isEDMClassPresent(getClass().getClassLoader())) {
            try {
                manager.removeCertificateFromKeystore(getSubject().replace(" ", "_"), 7);
            } catch (Exception ex) {
                Logger.e(this, "Removing CertificatePolicy failed for certificate: " + getSubject() + "; Cause: " + ex.getMessage());
            }
            try {
                manager.removeCertificateFromKeystore(getSubject().replace(" ", "_") + "_" + getName(), 7);
            } catch (Exception ex) {
                Logger.e(this, "Removing CertificatePolicy failed for certificate: " + getSubject() + "; Cause: " + ex.getMessage());
            }
        }

        // Runs on every device and matches the Android Q user-keystore entry written by the
        // response handler.
        manager.deleteUserCertificateFromKeyStore(context, getSubject().replace(" ", "_") + "_" + getName());
    }

    @Override
    public void applyPolicy(Context context) {
        Logger.d(this, "Applying certificate policy.");

        // Fields are set before the request goes out because the response listener reads them
        // later.
        mContext = context;
        try {
            _certificateServerUrl = AppManager.getInstance(context).getAppConfig().getCertificateServerURL();
            _certificateManager = CertificateManager.getInstance(context);
            _certificateServerInterface = CertificateServerInterface.getInstance(context);

            // Completion is asynchronous: only exceptions thrown while building or sending the
            // request reach the catch below; server results are reported from
            // SendCsrResponseListener.
            createCertificateOnServer();
        } catch (Exception e) {
            Logger.e(this, "Adding CertificatePolicy policy. Cause: " + e.getMessage(), e);
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, e.getMessage()));
        }
    }

    @Override
    public InstallationMode getInstallMode() {
        return Policy.InstallationMode.SINGLE_INDEPENDENT;
    }

    public static class Tools {
        public static boolean isCertificatePolicyMap(Map<String, Object> propertyMap) {
            String type = AbstractPolicy.getPayloadType(propertyMap);
            return type != null && type.equalsIgnoreCase(TYPE_CERTIFICATE_POLICY);
        }

        public static boolean isCertificatePolicy(Policy policy) {
            String type = policy.getType();
            return type != null && type.equalsIgnoreCase(TYPE_CERTIFICATE_POLICY);
        }
    }

    private String getStringValue(String key) {
        String str = (String) payload.get(key);
        return str==null ? null : str;
    }

    /**
     * A missing key yields 0; a stored value that is not an Integer throws ClassCastException.
     */
    private int getIntValue(String key) {
        Integer val = (Integer) payload.get(key);
        return val==null ? 0 : val;
    }

    public String getURL() {
        return getStringValue("URL");
    }

    public String getKeyType() {
        return getStringValue("Key Type");
    }

    public int getKeyUsage() {
        return getIntValue("Key Usage");
    }

    public int getKeySize() {
        return getIntValue("Keysize");
    }

    public String getName() {
        return getStringValue("Name");
    }

    /**
     * Subject is a list of entries, each holding [type, value] pairs, and only the first pair of
     * each entry is examined. For [[["O","Org"]],[["CN","Dev 1"]]] the loop returns "Dev 1". With
     * no CN, the first pair's value ("Org") is returned; a missing or empty Subject throws.
     */
    public String getSubject() {
        ArrayList<ArrayList<?>> topList = (ArrayList<ArrayList<?>>) payload.get("Subject");
        for (ArrayList<?> l1 : topList) {
            ArrayList<?> l2 = (ArrayList<?>) l1.get(0);
            String s = (String) l2.get(0);
            if (s.equals("CN"))
                return (String) ((ArrayList<?>)(l1.get(0))).get(1);
        }
        return (String) ((ArrayList<?>)((ArrayList<?>)topList.get(0)).get(0)).get(1);
    }

    /**
     * Reads ntPrincipalName from the SubjectAltName dictionary; null when either is absent.
     */
    public String getSubjectAltName() {
        String result = null;

        Map<String, ?> subjAltName = (Map<String, ?>) payload.get("SubjectAltName");
        if (subjAltName != null) {
            result = (String)subjAltName.get("ntPrincipalName");
        }

        return result;
    }

    /**
     * Same lookup as getSubjectAltName but for the rfc822Name entry.
     */
    public String getSubjectRFCName() {
        String result = null;

        Map<String, ?> subjAltName = (Map<String, ?>) payload.get("SubjectAltName");
        if (subjAltName != null) {
            result = (String)subjAltName.get("rfc822Name");
        }

        return result;
    }

    public String getChallenge() {
        return getStringValue("Challenge");
    }

    /**
     * Add certificate ready listener.
     *
     * @param onCertificateReadyListener the on certificate ready listener
     */
    @Override
    public void addCertificateReadyListener(OnCertificateReadyListener onCertificateReadyListener) {
        // Listeners are kept in the order they were added, and duplicates are allowed.
        if (onCertificateReadyListeners == null)
            onCertificateReadyListeners = new ArrayList<OnCertificateReadyListener>();

        onCertificateReadyListeners.add(onCertificateReadyListener);
    }

    private void createCertificateOnServer() throws GeneralSecurityException {
        String subject_name = getSubject();
        String subject_alternative_name = getSubjectAltName();
        String subject_RFCname = getSubjectRFCName();
        String challenge_password = getChallenge();
        String key_type = getKeyType();
        int key_size = getKeySize();

        // An existing device key pair is reused. A new one is generated from Key Type and Keysize
        // only when none exists, and it is stored so later requests share it.
        keyPair = _certificateManager.getDeviceKeyPair();

        if (keyPair == null) {
            keyPair = _certificateManager.generateKeyPair(key_type, key_size);
            _certificateManager.setDeviceKeyPair(keyPair);
        }

        // The challenge password goes into the request itself; the subject and both alternative
        // names may be null when absent from the payload.
        String csr = _certificateManager.createWiFiCertificateSigningRequest(keyPair, subject_name, subject_alternative_name, subject_RFCname, challenge_password);

        sendCSRToServer(csr);
    }

    private void sendCSRToServer(String csr) {
        String deviceId = DeviceInfoUtil.getDeviceId(mContext);
        // The device id is sent with the request; the answer is delivered to a new
        // SendCsrResponseListener.
        _certificateServerInterface.sendCertSigningRequest(csr, deviceId, _certificateServerUrl, new SendCsrResponseListener());
    }

    /**
     * Does nothing when no listener was ever added. A listener that throws ends the loop, and the
     * exception goes to the caller.
     */
    private void notifiyListeners(String alias, String subjectAltName, byte[] certificate) {
        if(onCertificateReadyListeners != null)
        {
            for (OnCertificateReadyListener listener : onCertificateReadyListeners) {
                listener.onCertificateReady(alias, subjectAltName, certificate);
            }
        }
    }

    /**
     * Inner class, so it reads and completes the enclosing policy's state when the server answers.
     */
    private class SendCsrResponseListener extends HttpClient.StringResponseListener {
        @Override
        public void onResponse(String result, int statusCode, Exception ex) {
            if (isResponseSuccess(result, statusCode)) {
                onSendCertSigningRequestSuccess(result, statusCode, ex);
            } else {
                Logger.e(this, "Error getting response on Send Cert Signing Request");
                // Listeners receive all nulls to signal failure before the error is reported.
                notifiyListeners(null, null, null);
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, "Error getting response on Send Cert Signing Request"));
            }
        }

        private void onSendCertSigningRequestSuccess (String result, int statusCode, Exception ex) {
            GetCertificateResponse certificateResponse = GetCertificateResponse.Converters.fromJson(result);
            // A parsed response equal to GetCertificateResponse.EMPTY is treated as no certificate
            // issued.
            if (certificateResponse.equals(GetCertificateResponse.EMPTY)) {
                notifiyListeners(null, null, null);
                Logger.e(this, "Certificate not recieved from server");
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, "Certificate not recieved from server"));
                return;
            }

            byte[] certificate = _certificateManager.getCertificateFromBase64String(certificateResponse.getCert());
            // Same alias form that undo removes in its second step, e.g. "My_Cert_wifi".
            String alias = getSubject().replace(" ", "_") + "_" + getName();
            String subjectAltName = getSubjectAltName();
            try {
                // Saves the certificate with the key pair and the user chain, and returns PKCS#12
                // bytes, which are handed to listeners. The flag argument is true exactly when no
                // listener is registered.
                byte[] pkcs12 = _certificateManager.saveCertificateWithKeyToKeystore(alias, keyPair, certificate, onCertificateReadyListeners == null, certificateResponse.getUserChain());

                // From Android Q (API 29) the certificate is also written to the user keystore,
                // which undo deletes by the same alias.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    _certificateManager.storeUserCertificateKeystore(mContext, certificate, alias);
                }

                // Listeners run before finishedSuccess, so a listener that throws lands in the
                // catch and the policy reports an error.
                notifiyListeners(alias, subjectAltName, pkcs12);
                finishedSuccess(getIdentifier());
            } catch (Exception e) {
                String errorMessage = "Exception while getting certificate from server. Cause: " + e.getMessage();
                Logger.e(this, errorMessage, e);
                notifiyListeners(null, null, null);
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, errorMessage));
            }
        }
    }

    /**
     * Only HTTP 200 with a non-empty body counts: a 200 with "" or a 201 with a body both fail.
     */
    private boolean isResponseSuccess(String result, int statusCode) {
        return statusCode == 200 && result != null && !result.isEmpty();
    }

    public interface OnCertificateReadyListener {
        /**
         * On failure all three arguments are null.
         */
        public void onCertificateReady(String alias, String subjectAltName, byte[] pkcs12);
    }
}
