/*
 * Receives license status broadcasts under four actions: two for the SAFE license and two for the
 * Knox license, each with a newer and an older "edm" name. SAFE results are written to AppConfig
 * as a status description and a timestamp. Knox results are only logged. A Knox error code of 0 or
 * below relaunches the app's launch activity, but only while AppConfig marks a Knox activation as
 * in progress.
 */
package com.brarifen.fort.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarifen.fort.domain.LicenceStatus;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Logger;

public class LicenseChangeReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		AppManager appM = AppManager.getInstance(context);
		Logger.d(this, "License changed intent recieved");

		AppConfig appConfig = appM.getAppConfig();

		if (intent.getAction().equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {

			String actualString =
					intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");

			// A missing error code reads as -1. The checks below count only codes above 0 as
			// errors, so -1 passes as success.
			Integer intErrCode =
					intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", -1);

			// The stored status comes from LicenceStatus.fromCode, so it follows the error code,
			// not the status text in actualString.
			appConfig.setSafeLicenceStatus(LicenceStatus.fromCode(intErrCode).getDescription());
			appConfig.setLastLicenceChangeTimestamp(System.currentTimeMillis());

			String logMessage = "SAFE licence activation: " + actualString;
			// Only positive codes are appended. For example, code 201 logs "...; error code: 201",
			// while 0 or -1 log the status alone.
			if (intErrCode > 0) {
				logMessage = logMessage + "; error code: " + intErrCode;
			}
			
			Logger.d(this, logMessage);

		} else if(intent.getAction().equals("edm.intent.action.license.status")) {
			
			// Same handling as the branch above, but with the older edm extra names.
			String actualString =
					intent.getStringExtra("edm.intent.extra.license.status");

			Integer intErrCode =
					intent.getIntExtra("edm.intent.extra.license.errorcode", -1);

			appConfig.setSafeLicenceStatus(LicenceStatus.fromCode(intErrCode).getDescription());
			appConfig.setLastLicenceChangeTimestamp(System.currentTimeMillis());

			String logMessage = "SAFE licence activation: " + actualString;
			if (intErrCode > 0) {
				logMessage = logMessage + "; error code: " + intErrCode;
			}
			
			Logger.d(this, logMessage);
			
			
			
		} else if (intent.getAction().equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {

			String actualString =
					intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");

			Integer intErrCode =
					intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1);

			String logMessage = "KNOX licence activation: " + actualString;
			// This first log line has no error code. When the code is positive it is logged again
			// below with the code appended, so a failure produces two lines.
			Logger.d(this, logMessage);
			if (intErrCode > 0) {
				logMessage = logMessage + "; error code: " + intErrCode;
			} else {
				// An error code of 0, or a missing code read as -1, counts as success here and may
				// relaunch the app.
				startHomeActivity(context, appConfig);
			}
			
			Logger.d(this, logMessage);
			
			
		} else if(intent.getAction().equals("edm.intent.action.knox_license.status")) {
			// The older Knox action logs the status and code together. It relaunches on the same
			// condition, a code of 0 or below, and never writes to AppConfig.
			String actualString =
					intent.getStringExtra("edm.intent.extra.knox_license.status");

			Integer intErrCode =
					intent.getIntExtra("edm.intent.extra.knox_license.errorcode", -1);
			
			Logger.d(this, "Knox licence status: " + actualString + "; Error code: " + intErrCode);
			if (intErrCode <= 0) {
				startHomeActivity(context, appConfig);
			}
			
		}

	}

	/**
	 * Acts only while AppConfig marks a Knox activation as in progress. It records that step 2 was
	 * reached, then starts this app's launch intent with FLAG_ACTIVITY_CLEAR_TOP. That flag brings
	 * an existing instance of the activity to the top and finishes the activities above it.
	 */
	private void startHomeActivity(Context context, AppConfig appConfig) {
		if (appConfig.isKnoxActivationInProgress()) {
			appConfig.setKnoxActivationStep2(true);
			Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		}
	}

}
