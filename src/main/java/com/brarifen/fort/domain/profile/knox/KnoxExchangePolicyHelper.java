/*
 * Confirmation activity for when an Exchange account with the same domain, user and host already
 * exists in the container. It rebuilds the policy from the Intent and shows a dialog that cannot
 * be cancelled. On Yes it deletes the old account, pauses a second, and adds the new one through
 * doAddExcangeAccount, using the keystore bytes when fromCert is set. Each button path ends by
 * broadcasting the outcome locally with the payload identifier and finishing the activity.
 */
package com.brarifen.fort.domain.profile.knox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.R;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

/**
 * Activity that asks user if do want to delete the old email account and install the one from the new profile.
 */
public class KnoxExchangePolicyHelper extends Activity {
	
	/**
	 * Kept as a field so onUserAction can tag every result broadcast with it.
	 */
	String identifier;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		identifier = getIntent().getStringExtra("identifier");
		final KnoxExchangePolicy kep = (KnoxExchangePolicy) getIntent().getSerializableExtra("policy");
		final String message = getIntent().getStringExtra("message");
		final long oldAccountId = getIntent().getLongExtra("oldAccountId", -1);
		final boolean fromCert = getIntent().getBooleanExtra("fromCert", false);
		final byte[] p12Keysore = getIntent().getByteArrayExtra("p12Keystore");
		// Needed because the policy's context is transient and null after deserialization, and
		// doAddExcangeAccount reads it.
		kep.setContext(getApplicationContext());
		
		final EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance(this);
		ExchangeAccountPolicy eap = null;
		if(DataUtil.isKnoxContainerConfigurationPresent()){
			eap = ekm.getKnoxContainerManager(AppManager.getInstance(getApplicationContext()).getAppConfig().getKnoxContainerId()).getExchangeAccountPolicy();
		}
				
		AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.CustomThemeDialog);
		b.setTitle("New exchange account");
		// Copy required because the anonymous listener can capture only effectively final locals,
		// and eap is reassigned.
		final ExchangeAccountPolicy finalEap = eap;
		// Because the dialog cannot be cancelled, dismissing it without a choice is not possible,
		// so one of the two buttons runs and sends a result.
		b.setMessage(message).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {

					// The old account is deleted first; if deletion fails, no new account is added
					// and failure is reported.
					boolean success = finalEap.deleteAccount(oldAccountId);
					Logger.d(this, "Deleted old account: " + oldAccountId);
					if (success) {
						finalEap.sendAccountsChangedBroadcast();
						try {
							// Short pause between deleting the old account and adding the new one
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						//Add new account

						final long cert;
						if (fromCert) {
							// The keystore bytes select the certificate branch, and
							// doAddExcangeAccount does not read the null filename and password.
							cert = kep.doAddExcangeAccount(finalEap, null, null, p12Keysore);
						} else {
							cert = kep.doAddExcangeAccount(finalEap, null, null, null);
						}
						if (cert >= 0) {
							//Send response
							KnoxExchangePolicyHelper.this.onUserAction(true, "");
							Logger.d(this, "Created new account: " + cert);
							finalEap.sendAccountsChangedBroadcast();
						} else {
							Logger.w(this, "Adding new account failed. API call failed.");
							KnoxExchangePolicyHelper.this.onUserAction(false, "Adding new account failed. API call failed.");
						}
					} else {
						Logger.w(this, "Deleting old account failed. API call failed.");
						KnoxExchangePolicyHelper.this.onUserAction(false, "Deleting old account failed. API call failed.");
					}
					KnoxExchangePolicyHelper.this.finish();
				} catch (Exception e) {
					Logger.e(this, "Adding new account failed. Cause:" + e.getMessage(), e);
					KnoxExchangePolicyHelper.this.onUserAction(false, "Adding new account failed. Cause:" + e.getMessage());
					KnoxExchangePolicyHelper.this.finish();
				}
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Logger.i(this, "User canceled adding new account");
				KnoxExchangePolicyHelper.this.onUserAction(false, "User canceled adding new account");
				KnoxExchangePolicyHelper.this.finish();
			}
		});
		AlertDialog alert = b.create();
		alert.show();

		
	}
	
	private void onUserAction(boolean successful, String reason){
		Intent intent = new Intent("com.brarifen.fort.intent.action.ON_USER_ACTION_DONE_EMAIL");
		intent.putExtra("actionSuccess", successful);
		intent.putExtra("identifier", identifier);
		intent.putExtra("errorReason", reason);
 		// LocalBroadcastManager delivers only inside this app. Receivers read actionSuccess,
 		// identifier and errorReason, and the reason is empty on success.
 		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        
	}
	

}
