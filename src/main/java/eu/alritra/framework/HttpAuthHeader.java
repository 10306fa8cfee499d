/*
 * Holds credentials for an HTTP Basic Authorization header, whose value is the word Basic plus
 * Base64.encodeBytes of user:pass; isValid requires both parts to be non-null and non-empty.
 */
package eu.alritra.framework;

public class HttpAuthHeader {

	private String username;
	private String password;

	HttpAuthHeader(String username, String password) {
		super();
		this.username = username;
		this.password = password;
	}

	boolean isValid() {
		return (username != null && !username.isEmpty() && password != null && !password.isEmpty());
	}

	public String getName() {
		return "Authorization";
	}

	public String getValue() {
		String value = "Basic " + Base64.encodeBytes((username + ":" + password).getBytes());
		return value;
	}

}
