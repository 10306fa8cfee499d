/*
 * Runs one device-enrollment screen that either shows the enrollment site in a WebView or, in the
 * "ade" mode, skips the page and fetches the enrollment response directly. In both modes a URL
 * carrying device identifiers is fetched in the background with the WebView's cookies; its JSON
 * gives the certificate server URL and a root CA certificate. The certificate is installed into a
 * trust store, either through a user step or silently when the app is device or profile owner, or
 * through the keystore in CertificateManager. Success of that step, reported through
 * onActivityResult, triggers key pair generation, a CSR sent to the certificate server, and then
 * the terms-of-service screen. _responseBody and _certificateServerUrl carry data between these
 * asynchronous stages, so the steps must run in this order.
 */
package com.brarifen.fort.activities.enrollment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.brarifen.fort.R;
import com.brarifen.fort.activities.Home;
import com.brarifen.fort.communication.EnrollmentServerInterface;
import com.brarifen.fort.communication.responses.GetDeviceIdentityConfigResponse;
import com.brarifen.fort.communication.responses.InitialEnrollResponse;
import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.DeviceInfoUtil;
import com.brarifen.fort.util.Logger;
import com.brarifen.fort.util.Toaster;

import eu.alritra.framework.HttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory;

public class EnrollmentWebView extends EnrollActivity {
	private WebView _theWebView;
	private URL _postUrl;
	/**
	 * Raw body of the last GetResponseTask fetch; onPostExecute reads it as InitialEnrollResponse
	 * and onActivityResult's worker thread reads the same text again as
	 * GetDeviceIdentityConfigResponse.
	 */
	private String _responseBody;
	public static String _androidId = "";
	public static final Uri _gservicesUri = Uri
			.parse("content://com.google.android.gsf.gservices");
	/**
	 * Set only from the "enrollment_url" extra; later used as the WebView start page, the
	 * anonymous fetch base and an extra for the next screen.
	 */
	String _enrollmentUrl;

	/**
	 * Next-request URL from the initial response; sendCSRToServer posts to it and
	 * goToNextEnrollmentScreen_v3 forwards it.
	 */
	private String _certificateServerUrl = "";

	private EnrollmentServerInterface _enrollmentServerInterface;
	private CertificateManager _certificateManager;
	/**
	 * Filled on the worker thread by createCertificateSigningRequest just before sendCSRToServer
	 * reads it.
	 */
	private String _certificateSigningRequest;

