package eu.alritra.framework;

import com.brarifen.fort.util.Logger;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * HTTP client that presents the certificate and key in keyStore (the device identity) when an
 * https server asks for a client certificate. Server trust stays the platform default.
 */
public class ClientCertifiedHttpClient extends HttpClient {

    private final KeyStore keyStore;
	private final String keyStorePassword;

	public ClientCertifiedHttpClient(KeyStore keyStore, String keyStorePassword, String userAgent) {
		super(userAgent);
		this.keyStore = keyStore;
		this.keyStorePassword = keyStorePassword;
	}

	/**
	 * If the keystore cannot be used, the error is logged and the client is built without a
	 * client certificate.
	 */
	@Override
	protected void configureClient(OkHttpClient.Builder builder) {
		try {
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			X509TrustManager trustManager = null;
			for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					trustManager = (X509TrustManager) tm;
					break;
				}
			}
			if (trustManager == null) {
				throw new IllegalStateException("No X509TrustManager available");
			}

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{trustManager}, null);
			builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
		} catch (Exception e) {
			Logger.e(this, "Could not set up the client certificate, continuing without it", e);
		}
	}

}
