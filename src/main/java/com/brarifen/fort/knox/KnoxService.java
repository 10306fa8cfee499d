/*
 * Wraps Samsung Knox calls for license activation, for one container whose id is kept in
 * AppConfig, and for a license probe. The first getInstance call creates the single instance,
 * which keeps that first Context. createContainer saves the new id later, from a broadcast.
 * removeContainer, lockContainer, unlockContainer, resetKnoxPassword and enableFCMPushService read
 * that id back from AppConfig, so they act on whatever id was last saved. Container methods other
 * than removeContainer return false without calling Knox when
 * DataUtil.isKnoxContainerConfigurationPresent reports false.
 */
package com.brarifen.fort.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.brarifen.fort.exception.KnoxException;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

public class KnoxService {

	/**
	 * License keys. PROD_KEY_LEGACY, PROD_KEY and DEV_KEY feed the activation methods below. None
	 * of them is final, so assignments made elsewhere change what gets activated.
	 */
	public static String KNOX_DEV_KEY = "YOUR_KNOX_DEV_LICENSE_KEY";
	public static String PROD_KEY_LEGACY = "YOUR_LEGACY_PROD_LICENSE_KEY";
	public static String PROD_KEY = "YOUR_PROD_LICENSE_KEY";
	public static String DEV_KEY = "YOUR_DEV_LICENSE_KEY";

	private static KnoxService instance;
	private Context context;

	/**
	 * Creates the instance on first use. A Context passed on a later call is ignored, because the
	 * first one is kept.
	 */
	public static KnoxService getInstance(Context context) {
		if (instance == null) {
			instance = new KnoxService(context);
		}
		return instance;
	}

	private KnoxService(Context context) {
		this.context = context;
	}
	
	/**
	 * Activates the key the caller supplies with KnoxEnterpriseLicenseManager, unlike the two
	 * methods below, which pick a key field.
	 */
	public void activateKnoxLicence(String key) {
		KnoxEnterpriseLicenseManager.getInstance(context)
		.activateLicense(key);
	}

	/**
	 * Uses the older EnterpriseLicenseManager with PROD_KEY_LEGACY.
	 */
	public void activateSafeLegacyLicence() {
		EnterpriseLicenseManager.getInstance(context)
		.activateLicense(PROD_KEY_LEGACY);
	}
	
	/**
	 * Picks DEV_KEY when the app config is in debug mode and PROD_KEY otherwise. For example,
	 * getDebugMode() returning true activates DEV_KEY.
	 */
	public void activateSafeLicence(AppConfig appConfig) {
		KnoxEnterpriseLicenseManager kelm = KnoxEnterpriseLicenseManager.getInstance(context);
		if (appConfig.getDebugMode()) {
			kelm.activateLicense(DEV_KEY);
		} else {
			kelm.activateLicense(PROD_KEY);
		}
	}

	/**
	 * Requests a container named "knox-b2b" and returns true as soon as the request is accepted.
	 * The container id is saved only when the status broadcast arrives. Returns false without any
	 * Knox call when the container configuration is absent.
	 */
	public boolean createContainer() {

		if (DataUtil.isKnoxContainerConfigurationPresent()) {
			Logger.d(this, "Knox v2.0 container craetion starting...");
			try {
				int mRequestid = KnoxContainerManager.createContainer("knox-b2b");

				final AppManager appM = AppManager.getInstance(context);
				final AppConfig appConfig = appM.getAppConfig();

				// A negative request id means the request was refused. It is checked before the
				// receiver is registered, so no listener is left waiting.
				if (mRequestid < 0) {
					throw new KnoxException("Could not perform Knox action, cause: requestId = " + mRequestid);
				}
				Logger.d(this, "Container creation in progress with id:" + mRequestid);


				// The receiver captures this value to match an incoming broadcast against this
				// request.
				final int requestIdFinal = mRequestid;
				
				IntentFilter intentFilter = new IntentFilter();
				// Either action delivers the status, and the receiver treats both alike.
				intentFilter.addAction("com.samsung.android.knox.intent.action.CONTAINER_CREATION_STATUS");
				intentFilter.addAction("com.samsung.knox.container.creation.status");

				BroadcastReceiver mContainerCreationStatus = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {

						Logger.d(this, "KnoxContainerManager.ACTION_CONTAINER_CREATION_STATUS.onReceive()");

						// These defaults apply when the intent has no extras. A request id of -1
						// can never equal requestIdFinal, because negative ids were rejected
						// above, so such an intent is ignored.
						int requestId = -1;
						int statusCode = -1014;

						Bundle extras = intent.getExtras();
						if (extras != null) {
							requestId = extras.getInt("requestId");
							statusCode = extras.getInt("code");
						}

						// Check requestId to see if we've saved the requestId
						// returned by KPM API createContainer
						if (requestIdFinal != requestId) {
							Logger.w(this, "Intent belongs to another MDM or a fake Intent.");
							return;
						}

						
						// A non-negative code is the new container's id and is saved for the other
						// methods. For example, code 150 stores 150, while the default -1014 is
						// only logged.
						if(statusCode >= 0){
							Logger.i(this, "Knox container creation OK, statusCode/ID: " + statusCode);
							appConfig.setKnoxContainerId(statusCode);
						} else {					
							Logger.e(this, "Knox container creation failed, statusCode: " + statusCode);
						}
						
						// The receiver removes itself after the matching broadcast, so only one
						// result is handled. The IllegalArgumentException thrown when it is no
						// longer registered is printed and swallowed.
						try {
							context.unregisterReceiver(this);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					} 
				};
				// Only a sender that holds Knox's container permission is heard.
				context.registerReceiver(mContainerCreationStatus, intentFilter, "com.samsung.android.knox.permission.KNOX_CONTAINER", null);
			} catch(SecurityException e) {
				// Only a SecurityException is turned into a KnoxException here. Other runtime
				// exceptions pass through unchanged.
				throw new KnoxException("Could not perform Knox action, cause: " + e.getMessage(), e);
			}
			return true;

		} else {
			return false;
		}
	}
	
