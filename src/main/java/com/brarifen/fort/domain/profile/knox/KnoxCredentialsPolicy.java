/*
 * Installs a Knox certificate payload whose PayloadContent holds raw certificate bytes.
 * applyPolicy needs an active Knox container. For PKCS12 payloads it opens the bytes with the
 * payload Password, repacks the key and certificate under the app keystore password and hands them
 * to listeners. Other accepted types are parsed as an X.509 certificate and saved to the Knox
 * keystore under its CN. undo deletes by the same raw bytes, and Tools decides which of the three
 * payload types a map is and which branch applies.
 */
package com.brarifen.fort.domain.profile.knox;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.profile.policy.AbstractPolicy;
import com.brarifen.fort.domain.profile.policy.CertificatePolicy;
import com.brarifen.fort.domain.profile.policy.CertificatePolicyType;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Credentials (certificate) payload for KNOX.
 */
public class KnoxCredentialsPolicy extends AbstractPolicy implements CertificatePolicyType
{
    /**
     * Shared placeholder built from an empty map.
     */
    public static final KnoxCredentialsPolicy EMPTY = new KnoxCredentialsPolicy(new HashMap<String, Object>());

    private List<CertificatePolicy.OnCertificateReadyListener> onCertificateReadyListeners;

    public KnoxCredentialsPolicy(Map<String, Object> policyMap)
    {
        super(policyMap);
    }

    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context)
    {
        // Deletion is matched by the raw PayloadContent bytes, the same bytes applyPolicy read.
        byte[] certBytes = getDERCert();
        boolean deleted = CertificateManager.getInstance(context).deleteKnoxCertificateFromKeystore(certBytes);
        if (deleted)
        {
            finishedSuccess(getIdentifier());
        }
        else
        {
            finishedError(getIdentifier(), CommandError.createGeneralError(
                    CommandError.DOMAIN_CERTIFICATE,
                    "Removing CredentialsPolicy failed."));
        }
    }



    /**
     * Root, pkcs1 and pkcs12 types are accepted; only pkcs12 takes the repacking branch.
     */
    public static final String TYPE_CREDENTIALS_POLICY = "com.apple.security.root";
    public static final String TYPE_PKCS1_POLICY = "com.apple.security.pkcs1";
    public static final String TYPE_PKCS12_POLICY = "com.apple.security.pkcs12";

	/**
	 * Apply credentials policy: <br/>
	 * 1) PKCS12 payload: key and certificate are repacked into a PKCS12 keystore protected
	 * with the app keystore password, which is passed to the certificate-ready listeners. <br/>
	 * 2) Other payloads: the certificate is saved to the keystore under its CN.
	 */
	@Override
	public void applyPolicy(Context context)
	{  
        if (DataUtil.isKnoxContainerActive(context))
        {

			byte[] certBytes = getDERCert();

			try
			{
				// PKCS12 certificate: open it with its password and re-store it with the app keystore password.
				if (Tools.isPkcs12Type(propertyMap))
				{         
					String pfxPswd = getPFxPassword();

					KeyStore ks = KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
					ByteArrayInputStream stream = new ByteArrayInputStream(certBytes);
					ks.load(stream, pfxPswd.toCharArray());
					// Only the first alias is used, so a PKCS12 file with several entries
					// contributes one key and certificate; an empty file throws here and ends in
					// finishedError.
					final String alias = ks.aliases().nextElement();
					Key privateKey = ks.getKey(alias, pfxPswd.toCharArray());
					X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
					PublicKey publicKey = cert.getPublicKey();
					KeyPair keyPair = new KeyPair(publicKey, (PrivateKey)privateKey);
                    AppManager appManager = AppManager.getInstance(context);
                    String password = appManager.getAppConfig().getKeystorePassword();
                    // The original alias becomes the entry name in the new keystore and is also
                    // the name passed to listeners.
                    final byte[] p12Bytes = createKeyStore(context, keyPair, cert.getEncoded(), alias, password);

                    // A Handler built without a Looper argument binds to the calling thread's
                    // Looper, so applyPolicy must run on a thread that has one; listeners fire
                    // 2000 ms later.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            notifiyListeners(alias, null, p12Bytes);
                        }
                    }, 2000);
					// Success is reported before the delayed listener call delivers the bytes.
					finishedSuccess(getIdentifier());
				}
				else
				{
					Logger.d(this, "Certificate in payload:" + Base64.encodeToString(certBytes, Base64.DEFAULT));

					CertificateFactory factory = new CertificateFactory();
					ByteArrayInputStream stream = new ByteArrayInputStream(certBytes);
					X509Certificate cert = (X509Certificate) factory.engineGenerateCertificate(stream);

					// The keystore label is the certificate's CN as returned by extractCN.
					String certLabel = CertificateManager.extractCN(cert);

					if( CertificateManager.getInstance(context).saveSafeCertificateToKeystore(certLabel, certBytes, true))
					{
						finishedSuccess(getIdentifier());
					}
					else
					{
						// A false return from the save call is reported as an error rather than
						// thrown.
						finishedError(getIdentifier(), CommandError.createGeneralError(
								CommandError.DOMAIN_CERTIFICATE,
								"Unable to save certificate to keystore. Check if passcode is set." ));
					}
				}
			}
			catch (Exception exception)
			{
				// Failures from either branch, including a wrong PKCS12 password, end here and are
				// reported with the exception message.
				String errorMessage = "Adding CredentialsPolicy failed. Cause: " + exception.getMessage();
				Logger.e(this, errorMessage, exception);
				finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, errorMessage));
			}


        }
        else
        {
            Logger.i(this, "Samsung KNOX not present, cannot apply ExchangePolicy");
            finishedError(getIdentifier(), CommandError.ERROR_KNOX_NOT_PRESENT);
        }
	}

	private byte[] getDERCert()
	{
		// Here PayloadContent is a byte array, unlike the nested dictionary in the SCEP payload.
		return (byte[]) propertyMap.get("PayloadContent");
	}

	private String getPFxPassword()
	{
		// Read only in the PKCS12 branch; a missing Password fails at toCharArray and is reported
		// through the catch in applyPolicy.
		return (String) propertyMap.get("Password");
	}


	@Override
	public Policy.InstallationMode getInstallMode()
	{
		return Policy.InstallationMode.SINGLE_INDEPENDENT;
	}

	@Override
	public void addCertificateReadyListener(CertificatePolicy.OnCertificateReadyListener listener)
	{
		if (onCertificateReadyListeners == null)
		{
			onCertificateReadyListeners = new ArrayList<CertificatePolicy.OnCertificateReadyListener>();
		}
		onCertificateReadyListeners.add(listener);

	}

	private void notifiyListeners(String username, String subjectAltName, byte[] p12Bytes)
	{
		// An exception from a listener is printed and the remaining listeners are still called.
		if (onCertificateReadyListeners != null)
		{
			for (CertificatePolicy.OnCertificateReadyListener listener : onCertificateReadyListeners)
			{
				try{
					listener.onCertificateReady(username, subjectAltName, p12Bytes);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}



    /**
     * Store failures are rethrown as IllegalStateException, so the caller reports an error.
     */
    private byte[] createKeyStore(Context context, KeyPair keyPair, byte[] certBytes, String name, String password)
    {

        KeyStore keyStore = CertificateManager.getInstance(context)
                .createPkcs12CertificateKeystore(keyPair, certBytes, password, name, new ArrayList<String>());
        ByteArrayOutputStream keyStoreByteArray = new ByteArrayOutputStream();
        try
        {
            keyStore.store(keyStoreByteArray, password.toCharArray());
        }
        catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e)
        {
            // The checked store exceptions are wrapped so the catch in applyPolicy turns them into
            // finishedError.
            throw new IllegalStateException(e);
        }
        byte[] p12Bytes = keyStoreByteArray.toByteArray();
        return p12Bytes;
    }

    public static class Tools
    {
        /**
         * Check if profile is CredentialsPolicy -- based on type parameter
         * @param policyMap   plist properties for policy object
         * @return true if it is CredentialsPolicy, false otherwise
         */
        public static boolean isCredentialsPolicyMap(Map<String, Object> policyMap)
        {
            String type = getPayloadType(policyMap);
            if (type != null)
            {
                return type.equalsIgnoreCase(TYPE_CREDENTIALS_POLICY) ||
                        type.equalsIgnoreCase(TYPE_PKCS1_POLICY) ||
                        type.equalsIgnoreCase(TYPE_PKCS12_POLICY) ;
            }
            else
            {
                return false;
            }
        }


		/**
		 * Package-private; applyPolicy uses it to choose between the repacking branch and the
		 * plain-certificate branch.
		 */
		static boolean isPkcs12Type(Map<String, Object> policyMap)
		{
			String type = getPayloadType(policyMap);
			if (type != null)
			{
				return type.equalsIgnoreCase(TYPE_PKCS12_POLICY);
			}
			else
			{
				return false;
			}
		}
    }

}
