/*
 * Sends OkHttp requests either on an AsyncTask or on the calling thread, and hands each outcome to
 * a listener as an HttpMetaResponse. The asynchronous path adds the Basic auth header, an
 * Mdm-Signature header over the body of POST and PUT requests, and the User-Agent. The synchronous
 * path adds only the User-Agent. Both paths share one OkHttpClient per instance, built lazily with
 * fixed timeouts after the configureClient hook has adjusted its builder.
 */
package eu.alritra.framework;

import android.os.AsyncTask;
import android.util.Log;

import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class HttpClient {

	/**
	 * The connect timeout is 6 seconds; SO_TIMOUT_MS sets both the read and the write timeout to
	 * 30 seconds.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 6000;
	private static final int SO_TIMOUT_MS = 30000;

	public static interface HttpResponseListener {
		public void onResponse(HttpMetaResponse response);
	}

	public static abstract class StringResponseListener implements HttpResponseListener {
		public abstract void onResponse(String data, int code, Exception error);

		/**
		 * Final, so subclasses only see the unpacked body, status code and error; the body is
		 * logged first.
		 */
		@Override
		public final void onResponse(HttpMetaResponse response) {
			Logger.d(this, "Server response: " + response.getResponseBody());
			onResponse(response.getResponseBody(), response.getStatusCode(), response.getError());
		}
	}

	public static class HttpRequest {
		/**
		 * Returns null when the builder rejects the URL, and executeRequest then drops the request
		 * without calling the listener.
		 */
		public static Request createGet(String url) {
			Request request = null;

			try {
				request = new Request.Builder().url(url).build();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return request;
		}

		public static Request createPost(String url, String content) {
			Request request = null;

			try {
				request = new Request.Builder().url(url).post(RequestBody.create(MediaType.parse(""), content)).build();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return request;
		}

		public static Request createPut(String url, String content) {
			Request request = null;

			try {
				request = new Request.Builder().url(url).put(RequestBody.create(MediaType.parse(""), content)).build();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return request;
		}
	}

    /**
     * Writes the body of a rebuilt copy of the request into an okio Buffer and reads it as UTF-8.
     * On an IOException the fixed text did not work is returned, and that text is what gets
     * signed.
     */
    private static String bodyToString(final Request request){
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

	private class HttpRequestTask extends AsyncTask<Request, Void, HttpMetaResponse> {

		/**
		 * Captured when the task is created, so later changes to the client's auth header do not
		 * reach a running task.
		 */
		HttpAuthHeader authHeader;
		HttpResponseListener listener;
		Exception error;

		private HttpRequestTask(HttpAuthHeader authHeader, HttpResponseListener listener) {
			this.authHeader = authHeader;
			this.listener = listener;
		}

		@Override
		protected HttpMetaResponse doInBackground(final Request... request) {

			Response response = null;

			try {

                Request req = request[0];

                // Add Basic Auth Header
                if (authHeader != null && authHeader.isValid()) {
                    Logger.d(this, "Adding auth header: " + authHeader.getName());
                    // Any existing Authorization header is removed first, so the request carries
                    // exactly one.
                    req = req.newBuilder().removeHeader(authHeader.getName()).build()
                            .newBuilder().addHeader(authHeader.getName(), authHeader.getValue()).build();
                }

                // Only POST and PUT have a body to sign; a GET has a null body, which bodyToString
                // could not write.
                if (req.method().equals("POST") || req.method().equals("PUT")) {
                    final String signature = bodyToString(req);
                    final String signedSignature = DataUtil.sign(signature);
                    req = req.newBuilder().addHeader("Mdm-Signature", signedSignature).build();
                }

                if (userAgent != null)
                    req = req.newBuilder().addHeader("User-Agent", userAgent).build();

				// An exception from any step above or from the call leaves response null and is
				// stored in error for the HttpMetaResponse.
				response = getHttpClient().newCall(req).execute();
			}

			catch (Exception e) {
				Log.e(TAG, e.getClass().getName() + " " + e.getMessage(), e);
				error = e;
			}

			return new HttpMetaResponse(response, error);
		}

		@Override
		protected final void onPostExecute(HttpMetaResponse response) {
			// Runs on the main thread, since AsyncTask delivers onPostExecute there.
			listener.onResponse(response);
		}
	}

	protected static final String TAG = "HttpClient";
	protected HttpAuthHeader httpAuthHeader;

	protected String userAgent;
	protected OkHttpClient httpClient;

	public HttpClient() {
		this(null);
	}

	public HttpClient(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setBasicAuthentication(String user, String pass) {
		httpAuthHeader = new HttpAuthHeader(user, pass);
	}

	public void clearBasicAuthentication() {
		httpAuthHeader = null;
	}

	public void executeRequest(Request request, HttpResponseListener listener) {
		if (request == null) {
			Logger.d(this, "POSTING async resquest FAILED. Request is null.");
			return;
		}

		Logger.d(this, "POSTING async resquest to: " + request.url().toString());

		new HttpRequestTask(httpAuthHeader, listener).execute(request);
	}

	/**
	 * No auth or signature headers are added here; the call blocks the current thread, and the
	 * listener is invoked on that thread.
	 */
	public void executeSyncRequest(Request request, HttpResponseListener listener) {
        Request _request = userAgent != null
                ? request.newBuilder().addHeader("User-Agent", userAgent).build() : request;

		Logger.d(this, "POSTING sync resquest to: " + _request.url().toString());

		Response response = null;
		Exception error = null;

		try {
			response = this.getHttpClient().newCall(_request).execute();
		} catch (Exception e) {
			error = e;
		}

		listener.onResponse(new HttpMetaResponse(response, error));

	}

	private OkHttpClient getHttpClient() {
		if (httpClient == null) {
			OkHttpClient.Builder builder = new OkHttpClient.Builder()
					.connectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
					.writeTimeout(SO_TIMOUT_MS, TimeUnit.MILLISECONDS)
					.readTimeout(SO_TIMOUT_MS, TimeUnit.MILLISECONDS);
			// Runs before build and only on first use, so a subclass's TLS setup is applied once
			// per instance.
			configureClient(builder);
			httpClient = builder.build();
		}

		return httpClient;
	}

	/**
	 * Lets a subclass adjust the OkHttp client (e.g. its TLS setup) before it is built once.
	 */
	protected void configureClient(OkHttpClient.Builder builder) {
	}

}
