package com.brarifen.fort.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.spongycastle.asn1.DEROutputStream;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSEnvelopedDataParser;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.CMSTypedStream;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.RecipientInformationStore;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.OutputEncryptor;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Provides functions to encrypt, decrypt and sign PKCS7 objects (using SpongyCastle).
 * 
 */
public class PKCS7 {
    
    /**
     * Encrypts data.
     * 
     * @param data
     *            Data to be encrypted
     * @param certificate
     *            Certificate of the recipient
     * @param keyStore
     *            PKCS12 keystore contents
     * @param keyStorePass
     *            Keystore password
     * @param alias
     *            Alias of the key in the keystore
     * @return Encrypted content
     * @throws KeyStoreException
     *             I/O Error reading KeyStore.
     * @throws NoSuchProviderException
     *             JCA Provider invalid/not found.
     * @throws NoSuchAlgorithmException
     *             Invalid algorithm selected
     * @throws CertificateException
     *             Error in certificate.
     * @throws FileNotFoundException
     *             Declared but not thrown.
     * @throws IOException
     *             Error reading the keystore or writing the output.
     * @throws UnrecoverableKeyException
     *             Error reading key from keystore.
     * @throws CMSException
     *             Error building CMS objects. 
     * @throws OperatorCreationException
     *             Error building the content encryptor.
     */
    public static byte[] encrypt(byte[] data, X509Certificate certificate, 
        byte[] keyStore, String keyStorePass, String alias)
        throws KeyStoreException, NoSuchProviderException,
        NoSuchAlgorithmException, CertificateException, FileNotFoundException,
        IOException, UnrecoverableKeyException, CMSException,
        OperatorCreationException {
        
        KeyStore ks = KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
        ks.load(new ByteArrayInputStream(keyStore), keyStorePass.toCharArray());
        //get the private key for the selected alias
        PrivateKey key = (PrivateKey) ks.getKey(alias, keyStorePass.toCharArray());
        CMSProcessableByteArray ms = new CMSProcessableByteArray(data);
        
        //Create the generator for creating an smime/cms Message
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        
        //Add the recipient of the generated message
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate)
            .setProvider(BouncyCastleProvider.PROVIDER_NAME));
        
        OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC)
            .setProvider(BouncyCastleProvider.PROVIDER_NAME).build();
        CMSEnvelopedData ed = gen.generate(ms, encryptor);
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DEROutputStream deros = new DEROutputStream(out);
        deros.writeObject(ed.toASN1Structure());
        
        deros.flush();
        deros.close();
        return out.toByteArray();
        
    }
    
    /**
     * Decrypts data.
     * @param data
     *            Data to be decrypted
     * @param ks
     *            Keystore with the certificate and its private key
     * @param keyStorePass
     *            Keystore password
     * @param alias
     *            Alias of the key in the keystore
     * @return Decrypted content
     * @throws KeyStoreException
     *             I/O Error reading KeyStore.
     * @throws NoSuchProviderException
     *             JCA Provider invalid/not found.
     * @throws NoSuchAlgorithmException
     *             Invalid algorithm selected
     * @throws CertificateException
     *             Error in certificate.
     * @throws FileNotFoundException
     *             Declared but not thrown.
     * @throws IOException
     *             Error reading the encrypted data.
     * @throws CMSException
     *             Error building CMS objects.
     * @throws UnrecoverableKeyException
     *             Error reading key from keystore.
     */
    public static byte[] decrypt(byte[] data, KeyStore ks, String keyStorePass, String alias)
        throws KeyStoreException, NoSuchProviderException,
        NoSuchAlgorithmException, CertificateException, FileNotFoundException,
        IOException, CMSException, UnrecoverableKeyException {
        
        PrivateKey key = (PrivateKey) ks.getKey(alias, keyStorePass.toCharArray());
        CMSEnvelopedDataParser cmsParser = new CMSEnvelopedDataParser(data);

        RecipientInformationStore recipients = cmsParser.getRecipientInfos();
        
        Iterator it = recipients.getRecipients().iterator();
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Exception lastError = null;
        boolean decrypted = false;
        while (it.hasNext()) {
            RecipientInformation r = (RecipientInformation) it.next();
            
            try {
                CMSTypedStream recData = r
                    .getContentStream(new JceKeyTransEnvelopedRecipient(key)
                        .setProvider(BouncyCastleProvider.PROVIDER_NAME));
                
                int read;
                byte[] buff = new byte[16 * 1024];
                
                // copy the decrypted content to the output
                while ((read = recData.getContentStream().read(buff, 0,
                    buff.length)) != -1) {
                    out.write(buff, 0, read);
                }
                decrypted = true;
                break;
            } catch (Exception ex) {
                Logger.w(new PKCS7(), ex.getMessage());
                out.reset();
                lastError = ex;
            }
        }
        
        if (!decrypted) {
            throw new CMSException("Unable to decrypt content for any recipient", lastError);
        }
        
        out.flush();
        return out.toByteArray();
    }
    
    /**
     * Signs data.
     * @param data
     *            Data to be signed
     * @param ks
     *            Keystore with the certificate and its private key
     * @param keyStorePass
     *            Keystore password
     * @param alias
     *            Alias of the key in the keystore
     * @return Signed content (detached signature)
     * @throws KeyStoreException
     *             I/O Error reading KeyStore.
     * @throws NoSuchProviderException
     *             JCA Provider invalid/not found.
     * @throws NoSuchAlgorithmException
     *             Invalid algorithm selected
     * @throws CertificateException
     *             Error in certificate.
     * @throws IOException
     *             Error encoding the certificate or the signed data.
     * @throws UnrecoverableKeyException
     *             Error reading key from keystore.
     * @throws CMSException
     *             Error building CMS objects. 
     * @throws OperatorCreationException
     *             Error building the content signer.
     */
    public static byte[] sign(byte[] data, KeyStore ks, String keyStorePass, String alias)
        throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException,
        CertificateException, IOException, UnrecoverableKeyException, CMSException,
        OperatorCreationException {

        PrivateKey key = (PrivateKey) ks.getKey(alias, keyStorePass.toCharArray());
        
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        
        X509CertificateHolder cert = new X509CertificateHolder(ks.getCertificate(alias).getEncoded());
        ContentSigner sha1Signer = new JcaContentSignerBuilder("SHA1withRSA")
            .setProvider("SC").build(key);
        
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
            new JcaDigestCalculatorProviderBuilder().setProvider("SC").build())
            .build(sha1Signer, cert));
        
        CMSSignedData s = gen.generate(new CMSProcessableByteArray(data), false);
        return s.getEncoded();
    }
    
}
