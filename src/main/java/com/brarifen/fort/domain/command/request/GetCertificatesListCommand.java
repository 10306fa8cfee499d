/*
 * Builds the certificate list returned to the server as a list of maps, each holding CommonName,
 * Data (the encoded certificate), IsIdentity and Type. getInstalledCertificates reads its sources
 * in a fixed order: the device ID certificate, non-preloaded certificates from Knox certificate
 * provisioning, user entries in AndroidCAStore, and, on Android 10 (Q) and later, the app's own
 * keystore file. Each source has its own try block, so a failure in one is only logged and the
 * rest are still read. _listCertificates accumulates the X509 objects already added, and the Knox
 * loop compares serial numbers against it.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;
import android.os.Build;

import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.command.result.GetCertificatesListResult;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Returns the list of installed certificates to the server.
 */
public class GetCertificatesListCommand extends Command {

    private static final String TYPE_USER = "User";
    private static final String TYPE_CA = "CA";

    /**
     * Instance state filled across all sources; a second doExecute on the same object starts with
     * the previous run's certificates.
     */
    private List<X509Certificate> _listCertificates = new ArrayList<>();
    /**
     * Set by doExecute because convertDeviceIdCertToKeyMap reads the context from this field
     * rather than from a parameter.
     */
    private Context context;