	/**
	 * Removes the container whose id is saved in AppConfig. Unlike the other container methods, it
	 * does not check DataUtil.isKnoxContainerConfigurationPresent first. On status 0 the saved id
	 * becomes -1. Any other status or exception ends in a KnoxException, so the method never
	 * returns false.
	 */
	public boolean removeContainer() {
		Logger.d(this, "Knox v2.0 - removeContainer() ");
		final AppManager appM = AppManager.getInstance(context);
		final AppConfig appConfig = appM.getAppConfig();

		int containerId = appConfig.getKnoxContainerId();

		try {
            int statusCode = KnoxContainerManager.removeContainer(containerId);
            
            if (statusCode == 0) { // this happen if success
    			appConfig.setKnoxContainerId(-1);
            } else {
                throw new KnoxException("Container removal failed. Error Code: " + statusCode);
            }
		} catch (Exception e) {
			Logger.e(this, "Could not remove container, cause: " +  e);
			// The KnoxException thrown just above for a non-zero status is caught here too. It is
			// rethrown as it is rather than wrapped a second time.
			if (e instanceof KnoxException) {
				throw (KnoxException) e;
			} else {
				throw new KnoxException("Could not perform Knox action, cause: " + e.getMessage(), e);
			}
		} 

		return true;
	}

	/**
	 * Throws KnoxException when containerExists reports the saved container missing, and otherwise
	 * returns the result of Knox's lock call. Failures are wrapped the same way as in
	 * removeContainer.
	 */
	public boolean lockContainer() throws KnoxException {

		if (DataUtil.isKnoxContainerConfigurationPresent()) {
			Logger.d(this, "Knox v2.0 - lockContainer() ");
			final AppManager appM = AppManager.getInstance(context);
			final AppConfig appConfig = appM.getAppConfig();

			int containerId = appConfig.getKnoxContainerId();

			if (!containerExists()) {
				throw new KnoxException("Container does not exist.");
			}

			boolean result = false;

			try {
				result = EnterpriseKnoxManager.getInstance(context).getKnoxContainerManager(containerId).lock();
			} catch (Exception e) {
					Logger.e(this, "Could not lock container, cause: " +  e);
					if (e instanceof KnoxException) {
						throw (KnoxException) e;
					} else {
						throw new KnoxException("Could not perform Knox action, cause: " + e.getMessage(), e);
					}
			} 
			return result;

		} else {
			return false; //(disabled)
		}

	}