	public void onBackBtnPressed(View aView) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enroll_web_view);

		_enrollmentServerInterface = EnrollmentServerInterface.getInstance(this);
		_certificateManager = CertificateManager.getInstance(this);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.action_bar);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.box));

		Intent callerIntent = getIntent();
		AppConfig appConfig = AppManager.getInstance(getApplicationContext())
				.getAppConfig();

		// This is anonymous enrollment
		boolean anonymousEnrollment = (getIntent().getBooleanExtra("ade", false));

		// The URL is also saved to AppConfig as the QR-code enrollment URL, so it outlives this
		// activity.
		if (callerIntent.hasExtra("enrollment_url")) {
			_enrollmentUrl = getIntent().getStringExtra("enrollment_url");
			appConfig.setQrCodeEnrollmentUrl(_enrollmentUrl);

		}

		// The anonymous path never creates _theWebView; it clears cookies, builds the query URL
		// from _enrollmentUrl and fetches it at once, so it needs the "enrollment_url" extra.
		if (anonymousEnrollment) {
			removeAllCookie();
			showLoadingDialog(getString(R.string.continue_enrollment_secure));
			setPostURL(_enrollmentUrl);
			new GetResponseTask().execute();
		} else {
			DoPostWebView();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.refresh, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			try {
				// _theWebView stays null in the anonymous path, so this call would throw there;
				// the catch only prints the trace.
				_theWebView.reload();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Any item other than refresh leaves lock task mode and restarts Home as a new task
			// with the back stack cleared.
			stopLockTask();
			Intent i = new Intent(this, Home.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}

		return true;
	}

	/**
	 * Both start paths call this so cookies from an earlier session are not sent; GetResponseTask
	 * later forwards whatever cookies the WebView has gathered for the fetch URL.
	 */
	private void removeAllCookie() {
		// Delete failure webViewCookie
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();

		// Delete ALL Cookies
		cookieManager.removeAllCookie();
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeForJs(String value) {
		// Backslashes must be doubled before quotes are escaped, or the backslash added before
		// each quote would be doubled too; for example a'b\c becomes a\'b\\c.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	// Tells whether both URLs point to the same host
	private static boolean isSameHost(String url, String baseUrl) {
		if (url == null || baseUrl == null) {
			return false;
		}
		String pageHost = Uri.parse(url).getHost();
		String baseHost = Uri.parse(baseUrl).getHost();
		// Hosts are compared ignoring case, so Enroll.Host and enroll.host match; a page URL
		// without a host yields false.
		return pageHost != null && pageHost.equalsIgnoreCase(baseHost);
	}

	/**
	 * With a "post" extra the page is opened by POSTing that data to the "url" extra; otherwise
	 * _enrollmentUrl is loaded with a GET.
	 */
	private void DoPostWebView() {
		final String theUrl = getIntent().getStringExtra("url");
		// Retrieve the post data
		String postData = getIntent().getStringExtra("post");
		// startUrl is the page that was actually opened and is the base for the LDAP host check
		// below.
		final String startUrl = postData != null ? theUrl : _enrollmentUrl;

		_theWebView = (WebView) findViewById(R.id.webView);
		_theWebView.setVisibility(View.VISIBLE);
		_theWebView.setScrollbarFadingEnabled(true);
		removeAllCookie();
		
		WebSettings webSettings = _theWebView.getSettings();    
        // JavaScript is needed both for the site itself and for the credential-filling script
        // injected in onPageFinished.
        webSettings.setJavaScriptEnabled(true);        
        webSettings.setDomStorageEnabled(true);

        _theWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

            	// Any link whose URL contains "/enroll/" ends the browsing part: the WebView is
            	// hidden and that URL, with device parameters added, is fetched in the background
            	// instead.
            	boolean anonymousEnrollment = (url.contains("/enroll/"));
            	if (anonymousEnrollment) {
            		_theWebView.setVisibility(View.GONE);
            		showLoadingDialog(getString(R.string.continue_enrollment_secure));
            		setPostURL(url);
            		new GetResponseTask().execute();
            		// Returning true stops the WebView from loading the intercepted URL itself;
            		// false lets every other link load normally.
            		return true;

            	} else {
            		return false;
            	}
            }

	        @Override
	        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
	        	int httpResponseCode = errorResponse.getStatusCode();
	        	// Only main-frame 401, 403 or 500 responses end the screen; errors for images,
	        	// scripts and other subresources, and other status codes, are ignored.
	        	if( request.isForMainFrame() && (httpResponseCode == 401 || httpResponseCode == 403 || httpResponseCode == 500)) {
	                Intent i = new Intent(Intent.ACTION_VIEW);
	                i.setClass(getApplicationContext(), EnrollInitialScreen_v3.class);
	                Toast.makeText(EnrollmentWebView.this, errorResponse.getReasonPhrase() , Toast.LENGTH_LONG).show();
	                // The reason phrase is shown as a toast, this screen closes and the initial
	                // enrollment screen opens in its place.
	                finish();
	                startActivity(i);
	        	}
	        }

			@Override
			public void onPageFinished(WebView view, String url) {

				// If loaded page is LDAP on the enrollment host, inject username and password into page
				if(url.contains("ldap") && isSameHost(url, startUrl)) {
					
					// Stored credentials are filled into the page's 'username' and 'password'
					// fields only when the page URL contains "ldap" and is on the same host as
					// startUrl.
					AppConfig _appConfig = AppManager.getInstance(getApplicationContext()).getAppConfig();
					String username = _appConfig.getUsername();
					String password = _appConfig.getPassword();
					// With both values set, the first form is submitted at once; with only a
					// username, both fields are filled but the form is left for the user to
					// submit.
					if(!username.equals("")&&!password.equals("")) {
						String script = "javascript:document.getElementById('username').value = '" + escapeForJs(username) + "';document.getElementById('password').value='" + escapeForJs(password) + "';document.forms[0].submit();";
						view.loadUrl(script);
					} else if(!username.equals("")) {
						String script = "javascript:document.getElementById('username').value = '" + escapeForJs(username) + "';document.getElementById('password').value='" + escapeForJs(password) + "';document.forms[0];";
						view.loadUrl(script);
					}
					// Clearing the stored credentials means later LDAP page loads on this host,
					// such as a reload after the submit, find empty values and inject nothing.
					_appConfig.setUsername("");
					_appConfig.setPassword("");
				}
				
			}
        });

        if(postData != null) {
        	String postDataParams = getIntent().getStringExtra("post");
            // The post data is sent as the string's bytes in the platform default charset.
            byte[] postDataBytes = postDataParams.getBytes();
            _theWebView.postUrl(theUrl, postDataBytes);
        } else {
        	_theWebView.loadUrl(_enrollmentUrl);
        }
        
		
		
	}

	/**
	 * Builds _postUrl from the given URL plus device query parameters; on any failure it only logs
	 * and leaves _postUrl unchanged.
	 */
	private void setPostURL(String urlString) {
		try {
			Uri uri = Uri.parse(urlString);
			Uri.Builder uriBuilder = uri.buildUpon();
			String serial;
			String imei;
			// When the serial number or IMEI lookup throws, the device id is sent in its place, so
			// both parameters still get a value.
			try {
				serial = DeviceInfoUtil.getSerialNumber(this);
			} catch (Exception e) {
				serial = DeviceInfoUtil.getDeviceId(this);
			}
			try {
				imei = DeviceInfoUtil.getImei(this);
			} catch (Exception e) {
				imei = DeviceInfoUtil.getDeviceId(this);
			}
			// For example, a base URL ending in /enroll/x gets
			// ?device_type=android&serial=...&imei=...&version=...&udid=... added, keeping any
			// query it already had.
			uriBuilder.appendQueryParameter("device_type", "android");
			uriBuilder.appendQueryParameter("serial", serial);
			uriBuilder.appendQueryParameter("imei", imei);
			uriBuilder.appendQueryParameter("version",
					DeviceInfoUtil.getOsVersion()).appendQueryParameter(
					"udid", DeviceInfoUtil.getDeviceId(this));

			_postUrl = new URL(uriBuilder.build().toString());

			Logger.d(this, "Build url:" + _postUrl);
		} catch (Exception e) {
			Logger.e(this, "Error building url: ", e);
		}
	}

	/**
	 * Fetches _postUrl on a background thread and stores the body in _responseBody; onPostExecute
	 * then parses it on the UI thread.
	 */
	protected class GetResponseTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				URLConnection conn = _postUrl.openConnection();
				// The WebView's cookies for this URL are sent along, so the fetch carries the
				// session the user built while browsing.
				conn.setRequestProperty("Cookie", CookieManager.getInstance()
						.getCookie(_postUrl.toString()));

				// open the stream and put it into BufferedReader
				conn.connect();
				InputStream is = conn.getInputStream();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						is, "UTF-8"));

				String inputLine;
				StringBuilder responseBody = new StringBuilder();
				try {
					// Lines are joined without separators, which leaves JSON valid but drops line
					// breaks inside the body.
					while ((inputLine = br.readLine()) != null) {
						responseBody.append(inputLine);
					}
				} finally {
					br.close();
				}
				
				_responseBody = responseBody.toString();

				Logger.d(this, "Build url json response:" + _responseBody);
				return null;

			} catch (final Exception e) {
				// On a failed fetch the anonymous-enrollment flag, the QR-code URL and the
				// identity provider are cleared, so a later start does not reuse them.
				AppConfig appConfig = AppManager.getInstance(
						getApplicationContext()).getAppConfig();
				appConfig.setAnonymousEnrollment(false);
				appConfig.setQrCodeEnrollmentUrl("");
				appConfig.setIdentityProvider("");

				// The error report touches the UI, so it is posted to the UI thread from this
				// worker.
				runOnUiThread(new Runnable() {
					public void run() {
						Logger.e(this, "Error in communication with the server", e);
						onGeneralEnrollmentError("Communication error: " + e.getMessage());
					}
				});

				// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no stale
				// or missing body gets parsed.
				cancel(false);

				return null;
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			
			try {
				// Any parse failure here, or an exception thrown while installing the root
				// certificate, goes to the reset branch below.
				InitialEnrollResponse initialEnrollResponse = InitialEnrollResponse.Converters.fromJson(_responseBody);
				// Stored both in this activity and in AppConfig; the CSR is later sent to this
				// URL.
				_certificateServerUrl = initialEnrollResponse.getUrlForNextRequest();
				AppManager.getInstance(EnrollmentWebView.this).getAppConfig().setCertificateServerURL(_certificateServerUrl);
				String rootCaCertificateBase64String = initialEnrollResponse.getCertificateBase64String();
				
				installServerRootCertificate(rootCaCertificateBase64String);
				
				
			} catch (Exception e) {
				// Resets enrollment: flags and stored credentials are cleared, profiles and
				// certificate keystores removed, a RESET_ENROLLMENT broadcast is sent within the
				// app and a long toast is shown.
				EnrollmentServerInterface _enrollmentServerInterface = EnrollmentServerInterface.getInstance(getApplicationContext());
				AppManager _appManager = AppManager.getInstance(getApplicationContext());
				ConfigProfileManager _configProfileManager = ConfigProfileManager.getInstance(getApplicationContext());
				AppConfig _appConfig = _appManager.getAppConfig();
				CertificateManager _certificateManager = CertificateManager.getInstance(getApplicationContext());
				_appConfig.setEnrollmentCompleted(false);
				_appConfig.setIsCheckedIn(false);
				_enrollmentServerInterface.clearUsernameAndPassword();

				// Each cleanup step has its own try so a failure in one still lets the rest of the
				// reset run.
				try {
					_configProfileManager.uninstallAllProfiles(false);
				} catch (Exception err) {
					Logger.w(this, "Failed to uninstall all profiles. Cause: " + err.getMessage());
				}
				try {
					_certificateManager.deleteDeviceIdCertificateKeystore(getApplicationContext());
					_certificateManager.deleteUserCertificateKeystore(getApplicationContext());
				} catch (Exception err) {
					Logger.w(this, "Failed to delete device certificate. Cause: " + err.getMessage());
				}

				Intent i = new Intent("com.brarifen.fort.intent.action.RESET_ENROLLMENT");
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

				Toaster.extraLongToast(getApplicationContext(), "Enrollment error! Contact your administrator.");
				
			}
			
			
			super.onPostExecute(result);
		}

	}

	/**
	 * Ends with onActivityResult being reached for CERTIFICATE_VALIDATION_RESPONSE, either through
	 * the trust-store call or by a direct call at the end.
	 */
	private void installServerRootCertificate(String rootCaCertificateBase64String) {
		byte[] rootCaCertificate = _certificateManager.getCertificateFromBase64String(rootCaCertificateBase64String);
		AppConfig _appConfig = AppManager.getInstance(getApplicationContext()).getAppConfig();
		// Stays null if the certificate cannot be parsed; installation still goes ahead with the
		// raw bytes.
		String rootCaName = null;

		try {
			// Extract certificate serial number
			CertificateFactory certFactory = new CertificateFactory();
			// The decoded bytes are parsed as X.509; the common name names the keystore entry and
			// the serial number is saved to AppConfig.
			X509Certificate x509 = (X509Certificate) certFactory.engineGenerateCertificate(new ByteArrayInputStream(rootCaCertificate));
			rootCaName = CertificateManager.extractCN(x509);
			String serialNumber = x509.getSerialNumber().toString();
			_appConfig.setRootCaCertificateSerialNumber(serialNumber);
		} catch (Exception e) {
			Logger.e(this, "Could not extract certificate serial number.", e);
		}

		// The loading dialog shown before the fetch is closed here, before any certificate prompt
		// can appear.
		try {
			hideLoadingDialog();
		} catch (Exception e) {
		}

		//If not DO, install to KeyStore, otherwise install to SAFE or Standard store
		if(!DataUtil.isDeviceOwner(EnrollmentWebView.this) && !DataUtil.isProfileOwner(EnrollmentWebView.this) && !DataUtil.isSamsungSafePresent()) {
			// Without device or profile ownership and without the vendor secure store, the
			// certificate goes through installServerCertificateInTrustStore with this activity and
			// the request code, which ties its outcome to onActivityResult.
			try {
				_certificateManager.installServerCertificateInTrustStore(rootCaCertificate, EnrollmentWebView.this, EnrollmentWebView.CERTIFICATE_VALIDATION_RESPONSE);
			} catch (Exception e ) {
				e.printStackTrace();
			}
		} else {
			// Owners can add the CA without user interaction through
			// DevicePolicyManager.installCaCert for this app's admin component.
			DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName mComponentName = new ComponentName(this, BrariFenDeviceAdminReceiver.class);
			int result = Activity.RESULT_OK;
			if(DataUtil.isDeviceOwner(EnrollmentWebView.this) || DataUtil.isProfileOwner(EnrollmentWebView.this)) {
						mDevicePolicyManager.installCaCert(mComponentName,rootCaCertificate);
			} else {
				try {
					// Otherwise the certificate is saved under rootCaName; only a failure here
					// turns the result into RESULT_CANCELED.
					_certificateManager.saveSafeCertificateToKeystore(rootCaName, rootCaCertificate, false);
				} catch (Exception e) {
					Logger.e(this, "Could not install the server certificate to SAFE.", e);
					result = Activity.RESULT_CANCELED;
				}
			}
			// Calls the result handler directly so the silent paths continue exactly as an
			// accepted user prompt would.
			this.onActivityResult(EnrollmentWebView.CERTIFICATE_VALIDATION_RESPONSE,result,null);
			
		}
	}

	/**
	 * Request code that marks the root certificate install step in onActivityResult.
	 */
	protected static final int CERTIFICATE_VALIDATION_RESPONSE = 1;

	/**
	 * For the certificate step, any result other than RESULT_OK is treated as a refusal; other
	 * request codes go to the superclass.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == CERTIFICATE_VALIDATION_RESPONSE) {

			// User Reject certificate
			if (resultCode != Activity.RESULT_OK) {
				// The WebView is torn down and cleared so later calls do not use a destroyed view;
				// in the anonymous path it is already null.
				if(_theWebView != null) {
					_theWebView.removeAllViews();
					_theWebView.destroy();
				}
				_theWebView = null;
				DialogFragment dialog = new CertRejectedDialog();
				dialog.show(getFragmentManager(), "CertRejected");
			} else {

				// User accepted CA certificate

				runOnUiThread(new Runnable() {
					public void run() {
						// The loading dialog covers the key generation and CSR upload that follow.
						showLoadingDialog(getString(R.string.continue_enrollment_secure));
					}
				});

				// Key generation and the CSR run on a plain thread to keep them off the UI thread.
				new Thread() {
					@Override
					public void run() {
						// The same body fetched by GetResponseTask also supplies key type, names,
						// challenge and EMM token.
						GetDeviceIdentityConfigResponse getDeviceConfResponse = GetDeviceIdentityConfigResponse.Converters.fromJson(_responseBody);
						generateDeviceKeyPair(getDeviceConfResponse);
					}
				}.start();

			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The key pair must exist before the CSR step, because createCertificateSigningRequest reads
	 * it back from CertificateManager.
	 */
	private void generateDeviceKeyPair(GetDeviceIdentityConfigResponse getDeviceConfResponse) {
		try {
			generateDeviceKeyPair(_certificateManager, getDeviceConfResponse);
			createCertificateSigningRequest(getDeviceConfResponse);
		} catch (Exception e) {
			Logger.d(this,
					"Generating device keypair failed, cause: "
							+ e.getMessage(), e);
			onGeneralEnrollmentError(getString(R.string.enroll_error_generate_keypair));
		}
	}

	/**
	 * A fresh device key pair of the server's key type. Legacy enrollment (EnrollInitialScreen) takes
	 * this step and the CSR step below too.
	 */
	static void generateDeviceKeyPair(CertificateManager _certificateManager, GetDeviceIdentityConfigResponse getDeviceConfResponse) throws Exception {
		// The key type comes from the server response; the size is fixed at 4096 bits.
		KeyPair keyPair = _certificateManager.generateKeyPair(
				getDeviceConfResponse.getKeyType(), 4096);
		_certificateManager.setDeviceKeyPair(keyPair);
	}

	private ComponentName getComponentName(Context context) {
		return new ComponentName(context, BrariFenDeviceAdminReceiver.class);
	}

	/**
	 * Asks the work account support library to prepare the managed work environment; both
	 * callbacks only log, so enrollment does not wait for the outcome.
	 */
	private void ensureWorkingEnvironment() {


		ComponentName mComponentName = getComponentName(getApplicationContext());

		AndroidForWorkAccountSupport mAfwAccountSupport = new AndroidForWorkAccountSupport(this, mComponentName);

		mAfwAccountSupport.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
			@Override
			public void onSuccess() {
				Logger.i(getApplicationContext(), "enrollWorkAccount onSuccess");
			}

			@Override
			public void onFailure(Error error) {
				Logger.e(getApplicationContext(), "Error enrollWorkAccount: " + error.name());
			}
		});
	}


	/**
	 * Builds the CSR, prepares the work environment when needed, then sends the CSR; any exception
	 * ends in onGeneralEnrollmentError without sending.
	 */
	private void createCertificateSigningRequest(GetDeviceIdentityConfigResponse getDeviceIdentityConfigResponse) {

		String emmToken = getDeviceIdentityConfigResponse.getEMMToken();

		try {

			_certificateSigningRequest = createCertificateSigningRequest(this, getDeviceIdentityConfigResponse);

			// Only device or profile owners with a null or empty EMM token run the work
			// environment setup; in every other case it is skipped.
			if( (DataUtil.isDeviceOwner(this) || DataUtil.isProfileOwner(this)) && (emmToken == null || emmToken.isEmpty()) ) {
				ensureWorkingEnvironment();
			} 


			// Sent whether or not the work environment setup above has finished.
			sendCSRToServer();
		} catch (Exception e) {
			Logger.e(this,
					"Error generating CSR, cause: " + e.getMessage(), e);
			onGeneralEnrollmentError();
		}

	}

	/**
	 * Stores the CSR common and alternative name in AppConfig and builds the CSR for the device key pair.
	 */
	static String createCertificateSigningRequest(Context context, GetDeviceIdentityConfigResponse getDeviceIdentityConfigResponse) throws Exception {
		String certificateCommonName = getDeviceIdentityConfigResponse.getCommonName();
		String certificateAlternativeName = getDeviceIdentityConfigResponse.getAlternativeName();
		AppManager _appManager = AppManager.getInstance(context);
		CertificateManager _certificateManager = CertificateManager.getInstance(context);

		_appManager.getAppConfig().setCertificateCommonName(certificateCommonName);
		_appManager.getAppConfig().setCertificateAlternativeName(certificateAlternativeName);

		return _certificateManager
				.createCertificateSigningRequest(
						_certificateManager.getDeviceKeyPair(),
						getDeviceIdentityConfigResponse.getCommonName(),
						getDeviceIdentityConfigResponse.getAlternativeName(),
						getDeviceIdentityConfigResponse.getChallenge());
	}

	/**
	 * Posts the stored CSR with the device id to the certificate server URL from the initial
	 * response; the reply arrives in SendCsrResponseListener.
	 */
	private void sendCSRToServer() {
		String deviceId = DeviceInfoUtil.getDeviceId(getApplicationContext());
		_enrollmentServerInterface.sendCertSigningRequest(_certificateSigningRequest,
				deviceId, _certificateServerUrl, new SendCsrResponseListener());
	}

	private class SendCsrResponseListener extends HttpClient.StringResponseListener {

		@Override
		public void onResponse(String responseBody, int statusCode, Exception error) {
			// The loading dialog is closed on the UI thread whatever the outcome, since this
			// callback is not assumed to run there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideLoadingDialog();
				}
			});

			// Success needs status 200 and a non-empty body; for example, 200 with an empty body
			// or 201 with content both go to the error path.
			if (isResponseSuccess(responseBody, statusCode)) {
				onSendCertSigningRequestSuccess(responseBody, statusCode, error);
			} else {
				onEnrollmentServerResponseError(responseBody, statusCode, error);
				Logger.e(this, "Error getting response on Send Cert Signing Request", error);
			}
		}

		private void onSendCertSigningRequestSuccess(String responseBody, int statusCode, Exception error) {
			// Continue enrollment
			goToNextEnrollmentScreen_v3(responseBody);
		}
	}

	private boolean isResponseSuccess(String responseBody, int statusCode) {
		return statusCode == 200 && responseBody != null && !responseBody.isEmpty();
	}

	/**
	 * The CSR reply is passed on in "responseBody" together with the profile URL; "enrollment_url"
	 * is added only when this screen had one.
	 */
	private void goToNextEnrollmentScreen_v3(String responseBody) {
		Intent i = new Intent(EnrollmentWebView.this,
				EnrollTermsOfService.class);
		i.putExtra("enroll_profile_url", _certificateServerUrl);
		i.putExtra("responseBody", responseBody);
		if( _enrollmentUrl != null ) {
			i.putExtra("enrollment_url", _enrollmentUrl);
		}
		startActivity(i);
	}

	/**
	 * Shown after the root certificate is refused; pressing OK closes the enrollment activity.
	 */
	public static class CertRejectedDialog extends DialogFragment {
		/**
		 * DialogFragment needs a public no-argument constructor so the platform can recreate the
		 * dialog after a configuration change.
		 */
		public CertRejectedDialog() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomThemeDialog);
			builder.setTitle(R.string.cert_reject).setMessage(R.string.cert_reject_long)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Finishing the host activity ends the enrollment attempt; the dialog
							// is dismissed afterwards.
							EnrollmentWebView.CertRejectedDialog.this
									.getActivity().finish();
							dialog.dismiss();
						}
					});

			return builder.create();
		}
	}

}