    public GetCertificatesListCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        // Must come before getInstalledCertificates, whose device ID step reads this field.
        this.context = context;
        GetCertificatesListResult result = new GetCertificatesListResult(id, Status.ACKNOWLEDGED, deviceId);
        result.setInstalledCertificates(getInstalledCertificates(context));
        return result;
    }

    private List<Map<String,Object>> getInstalledCertificates(Context context) {
        List<Map<String,Object>> listOfCerts = new ArrayList<>();

        try {
            // Null when the device ID keystore has no entry under the CSR common name; only a
            // non-null map is added.
            Map<String, Object> certDeviceId = convertDeviceIdCertToKeyMap();
            if (certDeviceId != null) {
                listOfCerts.add(certDeviceId);
            }
        } catch (Exception e) {
            Logger.e(this, "Error adding DeviceID cert: " + e.getMessage(), e);
        }

        //get the certs from Main as well as Work side.
        try {
            // Catches Throwable, so Errors as well as exceptions from the Knox calls are logged as
            // a warning and the remaining sources still run.
            List<CertificateInfo> certificateInfoList = EnterpriseDeviceManager.getInstance(context).getCertificateProvisioning()
                    .getCertificatesFromKeystore(7);
            for (CertificateInfo certInfo : certificateInfoList) {
                //add non-preloaded certificates to certList if they are not already added in certList
                if(!certInfo.getSystemPreloaded()){
                    X509Certificate certificate = (X509Certificate) certInfo.getCertificate();
                    boolean alreadyAdded = false;
                    for (X509Certificate existedCert : _listCertificates) {
                        if (certExists(existedCert, certificate)) {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded) {
                        _listCertificates.add(certificate);
                        // Unlike the other sources, Type here carries the keystore reported by
                        // Knox instead of 0, and IsIdentity is false.
                        Map<String, Object> keyMap = convertToKeyMap(certInfo, "", false);
                        listOfCerts.add(keyMap);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w(this, "Could not get certs from specified keystores for the certlist. Cause:" + e.getMessage(), e);
        }

        try {
            //add certificate into certList from AndroidCAStore
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            // AndroidCAStore must be loaded with null arguments before its aliases can be listed.
            keyStore.load(null, null);
            Enumeration keyStoreItemList = keyStore.aliases();
            while (keyStoreItemList.hasMoreElements()) {
                String alias = keyStoreItemList.nextElement().toString();
                // key used for certificates based on their store type either user or system in case of AndroidCAStore
                if(alias.startsWith("user:")){
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    // Duplicates are looked up in the collected maps by serial number. These user
                    // CA entries are reported with IsIdentity false.
                    if (!certExists(listOfCerts, certificate.getSerialNumber())) {
                        Map<String, Object> keyMap = convertCertToKeyMap(certificate, false);
                        listOfCerts.add(keyMap);
                        _listCertificates.add(certificate);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(this, "Error getting from AndroidCAStore: " + e.getMessage(), e);
        }

        // The app keystore is opened from its file in the files directory using AppConfig's
        // keystore password; its entries are reported with IsIdentity true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
            //get the certs from the app's own keystore file
            try{
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                File cacheDir = context.getApplicationContext().getFilesDir();
                File file = new File(cacheDir.getCanonicalPath() + "/brariFenCertKeystore.p12");
                keyStore.load(new FileInputStream(file), appConfig.getKeystorePassword().toCharArray());
                Enumeration keyStoreItemList = keyStore.aliases();
                while (keyStoreItemList.hasMoreElements()) {
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(keyStoreItemList.nextElement().toString());
                    if (!certExists(listOfCerts, certificate.getSerialNumber())) {
                        Map<String, Object> keyMap = convertCertToKeyMap(certificate, true);
                        listOfCerts.add(keyMap);
                        _listCertificates.add(certificate);
                    }
                }
            } catch (Exception e) {
                Logger.w(this, "Could not get certs from specified keystores for the certlist. Cause:" + e.getMessage(), e);
            }
        }
        return listOfCerts;
    }


    /**
     * Builds a map from a Knox CertificateInfo and logs the subject DN; getEncoded may throw
     * CertificateEncodingException, which the caller's try handles.
     */
    private Map<String, Object> convertToKeyMap(CertificateInfo certInfo, String type, boolean isIdentity) throws CertificateEncodingException {
        Map<String,Object> map = new TreeMap<>();
        X509Certificate certificate = (X509Certificate) certInfo.getCertificate();
        map.put("CommonName", CertificateManager.extractCN(certificate));
        map.put("Data", certificate.getEncoded());
        map.put("IsIdentity", isIdentity);
        map.put("Type", certInfo.getKeystore());
        Logger.d(this, "Adding certificate: " + certificate.getSubjectDN().getName());
        return map;
    }

    /**
     * Uses AppConfig's CSR common name as the alias in the device ID keystore. It returns null
     * when that alias is absent, otherwise a map with IsIdentity true and Type 0.
     */
    private Map<String, Object> convertDeviceIdCertToKeyMap() throws KeyStoreException, CertificateEncodingException {
        Map<String, Object> map = new TreeMap<>();

        AppConfig appConfig =  AppManager.getInstance(context).getAppConfig();
        KeyStore deviceIdCert = CertificateManager.getInstance().getDeviceIdCertificate();

         if (deviceIdCert.containsAlias(appConfig.getCSRCommonName())){
             X509Certificate certificate = (X509Certificate) deviceIdCert.getCertificate(appConfig.getCSRCommonName());
             map.put("CommonName", CertificateManager.extractCN(certificate));
             map.put("Data", certificate.getEncoded());
             map.put("IsIdentity", true);
             map.put("Type", 0);
             Logger.d(this, "Adding certificate: " + certificate.getSubjectDN().getName());
         } else {
             map = null;
         }
        return map;
    }

    /**
     * Shared by the AndroidCAStore and app keystore sources; Type is always 0, and only isIdentity
     * differs between them.
     */
    private Map<String, Object> convertCertToKeyMap(X509Certificate certificate, boolean isIdentity) throws KeyStoreException, CertificateEncodingException {
        Map<String,Object> map = new TreeMap<>();
        map.put("CommonName", CertificateManager.extractCN(certificate));
        map.put("Data", certificate.getEncoded());
        map.put("IsIdentity", isIdentity);
        map.put("Type", 0);
        Logger.d(this, "Adding certificate: " + certificate.getSubjectDN().getName());
        return map;
    }

    /**
     * Checks to see if the certificate exists in the list. It relies on the
     * "SerialNumber" entry of each map to make the comparison
     *
     * @param list The list to search.
     * @param sn   The serial number to compare with.
     * @return true if the serial number is equal to one in the list.
     */
    private boolean certExists(List<Map<String,Object>> list, BigInteger sn) {
        for (Map<String,Object> map : list) {
            BigInteger othersn = (BigInteger) map.get("SerialNumber");
            // compareTo compares numeric values, so equal serials match even as separate
            // BigInteger objects; a map without the key is skipped.
            if ((othersn != null) && (othersn.compareTo(sn) == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether two certificates are the same. It relies on the certificates
     * serial number to make the comparison
     *
     * @param cert1  The  certificate to compare.
     * @param cert2   The  other certificate to compare.
     * @return true if both certificates have the same serial number.
     */
    private boolean certExists(X509Certificate cert1,X509Certificate cert2) {
        BigInteger othersn1 = cert1.getSerialNumber();
        BigInteger othersn2 = cert2.getSerialNumber();
        // A null serial on either side counts as different, so such certificates are never treated
        // as duplicates.
        if ((othersn1 != null) && (othersn2 != null) && (othersn1.compareTo(othersn2) == 0)) {
            return true;
        }
        return false;
    }

}
