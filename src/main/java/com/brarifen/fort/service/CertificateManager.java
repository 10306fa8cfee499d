/*
 * Generates key pairs and PEM-framed PKCS#10 signing requests, builds a PKCS#12 keystore from an
 * issued certificate and its private key, and installs that keystore. Installation goes through
 * DevicePolicyManager when the app is device or profile owner, through Knox
 * CertificateProvisioning when that class is present, and otherwise through a notification that
 * opens the system KeyChain installer. A single instance holds the application context, the cached
 * device-ID keystore and a static device key pair. getInstance(Context) must run before the
 * no-argument getInstance returns anything. The device-ID keystore is written to app files, and
 * also to device-protected storage from API 24, then read back by loadDeviceIdCertificate and
 * removed by deleteDeviceIdCertificateKeystore; a second keystore file collects trusted user
 * certificates by alias.
 */
package com.brarifen.fort.service;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.security.KeyChain;

import com.brarifen.fort.R;
import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Alert;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;

import eu.alritra.framework.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DERObjectIdentifier;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CertificateManager {

    /**
     * Request codes for installServerCertificateInTrustStore, so the caller's onActivityResult can
     * tell a root install from a client install.
     */
    public static final int REQUEST_INSTALL_ROOT_CERTIFICATE = 1;
    public static final int REQUEST_INSTALL_CLIENT_CERTIFICATE = 2;
    /**
     * The certificate markers are stripped from input by getCertificateFromBase64String, and the
     * request markers frame the output of getCSRBase64String.
     */
    private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";
    private static final String BEGIN_CERTIFICATE_REQUEST = "-----BEGIN CERTIFICATE REQUEST-----";
    private static final String END_CERTIFICATE_REQUEST = "-----END CERTIFICATE REQUEST-----";
    /**
     * Both names are resolved inside the app's private files dir. The device-ID name is also used
     * under device-protected storage.
     */
    public static final String BRARIFEN_CERT_KEYSTORE_FILENAME = "brariFenCertKeystore.p12";
    private static final String DEVICE_ID_CERT_KEYSTORE_FILENAME = "brariFenDevIdCertKeystore.p12";
    private static final String KEYSTORE_TYPE_PKCS_12 = "PKCS12";
    /**
     * Used as the otherName type id when the email and WiFi requests encode a user principal name
     * as a subject alternative name.
     */
    private static final String OID_UPN = "1.3.6.1.4.1.311.20.2.3";
    /**
     * Stays null until getInstance(Context) first runs.
     */
    private static CertificateManager _instance = null;
    /**
     * Static, so the pair given to setDeviceKeyPair is held for the whole process and is null
     * until that call.
     */
    private static KeyPair _keyPair = null;
    /**
     * Set only by a successful loadDeviceIdCertificate and cleared by
     * deleteDeviceIdCertificateKeystore.
     */
    private KeyStore _deviceIdCertificateKeyStore = null;
    private KeyStore _brarifenCertificateKeyStore = null;
    private Context _context;

    static {
        // Runs once when the class loads. It puts the Bouncy Castle provider from the spongycastle
        // package first in the provider order, so lookups that name no provider, such as
        // KeyStore.getInstance("PKCS12") in the copy to protected storage, resolve to it before
        // the platform providers.
        Security.insertProviderAt(new BouncyCastleProvider(),1);
    }

    private CertificateManager(Context context) {
        _context = context;
    }

    public static CertificateManager getInstance(Context context) {
        if (_instance == null) {
            // The application context is kept, so the singleton never holds an Activity. Once the
            // instance exists, later context arguments are ignored.
            _instance = new CertificateManager(context.getApplicationContext());
        }
        return _instance;
    }

    /**
     * Returns null if the Context overload has not run yet.
     */
    public static CertificateManager getInstance() {
        return _instance;
    }

    /**
     * Returns the value of the first CN entry of the subject. It returns null only when the
     * certificate cannot be re-encoded, and that error is printed. A subject with no CN makes the
     * [0] index throw ArrayIndexOutOfBoundsException, which getNameFromServerRootCertificate
     * catches.
     */
    public static String extractCN(X509Certificate cert) {
        X500Name x500name = null;
        try {
            x500name = new JcaX509CertificateHolder(cert).getSubject();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        if(x500name !=null) {
            RDN cn = x500name.getRDNs(BCStyle.CN)[0];

            return IETFUtils.valueToString(cn.getFirst().getValue());
        }else{
            return null;
        }
    }

    /**
     * Create PKCS12 certificate keystore.
     *
     * @param keyPair                KeyPair.
     * @param signedCertificateBytes Signed certificate bytes.
     * @param keystorePassword       Keystore password.
     * @param alias                  Alias for the keystore.
     * @param chain                  Rest of the chain the signer certificate.
     *
     * @return KeyStore of with signed certificate and private key.
     *
     */
    public KeyStore createPkcs12CertificateKeystore(KeyPair keyPair, byte[] signedCertificateBytes, String keystorePassword, String alias,List<String> chain) {
        // The certificate bytes are parsed with the Bouncy Castle factory directly, not through
        // CertificateFactory.getInstance.
        X509Certificate keystoreCert;
        org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory cf
                = new org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory();
        ByteArrayInputStream certificateStream = new ByteArrayInputStream(signedCertificateBytes);
        KeyStore keystore;
        try {
            keystoreCert = (X509Certificate) cf.engineGenerateCertificate(certificateStream);
            // Naming the provider ties the PKCS#12 store to Bouncy Castle whatever the global
            // provider order is.
            keystore = KeyStore.getInstance(KEYSTORE_TYPE_PKCS_12, BouncyCastleProvider.PROVIDER_NAME);

            //1.load inital store with null data parameter
            keystore.load(null, null);

            //2.add cert and key to the keystore
            if(chain.size()!=0){
                X509Certificate[] chainKey = new X509Certificate[chain.size() + 1];
                chainKey[0]=keystoreCert;
                // This always resolves to the existing singleton, which is this same instance.
                CertificateManager certMan = CertificateManager.getInstance(_context);
                for (int a = 0; a < chain.size(); a++) {
                    X509Certificate subCA = (X509Certificate) cf.engineGenerateCertificate(new ByteArrayInputStream(certMan.getCertificateFromBase64String(chain.get(a))));
                    chainKey[a + 1] = subCA;
                }
                // The private key is stored under alias, protected by keystorePassword and paired
                // with the full chain array.
                keystore.setKeyEntry(alias, keyPair.getPrivate(), keystorePassword.toCharArray(), chainKey);
            }else {
                X509Certificate[] chainKey = new X509Certificate[1];
                chainKey[0]=keystoreCert;
                keystore.setKeyEntry(alias, keyPair.getPrivate(), keystorePassword.toCharArray(), chainKey);
            }
        } catch (Exception e) {
            // Every failure, checked or unchecked, becomes one RuntimeException with the original
            // attached as its cause. This includes an unparsable leaf, a bad chain entry or an
            // unknown provider.
            throw new RuntimeException("Could not create PKCS12 keystore, cause:" + e.getMessage(), e);
        }
        return keystore;
    }

    /**
     * Save KeyPair to keystore.
     *
     * @param alias                  Alias for the keystore.
     * @param keyPair                KeyPair.
     * @param signedCertificateBytes Signed certificate bytes.
     * @param isKnoxInstall          If is installed by knox containter.
     * @param chain                  Rest of the chain the signer certificate.
     * @return Bytes of the password protected PKCS12 keystore.
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws java.security.cert.CertificateException
     * @throws java.io.IOException
     */
    public byte[] saveCertificateWithKeyToKeystore(String alias,
                                                   KeyPair keyPair,
                                                   byte[] signedCertificateBytes,
                                                   boolean isKnoxInstall, List<String> chain) throws KeyStoreException, NoSuchAlgorithmException,
            java.security.cert.CertificateException, IOException {
        // The AppConfig password protects the returned PKCS#12 bytes and is also passed to the
        // Knox installer. Both copies of the keystore are built from this one password.
        String keystorePassword = AppManager.getInstance(_context).getAppConfig().getKeystorePassword();
        KeyStore keystore = createPkcs12CertificateKeystore(keyPair, signedCertificateBytes, keystorePassword, alias,chain);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Serialized once with the password. These bytes are the return value on every path that
        // does not throw.
        keystore.store(outputStream, keystorePassword.toCharArray());
        byte[] keystoreBytes = outputStream.toByteArray();
        // The install route is tried in a fixed order: device or profile owner first, then Knox if
        // the EnterpriseDeviceManager class can be loaded, and otherwise the user notification.
        if(DataUtil.isDeviceOwner(_context)||DataUtil.isProfileOwner(_context)){
            DevicePolicyManager manager = (DevicePolicyManager) _context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(_context, BrariFenDeviceAdminReceiver.class);
            // From API 28 the whole chain stored in the keystore is installed, with flags that let
            // apps request access and let the user select the key. Below that, only the leaf
            // certificate is passed.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P){
                manager.installKeyPair(admin,keyPair.getPrivate(),keystore.getCertificateChain(alias),alias,
                        DevicePolicyManager.INSTALLKEY_REQUEST_CREDENTIALS_ACCESS | DevicePolicyManager.INSTALLKEY_SET_USER_SELECTABLE);
            }else{
                manager.installKeyPair(admin,keyPair.getPrivate(),keystore.getCertificate(alias),alias);
            }
        }else if (DataUtil.isEDMClassPresent(getClass().getClassLoader())) {

            CertificateProvisioning certificateProvisioning = EnterpriseDeviceManager.getInstance(_context).getCertificateProvisioning();

            Logger.d(this, "Keystore status:" + certificateProvisioning.getCredentialStorageStatus());


            // Status value 2 leads to an unlock call and then a throw, so the certificate is not
            // installed on that call. Status 1 proceeds to install. Any other value throws "Unable
            // to access keystore".
            if (2 == certificateProvisioning.getCredentialStorageStatus()) {
                certificateProvisioning.unlockCredentialStorage("");
                throw new RuntimeException("Unable to save certificate, keystore locked.");
            } else if (1 == certificateProvisioning.getCredentialStorageStatus()) {
                Logger.d(this, "Installing certificate: " + alias);
                boolean result = false;
                // Profile owners pass flags 1 | 4 and other callers pass 1 | 2 | 4. The values go
                // through unchanged to installCertificateToKeystore.
                if(DataUtil.isProfileOwner(_context)) {
                    result = certificateProvisioning.installCertificateToKeystore("PKCS12", keystoreBytes, alias, keystorePassword, 1 | 4);
                }else{
                    result = certificateProvisioning.installCertificateToKeystore("PKCS12", keystoreBytes, alias, keystorePassword,
                            1 | 2 | 4);
                }
                // A false return is turned into a RuntimeException, so a normal return from the
                // Knox branch means the API reported success.
                if (!result) {
                    throw new RuntimeException("Certificate installation failed. Cause: API call returned false.");
                } else {
                    Logger.d(this, "Certificate installed successfully!");
                    return keystoreBytes;
                }
            } else {
                throw new RuntimeException("Unable to access keystore.");
            }
        } else {
            // The system installer gets a copy of the keystore without a password
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            keystore.store(baos, new char[0]);
            byte[] installBytes = baos.toByteArray();
            // createInstallIntent opens the system credential installer. "PKCS12" and "name" are
            // the string values of KeyChain.EXTRA_PKCS12 and KeyChain.EXTRA_NAME, the extras that
            // installer reads.
            Intent installIntent = KeyChain.createInstallIntent();
            installIntent.putExtra("PKCS12", installBytes);
            installIntent.putExtra("name", alias);
            // The flags let the intent start a task of its own, because it is not launched from an
            // activity.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // Nothing is installed yet on this path. The user finishes the install from the
            // notification, and the method still returns the password-protected bytes.
            Alert.buildNotification(_context,
                    installIntent,
                    "Certificate Install Intent",
                    Settings.System.DEFAULT_NOTIFICATION_URI,
                    "Certificate Install",
                    R.drawable.icon);
        }
        return keystoreBytes;
    }

    /**
     * Use Samsung SAFE API to install certificate from bytes.
     *
     * @param alias          Certificate alias to be installed.
     * @param certificate    Certificate bytes to be installed.
     * @param isKnoxInstall  Check if is knox install.
     * @return true if certificate installation was successful.
     * @throws java.security.KeyStoreException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.cert.CertificateException
     * @throws java.io.IOException
     */
    public boolean saveSafeCertificateToKeystore(String alias, byte[] certificate, boolean isKnoxInstall) throws KeyStoreException,
            NoSuchAlgorithmException, java.security.cert.CertificateException, IOException {
        // isKnoxInstall picks the target store. False uses device-level provisioning, with the
        // same status and flag handling as saveCertificateWithKeyToKeystore. True uses the Knox
        // container whose id AppConfig holds.
        if (!isKnoxInstall) {
            CertificateProvisioning certificateProvisioning = EnterpriseDeviceManager.getInstance(_context).getCertificateProvisioning();
            Logger.d(this, "Keystore status:" + certificateProvisioning.getCredentialStorageStatus());
            if (2 == certificateProvisioning.getCredentialStorageStatus()) {
                certificateProvisioning.unlockCredentialStorage("");
                throw new RuntimeException("Unable to save certificate, keystore locked.");
            } else if (1 == certificateProvisioning.getCredentialStorageStatus()) {
                Logger.d(this, "Installing certificate: " + alias);
                boolean result = false;
                if(DataUtil.isProfileOwner(_context)) {
                    // The type is "CERT" and the password is null, because a bare certificate is
                    // passed, not a PKCS#12 file.
                    result = certificateProvisioning.installCertificateToKeystore("CERT", certificate, alias, null, 1 | 4);
                }else{
                    result = certificateProvisioning.installCertificateToKeystore("CERT",     certificate, alias, null, 1 | 2 | 4);
                }
                if (!result) {

                    throw new RuntimeException("Certificate installation failed. Cause: API call returned false.");
                } else {

                    return true;
                }
            } else {
                throw new RuntimeException("Unable to access keystore.");
            }
        } else {
            // The container is looked up by the id stored in AppConfig, so that id must already be
            // set.
            CertificateProvisioning certificateProvisioning = EnterpriseKnoxManager.getInstance(_context).
                    getKnoxContainerManager(AppManager.getInstance(_context).getAppConfig().getKnoxContainerId()).getCertificateProvisioning();

            boolean result = false;
            // In the container branch every exception is caught and printed, including the
            // RuntimeException thrown just below for a false result. So a failure there comes back
            // as false, not as a throw.
            try {
                result = certificateProvisioning.installCertificateToKeystore("CERT", certificate, alias, null, 1);
                if (!result) {
                    throw new RuntimeException("Certificate installation failed. Cause: API call returned false.");
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    /**
     * Deletes a certificate by alias from device-level Knox storage, and passes target through
     * unchanged. Success is only logged. Locked or unavailable storage, or a false API result,
     * throws a RuntimeException whose message names the alias and the cause.
     */
    public void removeCertificateFromKeystore(String alias, int target) {
        CertificateProvisioning certificateProvisioning = EnterpriseDeviceManager.getInstance(_context).getCertificateProvisioning();

        boolean hasDeleted = false;
        String cause = "";
        if (1 == certificateProvisioning.getCredentialStorageStatus()) {
            Logger.d(this, "Trying to remove certificate: " + alias);

            // Holds the first entry whose alias matches exactly, or null when none does.
            CertificateInfo certInfo = getCertInfo(_context, alias);

            hasDeleted = certificateProvisioning.deleteCertificateFromKeystore(certInfo, target);
            if (!hasDeleted) {
                cause = "SAFE API call returned false";
            }
        } else {
            cause = "Keystore locked or unavailable.";
        }

        if (!hasDeleted) {
            throw new RuntimeException("Removing certificate failed for certificate: " + alias + ", Cause: " + cause);
        } else {
            Logger.i(this, "Certificate removed: " + alias);
        }
    }

    /**
     * Lists certificates with argument 7 and returns the first entry whose alias equals the given
     * one. It returns null on a null or empty list, when no alias matches, or on a
     * SecurityException, which is printed.
     */
    private CertificateInfo getCertInfo(Context context, String alias) {
        CertificateProvisioning certificateProvisioning = EnterpriseDeviceManager.getInstance(context).getCertificateProvisioning();
        List<CertificateInfo> result = null;
        try {
            result = certificateProvisioning.getCertificatesFromKeystore(7);
            if (result != null && !result.isEmpty()) {
                for (CertificateInfo item : result) {
                    if (item.getAlias().equals(alias)) {
                        return item;
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the bytes as an X.509 certificate and asks the configured Knox container to delete
     * the matching entry with target 1. It returns true only when the container reports the
     * deletion. Parse errors and SecurityException give false, and other runtime exceptions
     * propagate.
     */
    public boolean deleteKnoxCertificateFromKeystore(byte[] certificate) {
        org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory cf = new org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory();
        ByteArrayInputStream certificateStream = new ByteArrayInputStream(certificate);
        X509Certificate keystoreCert = null;
        try {
            keystoreCert = (X509Certificate) cf.engineGenerateCertificate(certificateStream);
            CertificateProvisioning certificateProvisioning = EnterpriseKnoxManager.getInstance(_context).
                    getKnoxContainerManager(AppManager.getInstance(_context).getAppConfig().getKnoxContainerId()).getCertificateProvisioning();
            boolean deleteResult = certificateProvisioning.deleteCertificateFromKeystore(new CertificateInfo(keystoreCert), 1);
            if (deleteResult) {
                return true;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (java.security.cert.CertificateException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Install server certificate in device trust store.
     *
     * @param rootCertificateBytes Server root certificate bytes.
     * @param activity             Activity from which the call was sent.
     * @param requestCode          Request Id.
     */
    public void installServerCertificateInTrustStore(byte[] rootCertificateBytes, Activity activity, int requestCode) throws Exception {
        // The display name is the subject CN, or the fixed label when parsing fails or there is no
        // CN.
        String name = getNameFromServerRootCertificate(rootCertificateBytes);

        Intent installIntent = KeyChain.createInstallIntent();
        // "CERT" is the value of KeyChain.EXTRA_CERTIFICATE, so the installer is offered a bare
        // certificate for the trust store, not a key pair.
        installIntent.putExtra("CERT", rootCertificateBytes);
        installIntent.putExtra("name", name);

        // With an activity, the result comes back to that activity's onActivityResult under
        // requestCode, for example REQUEST_INSTALL_ROOT_CERTIFICATE. Without one, the stored
        // application context starts it, and starting an activity from a non-activity context
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (activity != null) {
            activity.startActivityForResult(installIntent, requestCode);
        } else {
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            _context.startActivity(installIntent);
        }
    }

    /**
     * Convert String Base64 into certificate byte array.
     *
     * @param certificateString Certificate string.
     * @return Certificate byte array.
     */
    public byte[] getCertificateFromBase64String(String certificateString) {
        String base64EncodedCertificate = certificateString;
        // Only the two marker strings are removed. Any line breaks or spaces left over are passed
        // to Base64.decode as they are. A null argument throws NullPointerException here.
        if (certificateString.contains(BEGIN_CERTIFICATE) || certificateString.contains(END_CERTIFICATE)) {
            base64EncodedCertificate = certificateString
                    .replace(BEGIN_CERTIFICATE, "")
                    .replace(END_CERTIFICATE, "");
        }

        byte[] decodedCertificate = null;
        try {
            decodedCertificate = Base64.decode(base64EncodedCertificate);
        } catch (IOException e) {
            Logger.d(this, "Failed to decode Certificate Base64 string!");
            // On a decode failure the method returns an empty array, not null.
            // createPkcs12CertificateKeystore then gets a certificate parse error instead of a
            // NullPointerException.
            decodedCertificate = new byte[]{};
        }
        return decodedCertificate;
    }

    /**
     * Generate KeyPair.
     *
     * @param algorithm The algorithm name.
     * @param keySize   KeySize.
     * @return Generated keyPair.
     */
    public KeyPair generateKeyPair(String algorithm, int keySize) throws GeneralSecurityException {
        // A null or empty name, or a keySize below 1, is rejected before any provider lookup. For
        // example, ("RSA", 0) throws GeneralSecurityException with both values in the message.
        // Sizes the generator does not support are left to initialize, which throws
        // InvalidParameterException.
        if (algorithm == null || algorithm.isEmpty() || keySize < 1) {
            String error = "Error generating keyPair due to invalid algorithm name or keySize. Algorithm name=\"" +
                    algorithm + "\", KeySize=" + keySize;
            Logger.d(this, error);
            throw new GeneralSecurityException(error);
        }
        // Uses the Bouncy Castle provider explicitly. An unknown algorithm throws
        // NoSuchAlgorithmException, which is a GeneralSecurityException.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
        kpg.initialize(keySize);
        KeyPair keyPair = kpg.generateKeyPair();
        return keyPair;
    }

    /**
     * Create certificate signing request.
     *
     * @param keyPair              Key pair for the request.
     * @param defaultCommonName    Default common name.
     * @param deviceCommonName     Specific common name
     * @param keystorePassword     Keystore password.
     * @return PEM framed certificate signing request.
     */
    public String createCertificateSigningRequest(KeyPair keyPair, String defaultCommonName, String deviceCommonName,
    		String keystorePassword) throws OperatorCreationException, IOException {
        // create a subject name
        String actualCommonName = deviceCommonName!=null && !deviceCommonName.isEmpty() ? deviceCommonName : defaultCommonName ;
        // A non-empty deviceCommonName wins. For example, defaultCommonName "corp" with
        // deviceCommonName "dev-7" gives "CN=dev-7", and with deviceCommonName null or "" gives
        // "CN=corp". The name is parsed as an RFC 2253 string, so a comma or equals sign in the
        // value changes or breaks the parsed name. The request is signed with SHA1withRSA, so the
        // key pair must be RSA.
        X500Principal subjectName = new X500Principal("CN=" + actualCommonName);

        // create a certificate request generator
        ContentSigner signGen = new JcaContentSignerBuilder("SHA1withRSA")
                .build(keyPair.getPrivate());

        //Build the Certificate Signing Request (CSR)
        PKCS10CertificationRequestBuilder csrBuilder =
            new JcaPKCS10CertificationRequestBuilder(subjectName , keyPair.getPublic());

        // The keystore password goes into the request as the PKCS#9 challengePassword attribute,
        // encoded as a PrintableString.
        DERPrintableString derPassword = new DERPrintableString(keystorePassword);
        csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, derPassword);

        // build signs the request body with signGen. getCSRBase64String then Base64-encodes the
        // DER form and wraps it in the request markers.
        PKCS10CertificationRequest csr = csrBuilder.build(signGen);
        String signingRequest = getCSRBase64String(csr.getEncoded());

        return signingRequest;
    }

    /**
     * Create email certificate signing request.
     *
     * @param keyPair              Key pair for the request.
     * @param commonName    Specific common name
     * @param userPrincipalName   UserPrincipalName.
     * @param keystorePassword     Keystore password.
     * @return PEM framed certificate signing request.
     */
    public String createEmailCertificateSigningRequest(KeyPair keyPair, String commonName, String userPrincipalName,
                                                       String clientIdentifier, String keystorePassword) {
        // create a subject name
        X500Principal subjectName = new X500Principal("CN=" + commonName);
        // create a certificate request generator
        JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder("SHA1withRSA");
        // If the signer cannot be built, the method returns "" instead of throwing. Callers must
        // treat an empty string as failure. The email and WiFi builders follow the same
        // convention.
        ContentSigner signGen;
        try {
            signGen = contentSignerBuilder.build(keyPair.getPrivate());
        } catch (OperatorCreationException e) {
            e.printStackTrace();
            return "";
        }
        ASN1EncodableVector upn = new ASN1EncodableVector();
        // The user principal name is encoded as SEQUENCE { OID_UPN, [0] EXPLICIT UTF8String }.
        // That sequence is then tagged implicitly as [0], the otherName choice of GeneralName,
        // inside the SubjectAltName sequence.
        DERObjectIdentifier upnObjId = new DERObjectIdentifier(OID_UPN);

        upn.add(upnObjId);
        upn.add(new DERTaggedObject(
                true, // explicit
                0, // tag number
                new DERUTF8String(userPrincipalName))
        );

        ASN1EncodableVector gNames  = new ASN1EncodableVector();
        gNames.add(new DERTaggedObject(false, 0, new DERSequence(upn)));
        ExtensionsGenerator exGen = new ExtensionsGenerator();
        try {
            // Both extensions are marked critical. If adding one throws IOException, the error is
            // logged and the request is still built with whatever extensions were added.
            exGen.addExtension(Extension.subjectAlternativeName, true, new DERSequence(gNames));
            exGen.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        } catch (IOException e) {
            Logger.e(this, e.getMessage(), e);
        }
        //Build the Certificate Signing Request (CSR)
        PKCS10CertificationRequestBuilder csrBuilder = new JcaPKCS10CertificationRequestBuilder(
                subjectName, keyPair.getPublic());
        DERPrintableString derPassword = new DERPrintableString(keystorePassword);
        csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, derPassword);
        // The extensions reach the CA through the PKCS#9 extensionRequest attribute, next to the
        // challenge password.
        csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, exGen.generate());
        PKCS10CertificationRequest csr = csrBuilder.build(signGen);
        String signingRequest;
        try {
            signingRequest = getCSRBase64String(csr.getEncoded());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return signingRequest;
    }

    /**
     * Create WiFi certificate signing request.
     *
     * @param keyPair              Key pair for the request.
     * @param commonName    Specific common name
     * @param userPrincipalName   UserPrincipalName.
     * @param rfcName   RFC 822 name.
     * @param keystorePassword     Keystore password.
     * @return PEM framed certificate signing request.
     */
    public String createWiFiCertificateSigningRequest(KeyPair keyPair, String commonName, String userPrincipalName,
                                                      String rfcName, String keystorePassword) {
        // Every failure in the body is logged and ends in a "" return, never a throw.
        try {
            Logger.d(this, "commonName=" + commonName + ";alternativeName=" + userPrincipalName
                    + ";rfcName=" + rfcName);
            // The public key is rebuilt from its encoded form as SubjectPublicKeyInfo, because
            // this path uses the non-JCA PKCS10CertificationRequestBuilder.
            SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

            X500Name subjectName = new X500Name("CN=" + commonName);
            PKCS10CertificationRequestBuilder certificationRequestBuilder = new PKCS10CertificationRequestBuilder(subjectName, publicKeyInfo);
            Vector<KeyPurposeId> oids = new Vector<KeyPurposeId>();
            // The extended key usage lists only client authentication, and the extension is added
            // as non-critical.
            oids.add(KeyPurposeId.id_kp_clientAuth);

            DERTaggedObject taggedUpn = null;
            if (userPrincipalName != null) {
                // When a UPN is given, it is also added as a raw request attribute under the
                // subjectAlternativeName OID. This is separate from the extension built below.
                certificationRequestBuilder.addAttribute(X509Extension.subjectAlternativeName, new DERUTF8String(userPrincipalName));

                ASN1EncodableVector upn = new ASN1EncodableVector();
                DERObjectIdentifier upnObjId = new DERObjectIdentifier(OID_UPN);
                upn.add(upnObjId);
                upn.add(new DERTaggedObject(
                        true, // explicit
                        0, // tag number
                        new DERUTF8String(userPrincipalName))
                );
                taggedUpn = new DERTaggedObject(false, 0, new DERSequence(upn));
            }
            ExtensionsGenerator exGen = new ExtensionsGenerator();
            exGen.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(oids));
            // The subject alternative names depend on which values are present. With both, the
            // otherName comes first and then the rfc822Name. With one, only that name is added.
            // With neither, no SAN extension is added at all. For example, a null UPN with rfcName
            // "a@b" gives a single rfc822Name entry.
            if (taggedUpn != null && rfcName != null) {
                GeneralName[] gNames = {
                        new GeneralName(GeneralName.otherName, taggedUpn),
                        new GeneralName(GeneralName.rfc822Name, rfcName)
                };


                exGen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(gNames));
            } else if (rfcName == null && taggedUpn != null) {
                GeneralName[] gNames = {
                        new GeneralName(GeneralName.otherName, taggedUpn),
                };
                exGen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(gNames));
            } else if (rfcName != null && taggedUpn == null) {
                GeneralName[] gNames = {
                        new GeneralName(GeneralName.rfc822Name, rfcName)
                };
                exGen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(gNames));
            }


            // Four key-usage bits are requested, as non-critical, unlike the critical
            // digitalSignature-only usage in the email request.
            exGen.addExtension(Extension.keyUsage, false, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement));
            certificationRequestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, exGen.generate());

            JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder("SHA1withRSA");
            // The signer is bound to the provider named "SC", which must be registered for build
            // to succeed.
            signerBuilder.setProvider("SC");
            ContentSigner signer = signerBuilder.build(keyPair.getPrivate());

            DERPrintableString derPassword = new DERPrintableString(keystorePassword);
            certificationRequestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, derPassword);

            PKCS10CertificationRequest certificationRequest = certificationRequestBuilder.build(signer);

            // The signature self-check is only logged. Its result does not change what is
            // returned.
            Logger.d(this, "isSignatureValid? " + certificationRequest.isSignatureValid(new JcaContentVerifierProviderBuilder().build(keyPair.getPublic())));
            Logger.d(this, "certificationRequest.getSubject()" + certificationRequest.getSubject());
            return getCSRBase64String(certificationRequest.getEncoded());

        } catch (Exception e) {
            String errorMessage = e.getMessage();
            Logger.e(this, errorMessage, e);
        }
        return "";
    }


    /**
     * The certificate checked is the one under the alias AppConfig.getCSRCommonName(), while
     * commonName is used only for the subject comparison. The result is false when that alias is
     * absent, when checkValidity throws for a certificate that is expired or not yet valid, when
     * the subject differs, or on any other exception.
     */
    public boolean isValidCertificate(KeyStore keyStore, String commonName) {
        AppConfig appConfig = AppManager.getInstance(_context).getAppConfig();
        try {
            if (keyStore.containsAlias(appConfig.getCSRCommonName())) {
                X509Certificate deviceIdCert = (X509Certificate) keyStore.getCertificate(appConfig.getCSRCommonName());
                Date currentDate = new Date();
                deviceIdCert.checkValidity(currentDate);
                // The subject is compared as a whole RFC 2253 string. For example, commonName
                // "dev42" matches subject "CN=DEV42", but not "CN=dev42,O=Org".
                boolean isValidSubjectName = this.isValidSubjectName(commonName, deviceIdCert.getSubjectX500Principal().getName());
                if (!isValidSubjectName) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.e(this, "Invalid certificate! Casue: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * The prefix is added only when "CN=" appears nowhere in commonName, so "O=x,CN=y" is compared
     * as given. The comparison ignores case but not spacing or order.
     */
    private boolean isValidSubjectName(String commonName, String subjectX500Principal) {
        if (commonName.contains("CN=") == false)
            commonName = "CN=" + commonName;
        boolean isSame = subjectX500Principal.equalsIgnoreCase(commonName);
        return isSame;
    }

    /**
     * Store device certificate keystore on file system, in standard storage and,
     * where available, in device protected storage.
     *
     * @param context  Context.
     * @param keystore Keystore to be saved.
     * @param password Password for the keystore.
     *
     */
    public boolean storeDeviceIdCertificateKeystore(Context context, KeyStore keystore, String password) {
        // The same keystore is written twice. The normal files dir is always written. From API
        // level 24 the device-protected dir is also written, so the keystore can be read
        // before the first unlock. True is returned only if every write completes. Each old file
        // is deleted before its write, so a failed write leaves no keystore in that location.
        Logger.d(this, "Storing device certificate on file system.");
        // The file goes under the application context's files dir, whichever context was passed.
        File keyStoreFile = new File(context.getApplicationContext().getFilesDir(), DEVICE_ID_CERT_KEYSTORE_FILENAME);
        FileOutputStream fileOutputStream = null, basedFileOutputStream = null;
        boolean result = false;
        try {
            if (keyStoreFile.exists()) {
                boolean deleted = keyStoreFile.delete();
                Logger.d(this, "Deleting old keystore from standard storage: " + deleted);
            }

            fileOutputStream = new FileOutputStream(keyStoreFile);
            // Each copy is serialized with the same password, so the copy to protected storage and
            // loadDeviceIdCertificate must use that password to read it.
            keystore.store(fileOutputStream, password.toCharArray());
            fileOutputStream.flush();
            fileOutputStream.close();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Context ctx = context.createDeviceProtectedStorageContext();
                keyStoreFile = new File(ctx.getFilesDir(), DEVICE_ID_CERT_KEYSTORE_FILENAME);
                if (keyStoreFile.exists()) {
                    boolean deleted = keyStoreFile.delete();
                    Logger.d(this, "Deleting old keystore from protected storage: " + deleted);
                }

                basedFileOutputStream = new FileOutputStream(keyStoreFile);
                keystore.store(basedFileOutputStream, password.toCharArray());
                basedFileOutputStream.flush();
                basedFileOutputStream.close();
            }

            // Reached only after every write that applies on this API level. Any exception above
            // skips it, so false is returned.
            result = true;
        } catch (Exception e) {
            Logger.e(this, "Error storing keystore", e);
        } finally {
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
                if (basedFileOutputStream != null)
                    basedFileOutputStream.close();
            } catch (IOException ex) {
                Logger.w(this, "Error closing file streams", ex);
            }
        }
        return result;
    }


    /**
     * Copy device certificate keystore from standard storage to device protected storage.
     *
     * @param context  Context.
     * @param password Password for the keystore.
     *
     */
    public boolean storeDeviceIdCertificateKeystoreWithProtectedStorageContext(Context context, String password) {
        // The copy runs only when the protected file is absent and the standard file exists. An
        // existing protected copy is kept even if the standard one has since changed. True is
        // returned when there is nothing to copy. False is returned below API 24, and on any
        // error.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Logger.d(this, "Storing device certificate keystore to device protected storage.");
            File filesDir = context.getFilesDir();
            Context deviceProtectedStorageContext = context.createDeviceProtectedStorageContext();
            File deviceProtectedStorageDir = deviceProtectedStorageContext.getFilesDir();

            File standardStorageFile = new File(filesDir, DEVICE_ID_CERT_KEYSTORE_FILENAME);
            File protectedStorageFile = new File(deviceProtectedStorageDir, DEVICE_ID_CERT_KEYSTORE_FILENAME);

            FileInputStream input = null;
            FileOutputStream output = null;
            boolean result = false;

            try {
                if (protectedStorageFile.exists()) {
                    Logger.d(this, "Keystore with protected storage context already stored.");
                    return true;
                } else if (standardStorageFile.exists()) {
                    // No provider is named, so the lookup follows the provider order set in the
                    // static block. A wrong password fails at load, before the protected file is
                    // opened for writing.
                    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE_PKCS_12);
                    input = new FileInputStream(standardStorageFile);
                    keyStore.load(input, password.toCharArray());
                    output = new FileOutputStream(protectedStorageFile);
                    keyStore.store(output, password.toCharArray());
                    output.flush();

                    result = true;
                } else {
                    Logger.d(this, "No existing keystore to store with protected storage context.");
                    result = true;
                }
            } catch (Exception e) {
                Logger.e(this, "Error during keystore storing keystore with protected storage context", e);
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    Logger.w(this, "Error closing streams", e);
                }
            }

            return result;
        } else {
            return false;
        }
    }


    /**
     * Store user certificate in the user keystore on file system.
     *
     * @param context  Context.
     * @param keystore Certificate bytes to be saved.
     * @param alias    Alias for the certificate entry.
     * @return result of the store operation.
     */
    public boolean storeUserCertificateKeystore(Context context, byte[] keystore, String alias) {
        // The keystore parameter carries one certificate's bytes, not a keystore. The file
        // keystore is loaded or created, the certificate is added under alias, and the whole file
        // is written back.
        Logger.d(this, "Storing user certificate on file system.");
        File filesDir = context.getApplicationContext().getFilesDir();
        try {
            AppConfig appConfig = AppManager.getInstance(context).getAppConfig();

            ByteArrayInputStream certificateStream = new ByteArrayInputStream(keystore);

            org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory factory = new   org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory();

            X509Certificate x509Certificate;
            x509Certificate = (X509Certificate) factory.engineGenerateCertificate(certificateStream);

            File keyStorePath = new File(filesDir.getCanonicalPath() + "/" + BRARIFEN_CERT_KEYSTORE_FILENAME);

            // Uses KeyStore.getDefaultType() both here and in deleteUserCertificateFromKeyStore.
            // The file's .p12 name does not set its format.
            KeyStore pkcs12keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            if (!keyStorePath.exists()) {
                keyStorePath = new File(filesDir.getCanonicalPath() + "/" + BRARIFEN_CERT_KEYSTORE_FILENAME);
                pkcs12keystore.load(null);
                Logger.d(this, "Create new keystore...");
            } else {
                InputStream input = new FileInputStream(keyStorePath);
                try {
                    // An existing file is opened with the AppConfig password. A wrong password
                    // surfaces as IOException, and the method returns false.
                    pkcs12keystore.load(input, appConfig.getKeystorePassword().toCharArray());
                } finally {
                    input.close();
                }
            }
            // setCertificateEntry replaces any entry that already has this alias, so storing the
            // same alias again overwrites the earlier certificate.
            pkcs12keystore.setCertificateEntry(alias, x509Certificate);
            FileOutputStream output = new FileOutputStream(keyStorePath);
            try {
                pkcs12keystore.store(output, appConfig.getKeystorePassword().toCharArray());
                output.flush();
            } finally {
                output.close();
            }
            // Only the four checked exception types below are caught, each logged with false
            // returned. Runtime exceptions, such as a null password, propagate.
            return true;
        } catch (IOException e) {

            Logger.w(this, e.getMessage(), e);
        } catch (java.security.cert.CertificateException e) {

            Logger.w(this, e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {

            Logger.w(this, e.getMessage(), e);
        } catch (java.security.KeyStoreException e) {

            Logger.w(this, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Delete user certificate from keystore
     *
     * @param context  Context.
     * @param alias The alias name of certificate
     *
     */
    public void deleteUserCertificateFromKeyStore(Context context, String alias){
        // Reads the user certificate keystore from the same path storeUserCertificateKeystore
        // writes. A missing file, a wrong password or any other error is only logged, and nothing
        // is returned.
        AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
        try {
            KeyStore pkcs12keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            Context appContext= context.getApplicationContext();
            File keyStorePath = new File(appContext.getFilesDir().getCanonicalPath() + "/" + BRARIFEN_CERT_KEYSTORE_FILENAME);
            FileInputStream input = new FileInputStream(keyStorePath);
            try {
                pkcs12keystore.load(input, appConfig.getKeystorePassword().toCharArray());
            } finally {
                input.close();
            }
            Enumeration<?> e = pkcs12keystore.aliases();
            while(e.hasMoreElements())
            {
                String a=e.nextElement().toString();
                if(a.equals(alias))
                    pkcs12keystore.deleteEntry(a);
                FileOutputStream output = new FileOutputStream(keyStorePath);
                try {
                    pkcs12keystore.store(output, appConfig.getKeystorePassword().toCharArray());
                } finally {
                    output.close();
                }
            }
        } catch (Exception e) {
            Logger.w(this, "Could not delete cert from "+BRARIFEN_CERT_KEYSTORE_FILENAME+" keystore . Cause:" + e.getMessage(), e);
        }
    }

    /**
     * Delete device certificate keystore from device storage.
     *
     * @param context Context.
     *
     * @return Result of keystore deletion.
     */
    public boolean deleteDeviceIdCertificateKeystore(Context context) {
        AppManager appManager = AppManager.getInstance(context);
        String password = appManager.getAppConfig().getKeystorePassword();
        boolean deviceIdCertStored = appManager.isDeviceCertificateStored();
        // Nothing is deleted, and false is returned, unless AppManager reports the device
        // certificate as stored and a non-empty password is configured.
        if (deviceIdCertStored == false ||(password == null || password.isEmpty())) {
            return false;
        }
        boolean result = false;
        boolean standardStored = true, protectedStored = true;
        // Context.deleteFile returns false when the file is absent, which makes the overall result
        // false.
        standardStored = context.deleteFile(DEVICE_ID_CERT_KEYSTORE_FILENAME);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Context ctx = context.createDeviceProtectedStorageContext();
            protectedStored = ctx.deleteFile(DEVICE_ID_CERT_KEYSTORE_FILENAME);
        }
        //Set device certificate is not in storage
        appManager.setIsDeviceCertificateInstalled(false);
        _deviceIdCertificateKeyStore = null;
        // For example, on API 30 with the standard delete succeeding and the protected delete
        // failing, the result is false. Below API 24, only the standard file counts.
        result = standardStored && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N || protectedStored == true);
        return result;
    }

    /**
     * Delete user certificate keystore form file system.
     *
     * @param context  Context.
     *
     * @return result of the delete operation.
     *
     */
    public boolean deleteUserCertificateKeystore(Context context) {
        try {
            // Returns false when the file does not exist. Any exception is printed and also gives
            // false.
            return context.deleteFile(BRARIFEN_CERT_KEYSTORE_FILENAME);
        } catch(Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Load device certificate from file system, into application memory.
     *
     * @param certStorePassword The password for the device certificate keystore.
     */
    public void loadDeviceIdCertificate(String certStorePassword) {
        KeyStore keyStore;
        FileInputStream fileInputStream = null;
        try {
            keyStore = KeyStore.getInstance(KEYSTORE_TYPE_PKCS_12, BouncyCastleProvider.PROVIDER_NAME);
            // On API 24 and later, credential-encrypted storage cannot be read before the user
            // first unlocks, so the copy in device-protected storage is read instead. That copy
            // exists only if storeDeviceIdCertificateKeystore or the copy method wrote it.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && !_context.getSystemService(UserManager.class).isUserUnlocked()){
                Context ctx = _context.createDeviceProtectedStorageContext();
                fileInputStream = ctx.openFileInput(DEVICE_ID_CERT_KEYSTORE_FILENAME);
            }else{
                fileInputStream = _context.openFileInput(DEVICE_ID_CERT_KEYSTORE_FILENAME);
            }
            keyStore.load(fileInputStream, certStorePassword.toCharArray());
            // Assigned only after load succeeds. On any failure, such as a missing file or a wrong
            // password, the error is logged and a previously cached keystore stays in place.
            _deviceIdCertificateKeyStore = keyStore;
        } catch (Exception e) {
            Logger.e(this, "Loading device cert failed. Cause: " + e.getMessage(), e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    // Ignored.
                }
            }
        }
    }

    /**
     * True after a successful loadDeviceIdCertificate, until deleteDeviceIdCertificateKeystore
     * clears the cache.
     */
    public boolean isDeviceIdCertificateLoaded() {
        return _deviceIdCertificateKeyStore != null;
    }

    /**
     * Get device certificate from application memory.
     *
     */
    public KeyStore getDeviceIdCertificate() {
        // Returns null until loadDeviceIdCertificate has succeeded.
        return _deviceIdCertificateKeyStore;
    }

    /**
     * Get brarifen certificate from application memory.
     *
     */
    public KeyStore getBrarifenCertificateKeyStore() {
        return _brarifenCertificateKeyStore;
    }

    /**
     * Get Device Key pair from application memory.
     *
     */
    public KeyPair getDeviceKeyPair() {
        return _keyPair;
    }

    /**
     * Set Device Key pair in application memory.
     *
     */
    public void setDeviceKeyPair(KeyPair keyPair) {
        _keyPair = keyPair;
    }

    /**
     * Reads a whole app-private file in 1024-byte chunks. A missing file or a read error is
     * printed and yields an empty array.
     */
    private byte[] readFile(Context context, String filename) {
        try {
            FileInputStream inputStream = context.openFileInput(filename);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            return output.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    private String getCSRBase64String(byte[] encodedCSR) {
        // The Base64 text is placed between the markers with no line breaks. For example, encoded
        // "MIIB..." becomes "-----BEGIN CERTIFICATE REQUEST-----MIIB...-----END CERTIFICATE
        // REQUEST-----".
        String stringCSR = Base64.encodeBytes(encodedCSR);
        // The capacity is the exact sum of the three parts, so the builder never grows.
        StringBuilder csrRequest = new StringBuilder(stringCSR.length() +
                BEGIN_CERTIFICATE_REQUEST.length() + END_CERTIFICATE_REQUEST.length());
        csrRequest.append(BEGIN_CERTIFICATE_REQUEST).
                append(stringCSR).
                append(END_CERTIFICATE_REQUEST);
        return csrRequest.toString();
    }

    /**
     * Parse failures and a subject with no CN fall back to a fixed label. extractCN can still
     * return null.
     */
    private String getNameFromServerRootCertificate(byte[] certificateBytes) {
        ByteArrayInputStream certificateStream = new ByteArrayInputStream(certificateBytes);
        X509Certificate x509Certificate;
        String name;
        try {
            x509Certificate =(X509Certificate) new org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory()
                    .engineGenerateCertificate(certificateStream);

            x509Certificate.getIssuerX500Principal().getName();

            x509Certificate.getSubjectX500Principal();

            // A subject without a CN throws ArrayIndexOutOfBoundsException inside extractCN and is
            // handled by the catch below.
            name = CertificateManager.extractCN(x509Certificate);

        } catch (java.security.cert.CertificateException | ArrayIndexOutOfBoundsException e) {
            Logger.w(this, e.getMessage(), e);
            name = "MDM Server Root CA";
        }

        return name ;
    }

}
