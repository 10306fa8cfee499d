/*
 * Collects X.509 certificates from four sources into _listCertificates and shows their common
 * names in a list: the device-ID keystore, the Knox certificate provisioning keystore, user
 * entries of AndroidCAStore and a .p12 keystore file in app storage. getCertNames fills the list
 * in that order and maps each certificate to a name, so a row's position is also its index into
 * _listCertificates. Tapping a row uses that index to open a dialog with the certificate's
 * algorithm, subject, validity dates, serial number and alternative names. Each source catches its
 * own exceptions, so a source that fails is logged and the later ones still load.
 */
package com.brarifen.fort.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.brarifen.fort.R;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DLSequence;

public class InstalledCertificatesScreen extends Activity {

    /**
     * Certificates in display order; index i holds the certificate behind list row i, so names and
     * certificates must be added in step.
     */
    private List<X509Certificate> _listCertificates =  new ArrayList<>();

    private ListView _listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.certificate_list);

        // Must run before onListClick, because it assigns _listView.
        initUIComponents();

        onListClick(_listView);

        ActionBar bar = getActionBar();

        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setDisplayShowCustomEnabled(true);

        bar.setCustomView(R.layout.action_bar);
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));

        DataUtil.setEnterpriseLogoIfExists(this);

        // For a Croatian locale the done button gets a different drawable.
        if(Locale.getDefault().getLanguage().equals("hr")) {
            ImageButton button = findViewById(R.id.btn_done);
            button.setBackground(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.zavrsi));
        }
    }

    private void initUIComponents() {
        // list view
        _listView = findViewById(R.id.list_of_certificates);
        // Besides returning names, this fills _listCertificates as a side effect.
        List<String> checkListNames = getCertNames();

        List<String> checkList = new ArrayList<>();

        ArrayAdapter<String> arr = null;
        // With no certificates, a single placeholder row is shown that has no certificate behind
        // it.
        if(checkListNames.isEmpty()) {
            if(Locale.getDefault().getLanguage().equals("hr"))
                checkList.add("Trenutno nema postavljenih certifikata");
            else
                checkList.add("There are no certificates installed at the moment");
            arr = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, checkList);
        } else {
            for(String name : checkListNames) {
                checkList.add(name);
                arr = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, checkList);
            }
        }
        _listView.setAdapter(arr);
    }


    private void onListClick(final ListView list) {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int index, long id) {
                String itemValue = (String) list.getItemAtPosition(index);


                // Guards placeholder rows: with no certificates the placeholder sits at index 0
                // while _listCertificates has size 0, so 0 >= 0 and the tap is ignored.
                if (index >= _listCertificates.size()) {
                    return;
                }
                X509Certificate cert = _listCertificates.get(index);

                buildCertificateDescriptionDialog(cert, itemValue);

            }
        });
    }

    private void buildCertificateDescriptionDialog(X509Certificate certificate, String cn ) {

        if(certificate == null){
            return;
        }

        // Each field becomes a "\n- Label: value" line, or an empty string when its accessor
        // returns null; the algorithm line is gated on the OID but prints the name.
        String signAlg = certificate.getSigAlgOID() != null ? "\n- SignAlg: " + certificate.getSigAlgName() : "";
        String subjectDN = certificate.getSubjectX500Principal() != null ? "\n- SubjectDN: " + certificate.getSubjectX500Principal().getName() : "";
        String notAfter = certificate.getNotAfter() != null ? "\n- NotAfter: " + certificate.getNotAfter().toString() : "";
        String notBefore = certificate.getNotBefore() != null ? "\n- NotBefore: " + certificate.getNotBefore().toString() : "";
        String serialNumber = certificate.getSerialNumber() != null ? "\n- SerialNumber: " + certificate.getSerialNumber().toString() : "";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(signAlg);
        stringBuilder.append(subjectDN);
        stringBuilder.append(notAfter);
        stringBuilder.append(notBefore);
        stringBuilder.append(serialNumber);

        // An empty result means there are no subject alternative names of the handled types, and
        // the heading is then left out.
        if(!getSubjectAlternativeNames(certificate).isEmpty()){
            stringBuilder.append("\n- SubjectAltName: \n");
            stringBuilder.append(getSubjectAlternativeNames(certificate));
        }

        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this, R.style.CustomThemeDialog);

        // The title uses the row text, which is the certificate's common name.
        deleteDialog.setTitle("Certificate " + cn);

        deleteDialog.setMessage(stringBuilder);

        deleteDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = deleteDialog.create();
        alert.show();
    }

    /**
     * Each entry from getSubjectAlternativeNames is a list whose first element is the Integer name
     * type and whose second is the value. Only types 0 and 1 reach the switch's cases; entries of
     * any other type add nothing. Returns "" when the extension is absent.
     */
    public static String getSubjectAlternativeNames(X509Certificate certificate) {

        StringBuilder altNames = new StringBuilder();

        try {

            Collection<List<?>> col = certificate.getSubjectAlternativeNames();
            //It can be null
            if (col == null) return "";


            for (List<?> c : col) {
                //Check type of SAN
                Integer k = (Integer) c.get(0);
                switch (k) {
                    //0 is otherName, 1 is rfc822name, 2 is dns name, 6 is uri
                    case 0:
                    case 1:
                        try {
                            ASN1InputStream temp = null;
                            // A byte[] value is read as a DER sequence whose second element is a
                            // tagged object; its inner value's toString becomes the name. A String
                            // value is appended directly under the rfc822Name label.
                            if (c.toArray()[1] instanceof byte[]) {
                                temp = new ASN1InputStream((byte[])c.toArray()[1]);
                            } else if (c.toArray()[1] instanceof String) {
                                String general_name = (String) c.toArray()[1];
                                altNames.append("rfc822Name" + " - ");
                                altNames.append(general_name);
                                altNames.append("\n");
                            } else {
                                continue;
                            }

                            if (temp == null) continue;
                            final DLSequence asnSequence = ((DLSequence) temp.readObject());
                            final ASN1TaggedObject asnTagged = (ASN1TaggedObject) asnSequence.getObjectAt(1);
                            ASN1Encodable obj = asnTagged.getObject();
                            final ASN1Primitive obj2 = obj.toASN1Primitive();
                            String general_name = obj2.toString();

                            // For type 1 parsed from bytes, nothing is appended.
                            switch(k){
                                case 0:
                                    altNames.append("otherName" + " - ");
                                    altNames.append(general_name);
                                    altNames.append("\n");
                                    break;
                                case 1:
                                    break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        break;
                }
            }
        } catch (CertificateParsingException e) {
            e.printStackTrace();
        }

        return altNames.toString();
    }

    /**
     * The order of the put calls fixes the order of both the certificates and the rows.
     */
    private List<String> getCertNames() {

        List<String> CertNames = new ArrayList<>();
        putDeviceIdCertToList();

        putSAFECertsToList();

        putCACertsToList();

        putPrivateDirCertsToList();

        for(X509Certificate cert : _listCertificates){
            CertNames.add(CertificateManager.extractCN(cert));
        }

        return CertNames;
    }

    /**
     * Adds the certificate stored under "Data" by convertDeviceIdCertToKeyMap; exceptions from the
     * keystore or the map lookup are logged, not thrown.
     */
    private void putDeviceIdCertToList(){
        try{
            Map<String, Object> keyMap = convertDeviceIdCertToKeyMap();
            X509Certificate deviceId = (X509Certificate) keyMap.get("Data");

            _listCertificates.add(deviceId);
            for(X509Certificate cert : _listCertificates){
                if(deviceId != null) {
                    if (certExists(deviceId, cert) == false) {
                        _listCertificates.add(deviceId);
                    }
                }
            }
        }catch(Exception ex){
            Logger.e(this, "Error adding DeviceID cert: " + ex.getMessage(), ex);
        }
    }

    /**
     * Adds Knox keystore certificates that are not system-preloaded, skipping any whose serial
     * number is already listed.
     */
    private void putSAFECertsToList(){
        try {
            EnterpriseDeviceManager edmInstance = EnterpriseDeviceManager.getInstance(this);
            List<CertificateInfo> certs = edmInstance.getCertificateProvisioning().getCertificatesFromKeystore(7);
            for (CertificateInfo element : certs) {
                if (!element.getSystemPreloaded()) {
                    X509Certificate cert = (X509Certificate) element.getCertificate();
                    if (!certExists(_listCertificates, cert.getSerialNumber())) {
                        _listCertificates.add(cert);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.w(this, "Could not get certs from specified keystores for the certlist. Cause:" + ex.getMessage(), ex);
        }
    }

    /**
     * Lists only user-installed CA certificates; any alias without the "user:" prefix is skipped.
     */
    private void putCACertsToList(){
        try {
            KeyStore caStore = KeyStore.getInstance("AndroidCAStore");
            // The Android CA store must be loaded, here with no stream or password, before
            // aliases() can be called.
            caStore.load(null, null);

            Enumeration<String> aliases = caStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement().toString();
                if (alias.startsWith("user:")) { // user: prefix indicates user installed
                    X509Certificate cert = (X509Certificate) caStore.getCertificate(alias);
                    if (!certExists(_listCertificates, cert.getSerialNumber())) {
                        _listCertificates.add(cert);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.e(this, "Error getting from AndroidCAStore: " + ex.getMessage(), ex);
        }
    }

    private void putPrivateDirCertsToList(){
        // Below API 29 this source adds nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppConfig config = AppManager.getInstance(this).getAppConfig();
            File targetFile;
            try {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                Context context = getApplicationContext();
                File context_home = context.getFilesDir();
                // Fixed path: <filesDir>/brariFenCertKeystore.p12. If the file is missing,
                // FileInputStream throws and the warning below is logged.
                targetFile = new File(context_home.getCanonicalPath() + "/brariFenCertKeystore" + ".p12");
                FileInputStream keystoreInput = new FileInputStream(targetFile);
                // The stream is closed even when load fails, for example on a wrong keystore
                // password.
                try {
                    ks.load(keystoreInput, config.getKeystorePassword().toCharArray());
                } finally {
                    keystoreInput.close();
                }
                // Each alias's certificate is cast to X509Certificate and added unless its serial
                // number is already listed.
                for (Enumeration<String> eIt = ks.aliases(); eIt.hasMoreElements(); ) {
                    String alias = eIt.nextElement().toString();
                    Certificate localCert = ks.getCertificate(alias);
                    X509Certificate x509Cert = (X509Certificate) localCert;
                    if (!certExists(_listCertificates, x509Cert.getSerialNumber())) {
                        _listCertificates.add(x509Cert);
                    }
                }
            } catch (Exception ex) {
                Logger.w(this, "Could not get certs from specified keystores for the certlist. Cause:" + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Duplicates are judged by serial number alone, so two certificates with the same serial count
     * as one. Example: a listed serial of 0x1F and an argument of 31 compare equal and return
     * true. Certificates with a null serial never match.
     */
    private boolean certExists(List<X509Certificate> list, BigInteger serialNumber) {
        for(X509Certificate cert : list) {
            BigInteger tmp = cert.getSerialNumber();

            if (tmp != null) {
                    if (tmp.compareTo(serialNumber) == 0) {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * True only when both serial numbers are non-null and equal.
     */
    private boolean certExists(X509Certificate c1,X509Certificate c2){
        BigInteger bigInt1 = c1.getSerialNumber();
        BigInteger bigInt2 = c2.getSerialNumber();

        if(bigInt1 != null && bigInt2 != null) {
            if(bigInt2.compareTo(bigInt1) == 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the device-ID keystore has no entry under the configured CSR common name.
     * The TreeMap keeps its keys in sorted order. "Data" holds the certificate object itself,
     * whereas the convertCertToKeyMap maps hold its encoded bytes.
     */
    private Map<String, Object> convertDeviceIdCertToKeyMap() throws KeyStoreException, CertificateEncodingException {
        Map<String, Object> keyMap = new TreeMap<String, Object>();
        AppConfig config = AppManager.getInstance(this).getAppConfig();
        KeyStore keyStore = CertificateManager.getInstance().getDeviceIdCertificate();
        if (!keyStore.containsAlias(config.getCSRCommonName())) {
            return null;
        }
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(config.getCSRCommonName());
        keyMap.put("CommonName", CertificateManager.extractCN(cert));
        keyMap.put("Data", cert);
        keyMap.put("IsIdentity", true);
        keyMap.put("Type", 0);
        keyMap.put("SerialNumber", cert.getSerialNumber());

        Logger.d(this, "Adding certificate: " + cert.getSubjectDN().getName());
        return keyMap;
    }

    /**
     * "Data" holds the DER encoding from getEncoded, and IsIdentity is always false.
     */
    private Map<String, Object> convertCertToKeyMap(X509Certificate cert) throws KeyStoreException, CertificateEncodingException {
        Map<String, Object> keyMap = new TreeMap<String, Object>();

        keyMap.put("CommonName", CertificateManager.extractCN(cert));
        keyMap.put("Data", cert.getEncoded());
        keyMap.put("IsIdentity", false);
        keyMap.put("Type", 0);
        keyMap.put("SerialNumber", cert.getSerialNumber());

        Logger.d(this, "Adding certificate: " + cert.getSubjectDN().getName());
        return keyMap;
    }

    /**
     * Like the one-argument form, but the caller chooses IsIdentity and no SerialNumber key is
     * written.
     */
    private Map<String, Object> convertCertToKeyMap(X509Certificate cert, boolean isIdentity) throws KeyStoreException, CertificateEncodingException {
        Map<String, Object> keyMap = new TreeMap<String, Object>();

        keyMap.put("CommonName", CertificateManager.extractCN(cert));
        keyMap.put("Data", cert.getEncoded());
        keyMap.put("IsIdentity", isIdentity);
        keyMap.put("Type", 0);

        Logger.d(this, "Adding certificate: " + cert.getSubjectDN().getName());
        return keyMap;
    }

    /**
     * Closes the screen; the public void method with a View parameter fits the signature Android
     * uses for layout onClick handlers.
     */
    public void onDonePressed(View view) {
        finish();
    }
}
