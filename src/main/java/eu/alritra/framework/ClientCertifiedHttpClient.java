package eu.alritra.framework;

import java.security.KeyStore;

public class ClientCertifiedHttpClient extends HttpClient {

    private final KeyStore keyStore;
	private final String keyStorePassword;

	public ClientCertifiedHttpClient(KeyStore keyStore, String keyStorePassword, String userAgent) {
		super(userAgent);
		this.keyStore = keyStore;
		this.keyStorePassword = keyStorePassword;
	}

}
