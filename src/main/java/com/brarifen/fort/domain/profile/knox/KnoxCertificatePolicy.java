/*
 * Requests a certificate from a certificate server for a Knox container and hands the result to
 * listeners as PKCS12 bytes. applyPolicy needs an active Knox container. It loads the server URL
 * and service singletons, then createCertificateOnServer builds a key pair and a certificate
 * signing request from the nested PayloadContent settings and sends it with the device id. The
 * reply arrives later in SendCsrResponseListener. That listener packs the returned certificate
 * with the same key pair into a PKCS12 keystore, notifies every registered listener and calls
 * finishedSuccess. Each failure after the request notifies listeners with nulls and calls
 * finishedError, so the fields set in applyPolicy must be in place before the response comes back.
 */
package com.brarifen.fort.domain.profile.knox;

import android.content.Context;

import com.brarifen.fort.communication.CertificateServerInterface;
import com.brarifen.fort.communication.responses.GetCertificateResponse;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.profile.policy.AbstractPolicy;
import com.brarifen.fort.domain.profile.policy.CertificatePolicy;
import com.brarifen.fort.domain.profile.policy.CertificatePolicyType;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.DeviceInfoUtil;
import com.brarifen.fort.util.Logger;

import eu.alritra.framework.HttpClient;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Certificate (SCEP) payload for KNOX.
 */
public class KnoxCertificatePolicy extends AbstractPolicy implements CertificatePolicyType
{
    /**
     * Shared placeholder built from an empty map, so its payload field is null.
     */
    public static final KnoxCertificatePolicy EMPTY = new KnoxCertificatePolicy(new HashMap<String, Object>());

    /**
     * Empty until applyPolicy reads it from the app config; it is passed as the target when the
     * request is sent.
     */
    private String _certificateServerUrl = "";
    private CertificateServerInterface _certificateServerInterface;
    private CertificateManager _certificateManager;
    private List<CertificatePolicy.OnCertificateReadyListener> onCertificateReadyListeners;
    /**
     * Generated in createCertificateOnServer and kept until the server answers, so the PKCS12
     * keystore pairs the signed certificate with the private key whose public half went into the
     * request.
     */
    private KeyPair keyPair;
    /**
     * Nested PayloadContent dictionary; every getter below reads from it rather than from the
     * top-level policy map.
     */
    private Map<String, Object> payload;
    /**
     * Saved in applyPolicy because sendCSRToServer and the asynchronous response handler need a
     * Context but receive none.
     */
    private Context mContext;


    public KnoxCertificatePolicy(Map<String, Object> policyMap)
    {
        super(policyMap);
        Logger.d(this, policyMap.toString());
        // The SCEP settings (URL, Subject, Challenge, key type and size) sit one level down,
        // inside PayloadContent.
        payload = (Map<String, Object>) policyMap.get("PayloadContent");
    }


