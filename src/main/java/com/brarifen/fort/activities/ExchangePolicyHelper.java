/*
 * Asks the user whether to replace an existing Exchange account, then does the work through the
 * enterprise device manager's Exchange account policy. The account details arrive as intent
 * extras. On Yes, the old account id is deleted and a new account is built and added, either with
 * plain settings or with the keystore bytes and the stored keystore password. Each outcome,
 * including a No, is reported through onUserAction as a local broadcast that carries the request
 * identifier, and then the activity finishes.
 */
package com.brarifen.fort.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.R;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

public class ExchangePolicyHelper extends Activity {
	/**
	 * Kept as a field because onUserAction, which runs from the dialog listeners, sends it back in
	 * every result broadcast.
	 */
	String identifier;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 identifier=getIntent().getStringExtra("identifier");
		String displayName=getIntent().getStringExtra("displayName");
		String emailAddress=getIntent().getStringExtra("emailAddress");
		String easUser=getIntent().getStringExtra("easUser");
		String easDomain=getIntent().getStringExtra("easDomain");
		String serverAddress=getIntent().getStringExtra("serverAddress");
		String serverPassword=getIntent().getStringExtra("serverPassword");
		// Defaults when an extra is absent: SSL on, a sync lookback of 5, an old account id of -1,
		// and non-certificate mode.
		Boolean ssl=getIntent().getBooleanExtra("ssl",true);
		Integer numDaysToSync=getIntent().getIntExtra("numDaysToSync",5);
		long accountIdOld=getIntent().getLongExtra("accountIdOld",-1);
		boolean fromCert = getIntent().getBooleanExtra("fromCert",false);
		byte[] p12Keysore=getIntent().getByteArrayExtra("p12Keystore");
		// Read up front from the app config; only the certificate branch uses it.
		final String password= AppManager.getInstance(this).getAppConfig().getKeystorePassword();

		Logger.d(this,"Found old email accout: "+ displayName + " "+emailAddress+
				" "+easUser+" "+easDomain+" "+serverAddress+" "
				+ssl+" "+numDaysToSync+" "+ accountIdOld);
		final ExchangeAccountPolicy eap = EnterpriseDeviceManager.getInstance(this).getExchangeAccountPolicy();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomThemeDialog);
		alertDialogBuilder.setTitle("New exchange account");
		// With setCancelable(false) the dialog closes only through Yes or No, and both paths end
		// by finishing the activity.
		alertDialogBuilder.setMessage("Account already exists. Delete the old one?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
						boolean accountDeleted=eap.deleteAccount(accountIdOld);
						Logger.d(this,"Deleting old account");
						// If deletion returns false, nothing is added and a failure result is
						// broadcast before the activity finishes.
						if (accountDeleted) {
							// The change is announced first, and then this thread waits one second
							// before the replacement account is built.
							eap.sendAccountsChangedBroadcast();
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
			}

							long accId;
							// Both branches set the same basic fields. The certificate branch also
							// sets schedule and sync options, attaches the keystore bytes and
							// password, and sets vibrate-always to false instead of true.
							if (!fromCert) {
								ExchangeAccount newExchangeAccount = new ExchangeAccount(
										emailAddress, easUser, easDomain, serverAddress, serverPassword);

								newExchangeAccount.displayName = displayName;
								newExchangeAccount.syncLookback = numDaysToSync;
								newExchangeAccount.syncInterval = 5;
								newExchangeAccount.isDefault = false;
								newExchangeAccount.protocolVersion = "12.0";
								newExchangeAccount.signature = "";
								newExchangeAccount.emailNotificationVibrateAlways = true;
								newExchangeAccount.useSSL = ssl;
								newExchangeAccount.acceptAllCertificates = false;
								newExchangeAccount.serverPathPrefix = "";
								accId = eap.addNewAccount(newExchangeAccount);
							} else {
								ExchangeAccount newExchangeAccount = new ExchangeAccount(emailAddress, easUser, easDomain, serverAddress, serverPassword);
								newExchangeAccount.displayName = displayName;
								newExchangeAccount.syncLookback = numDaysToSync;
								newExchangeAccount.syncInterval = 5;
								newExchangeAccount.isDefault = false;
								newExchangeAccount.protocolVersion = "12.0";
								newExchangeAccount.signature = "";
								newExchangeAccount.emailNotificationVibrateAlways = false;
								newExchangeAccount.useSSL = ssl;
								newExchangeAccount.acceptAllCertificates = false;
								newExchangeAccount.serverPathPrefix = "";
								newExchangeAccount.peakStartTime = 480;
								newExchangeAccount.peakEndTime = 1020;
								newExchangeAccount.peakDays = 62;
								newExchangeAccount.offPeak = -2;
								newExchangeAccount.roamingSchedule = 0;
								newExchangeAccount.isNotify = true;
								newExchangeAccount.syncContacts = 1;
								newExchangeAccount.syncCalendar = 1;
								newExchangeAccount.certificateData = p12Keysore;
								newExchangeAccount.certificatePassword = password;
								accId = eap.addNewAccount(newExchangeAccount);
							}

							// A non-negative id from addNewAccount counts as success; a negative
							// id is reported as an API failure.
							if (accId >= 0) {
								onUserAction(true, "");
								Logger.d(this,"Created new account: " + accId);

								// Stores the user, domain and server joined with no separator; for
								// example, user jo, domain corp and server srv are stored as
								// "jocorpsrv".
								AppManager.getInstance(ExchangePolicyHelper.this).getAppConfig().setEmailAddedViaMdm(easUser+easDomain+serverAddress);
								eap.sendAccountsChangedBroadcast();
							} else {
								Logger.w(this,"Adding new account failed. API call failed.");
								onUserAction(false, "Adding new account failed. API call failed.");
							}
						} else {
							Logger.w(this,"Deleting old account failed.");
							onUserAction(false, "Deleting old account failed.");
						}
							// An exception skips this finish; the catch below finishes after
							// sending its failure broadcast.
							finish();
					} catch (Exception ex) {
							Logger.e(this,"Adding new account failed. Cause:" + ex.getMessage(), ex);
							onUserAction(false, "Adding new account failed. Cause:" + ex.getMessage());
							finish();
						}


					}
				});

		// Declining reports failure with its reason and finishes without touching any account.
		alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.i(this,"User canceled adding new account");
				onUserAction(false, "User canceled adding new account");
				finish();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * The result is sent only inside this process through LocalBroadcastManager, so a receiver has
	 * to be registered locally for the ON_USER_ACTION_DONE_EMAIL action. The errorReason extra is
	 * empty on success.
	 */
	private void onUserAction(boolean success, String errorReason) {
		Intent intent = new Intent("com.brarifen.fort.intent.action.ON_USER_ACTION_DONE_EMAIL");
		intent.putExtra("actionSuccess", success);
		intent.putExtra("identifier", identifier);
		intent.putExtra("errorReason", errorReason);

		// Broadcast the Intent.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
