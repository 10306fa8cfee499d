/*
 * Copies the body text, status code and error out of an OkHttp response; with no response the body
 * stays empty and the code stays 0.
 */
package eu.alritra.framework;

import android.util.Log;

import okhttp3.Response;

public class HttpMetaResponse {

	private String _responseBody = "";
	private int _statusCode = 0;
	private Exception _error = null;

	public HttpMetaResponse(Response response, Exception error) {
		_error = error;

		if (response != null) {
			try {
				// The body is read first, so a failure here keeps the code at 0 and replaces the
				// passed error.
				_responseBody = response.body().string();
				_statusCode = response.code();
			} catch (Exception e) {
				Log.d("HttpMetaResponse", "HttpMetaResponse Exception: " + e.getMessage());
				_error = e;
			}
		}
	}

	public String getResponseBody() {
		return _responseBody;
	}

	public int getStatusCode() {
		return _statusCode;
	}

	public Exception getError() {
		return _error;
	}

}