    /**
     * Compared case-insensitively by Tools to recognise this payload type.
     */
    public static final String TYPE_CERTIFICATE_POLICY = "com.apple.security.scep";

    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context)
    {

    }

    @Override
    public void applyPolicy(Context context)
    {
        Logger.d(this, "Applying certificate policy.");
        mContext = context;
        // Without an active Knox container no key is generated; the policy ends at once with
        // ERROR_KNOX_NOT_PRESENT.
        if (DataUtil.isKnoxContainerActive(context))
        {
            // The URL, certificate manager and server interface must be assigned before
            // createCertificateOnServer, which uses them.
            try
            {
                AppManager appManager = AppManager.getInstance(context);
                _certificateServerUrl = appManager.getAppConfig().getCertificateServerURL();
                _certificateManager = CertificateManager.getInstance(context);
                _certificateServerInterface = CertificateServerInterface.getInstance(context);
                createCertificateOnServer();
            }
            catch (Exception e)
            {
                // Only synchronous failures land here, such as key generation, request building or
                // a malformed Subject; failures after sending are reported by
                // SendCsrResponseListener.
                Logger.e(this, "Adding CertificatePolicy policy. Cause: " + e.getMessage(), e);
                finishedError(getIdentifier(),
                        CommandError.createGeneralError(CommandError.DOMAIN_KNOX, e.getMessage()));
            }
        }
        else
        {
            finishedError(getIdentifier(), CommandError.ERROR_KNOX_NOT_PRESENT);
            Logger.w(this, "Skipping certificate paylad, KNOX not present.");
        }
    }

    @Override
    public Policy.InstallationMode getInstallMode()
    {
        return Policy.InstallationMode.SINGLE_INDEPENDENT;
    }

    private String getStringValue(String ownAttrName)
    {
        String value = (String) payload.get(ownAttrName);
        return value == null ? null : value;
    }

    /**
     * A missing key gives 0, so a payload without Keysize passes a key size of 0 to
     * generateKeyPair.
     */
    private int getIntValue(String ownAttributeName)
    {
        Integer value = (Integer) payload.get(ownAttributeName);
        return value == null ? 0 : value.intValue();
    }

    public static class Tools
    {
        /**
         * Check if profile is CertificatePolicy -- based on type parameter
         * @param policyMap   plist properties for policy object
         * @return true if it is CertificatePolicy, false otherwise
         */
        public static boolean isCertificatePolicyMap(Map<String, Object> policyMap)
        {
            String type = getPayloadType(policyMap);
            if (type != null)
            {
                return type.equalsIgnoreCase(TYPE_CERTIFICATE_POLICY);
            }
            else
            {
                return false;
            }
        }

        /**
         * Check if profile is CertificatePolicy -- based on type parameter
         * @param policy  policy to check if it is CertificatePolicy
         * @return true if it is CertificatePolicy, false otherwise
         */
        public static boolean isCertificatePolicy(Policy policy)
        {
            String type = policy.getType();
            if (type != null)
            {
                return type.equalsIgnoreCase(TYPE_CERTIFICATE_POLICY);
            }
            else
            {
                return false;
            }
        }
    }

    public String getURL()
    {
        return getStringValue("URL");
    }

    public String getKeyType()
    {
        return getStringValue("Key Type");
    }

    public int getKeyUsage()
    {
        return getIntValue("Key Usage");
    }

    public int getKeySize()
    {
        return getIntValue("Keysize");
    }

    public String getName()
    {
        return getStringValue("Name");
    }

    public String getSubject()
    {

        // Expects Subject as a list whose first entry is a list whose first entry is a name/value
        // pair, and returns that pair's value: [[["CN","device1"]]] gives "device1". Only this
        // first component is used, and a missing or differently shaped Subject raises an
        // exception.
        return (String) ((ArrayList) ((ArrayList) ((ArrayList) payload.get("Subject")).get(0)).get(0)).get(1);
    }

    public String getSubjectAltName()
    {

        // SubjectAltName is optional; without it the request is built with a null principal name.
        Map<String, Object> subjectAltName = (Map<String, Object>) payload.get("SubjectAltName");

        return subjectAltName != null ? (String) subjectAltName.get("ntPrincipalName") : null;
    }

    public String getSubjectRFCName()
    {
        Map<String, Object> subjectAltName = (Map<String, Object>) payload.get("SubjectAltName");

        return subjectAltName != null ? (String) subjectAltName.get("rfc822Name") : null;
    }

    public String getChallenge()
    {
        return getStringValue("Challenge");
    }


    @Override
    public void addCertificateReadyListener(CertificatePolicy.OnCertificateReadyListener listener)
    {
        if (onCertificateReadyListeners == null)
        {
            onCertificateReadyListeners = new ArrayList<>();
        }
        onCertificateReadyListeners.add(listener);

    }

    /**
     * Runs after applyPolicy has returned, so it depends on keyPair, mContext and
     * _certificateManager having been set there.
     */
    private class SendCsrResponseListener extends HttpClient.StringResponseListener
    {

        @Override
        public void onResponse(final String response, final int httpStatusCode, final Exception error)
        {
            // Success requires both status 200 and a non-empty body; a 200 with an empty body
            // takes the error branch.
            if (isResponseSuccess(response, httpStatusCode))
            {
                onSendCertSigningRequestSuccess(response, httpStatusCode, error);
            }
            else
            {
                Logger.e(this, "Error getting response on Send Cert Signing Request");
                // Listeners receive nulls before finishedError, so a waiting listener also learns
                // of the failure.
                notifiyListeners(null, null, null);
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, "Error getting response on Send Cert Signing Request"));
            }
        }

        private void onSendCertSigningRequestSuccess(String response, final int httpStatusCode,
                                                     Exception error)
        {
            // Parse response as a JSON object
            GetCertificateResponse certificateResponse = GetCertificateResponse.Converters
                    .fromJson(response);

            // An unparsable or incomplete JSON body comes back as GetCertificateResponse.EMPTY and
            // is handled as "no certificate".
            if (certificateResponse.equals(GetCertificateResponse.EMPTY))
            {
                notifiyListeners(null, null, null);
                Logger.e(this, "Certificate not recieved from server");
                finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, "Certificate not recieved from server"));
            }
            else
            {
                byte[] certBytes = _certificateManager.getCertificateFromBase64String(certificateResponse.getCert());
                String subject = getSubject();
                String subjectAltName = getSubjectAltName();
                try
                {
                    AppManager appManager = AppManager.getInstance(mContext);
                    // The same app keystore password protects the keystore entry and the stored
                    // bytes, so listeners can open the PKCS12 data with that password.
                    String password = appManager.getAppConfig().getKeystorePassword();
                    KeyStore keyStore = CertificateManager.getInstance(mContext)
                            .createPkcs12CertificateKeystore(keyPair, certBytes, password, subject, new ArrayList<String>());
                    ByteArrayOutputStream keyStoreByteArray = new ByteArrayOutputStream();
                    keyStore.store(keyStoreByteArray, password.toCharArray());
                    byte[] keystoreBytes = keyStoreByteArray.toByteArray();
                    // Listeners get the subject, the alternative name and the keystore bytes
                    // before the policy reports success.
                    notifiyListeners(subject, subjectAltName, keystoreBytes);
                    finishedSuccess(getIdentifier());
                }
                catch (Exception e)
                {
                    String errorMessage = "Exception while getting certificate from server. Cause: " + e.getMessage();
                    Logger.e(this, errorMessage, e);
                    notifiyListeners(null, null, null);
                    finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, errorMessage));
                }
            }

        }

    }

    private void createCertificateOnServer() throws GeneralSecurityException
    {

        String subject = getSubject();
        String subjectAltName = getSubjectAltName();
        String subjectRFCName = getSubjectRFCName();
        String challenge = getChallenge();
        String keyType = getKeyType();
        int keySize = getKeySize();

        // Key algorithm and size come straight from the payload, for example "RSA" and 2048.
        keyPair = _certificateManager.generateKeyPair(keyType, keySize);
        final String certificateSigningRequest = _certificateManager.createWiFiCertificateSigningRequest(keyPair, subject,
                subjectAltName, subjectRFCName, challenge);
        sendCSRToServer(certificateSigningRequest);

    }

    private void sendCSRToServer(final String certificateSigningRequest)
    {
        // The device id goes with the request so the server can associate the certificate with
        // this device.
        String deviceUUID = DeviceInfoUtil.getDeviceId(mContext);

        _certificateServerInterface.
                sendCertSigningRequest(certificateSigningRequest, deviceUUID, _certificateServerUrl,
                        new SendCsrResponseListener());

    }

    private void notifiyListeners(String username, String subjectAltName, byte[] p12Bytes)
    {
        // With no listener registered, the outcome is reported only through finishedSuccess or
        // finishedError.
        if (onCertificateReadyListeners != null)
        {
            for (CertificatePolicy.OnCertificateReadyListener listener : onCertificateReadyListeners)
            {
                listener.onCertificateReady(username, subjectAltName, p12Bytes);
            }
        }

    }

    private boolean isResponseSuccess(String response, int httpStatusCode)
    {
        return httpStatusCode == 200 && response != null && !response.isEmpty();
    }
}