	/**
	 * Same checks and error handling as lockContainer, but calls unlock.
	 */
	public boolean unlockContainer() {

		if (DataUtil.isKnoxContainerConfigurationPresent()) {
			Logger.d(this, "Knox v2.0 - unlockContainer() ");
			final AppManager appM = AppManager.getInstance(context);
			final AppConfig appConfig = appM.getAppConfig();

			int containerId = appConfig.getKnoxContainerId();

			if (!containerExists()) {
				throw new KnoxException("Container does not exist.");
			}

			boolean result = false;

			try {
				result = EnterpriseKnoxManager.getInstance(context).getKnoxContainerManager(containerId).unlock();
			} catch (Exception e) {
				Logger.e(this, "Could not unlock container, cause: " +  e);
				if (e instanceof KnoxException) {
					throw (KnoxException) e;
				} else {
					throw new KnoxException("Could not perform Knox action, cause: " + e.getMessage(), e);
				}
			} 
			return result;

		} else {
			return false; //(disabled)
		}
	}

	/**
	 * True only when Knox's container list is non-null and contains the saved id. For example,
	 * after removeContainer has stored -1, the result is false unless Knox lists -1.
	 */
	public boolean containerExists() throws KnoxException {

		if (DataUtil.isKnoxContainerConfigurationPresent()) {
			Logger.d(this, "Knox v2.0 - containerExists() ");

			final AppManager appM = AppManager.getInstance(context);
			final AppConfig appConfig = appM.getAppConfig();

			int containerId = appConfig.getKnoxContainerId();

			boolean result = false;

			try {
				Logger.d(this, "Checking does container exist with ID: " + containerId);
				Logger.d(this, "Containers: " + KnoxContainerManager.getContainers());
				
				result = (KnoxContainerManager.getContainers() != null && KnoxContainerManager.getContainers().contains(containerId));
				
				
			} catch (Exception e) {
				Logger.e(this, "Could not obtain container information, cause: " + e.getMessage(), e);
				if (e instanceof KnoxException) {
					throw (KnoxException) e;
				} else {
					throw new KnoxException("Could not perform Knox action, cause: " + e.getMessage(), e );
				}
			} 
			return result;
		} else {
			return false; //(disabled)
		}
	}

	/**
	 * Resets the container password through its ContainerConfigurationPolicy, with the same
	 * existence check and error wrapping as lockContainer.
	 */
	public boolean resetKnoxPassword() throws KnoxException {

		if (DataUtil.isKnoxContainerConfigurationPresent()) {
			Logger.d(this, "Knox v2.0 - resetKnoxPassword() ");
			final AppManager appM = AppManager.getInstance(context);
			final AppConfig appConfig = appM.getAppConfig();

			int containerId = appConfig.getKnoxContainerId();

			if (!containerExists()) {
				throw new KnoxException("Container does not exist.");
			}

			boolean result = false;

			try {
				ContainerConfigurationPolicy passwordPolicy =
						EnterpriseKnoxManager
						.getInstance(context)
						.getKnoxContainerManager(containerId)
						.getContainerConfigurationPolicy();

				result = passwordPolicy.resetContainerPassword();
			} catch (Exception e) {
					Logger.e(this, "Could not lock container, cause: " +  e);
					if (e instanceof KnoxException) {
						throw (KnoxException) e;
					} else {
						throw new KnoxException("Could not perform Knox action, cause: " + e.getMessage(), e);
					}
			} 
			return result;

		} else {
			return false; //(disabled)
		}

	}

	/**
	 * Probes the license by calling a SystemManager method: getMacAddress above API level 19, and
	 * setToastEnabledState(true) at 19 or below. A call that returns normally gives true. Any
	 * exception, including one from getAPILevel, gives false.
	 */
	public static boolean isKnoxLicenseActive() {

		try {
			int apiLevel = EnterpriseDeviceManager.getAPILevel();
			SystemManager sysMgr = CustomDeviceManager.getInstance().getSystemManager();

			if (apiLevel > 19) {
				sysMgr.getMacAddress();
			} else {
				sysMgr.setToastEnabledState(true);
			}

			return true;

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Enables com.google.android.gms inside the saved container if it is disabled, and does
	 * nothing when containerExists is false. A SecurityException while checking or enabling is
	 * printed and swallowed, but a KnoxException from containerExists propagates.
	 */
	public void enableFCMPushService() {
		if (containerExists()) {
			final AppManager appM = AppManager.getInstance(context);
			final AppConfig appConfig = appM.getAppConfig();

			int containerId = appConfig.getKnoxContainerId();

			KnoxContainerManager knoxContainer = EnterpriseKnoxManager
					.getInstance(context)
					.getKnoxContainerManager(containerId);

			ApplicationPolicy appPolicy;
			appPolicy = knoxContainer.getApplicationPolicy();

			try {
				if (!appPolicy.getApplicationStateEnabled("com.google.android.gms")) {
					appPolicy.setEnableApplication("com.google.android.gms");
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}
}
