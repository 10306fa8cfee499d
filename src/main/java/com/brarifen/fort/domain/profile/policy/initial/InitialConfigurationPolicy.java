/*
 * Applies and reverts the device's initial server configuration. The constructor copies five
 * entries of the property map into fields once, filling in defaults for missing keys. applyPolicy
 * writes those fields into the shared AppConfig, sets the enrollment URL and time through
 * DataUtil, and resets the command executor's configuration. Undo writes fixed defaults, clears
 * the check-in flag and resets the app to its initial state. Validators matches property maps
 * whose payload type is COM_APPLE_MDM.
 */
package com.brarifen.fort.domain.profile.policy.initial;

import android.content.Context;

import com.brarifen.fort.domain.profile.policy.AbstractPolicy;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.service.CommandExecutorService;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.DeviceInfoUtil;

import java.util.Map;

public class InitialConfigurationPolicy extends AbstractPolicy{ 
	public static final String COM_APPLE_MDM = "com.apple.mdm";

	/**
	 * These fields are a snapshot taken in the constructor, so later changes to propertyMap are
	 * not seen here.
	 */
	private Integer _accessRights;
	private String _checkInUrl;
	private boolean _checkoutWhenRemoved;
	private String _serverUrl;
	private boolean _signMessage;
	
	public InitialConfigurationPolicy(Map<String, Object> propertyMap) {
		super(propertyMap);
		initAllValues();
	}
	
	/**
	 * A missing key falls back to 0, false or the empty string. For example, a map without
	 * CheckOutWhenRemoved gives false.
	 */
	private void initAllValues() {
		_accessRights = getIntValue("AccessRights");
		_checkInUrl = getStringValue("CheckInURL");
		_checkoutWhenRemoved = getBooleanValue("CheckOutWhenRemoved");
		_serverUrl = getStringValue("ServerURL");
		_signMessage = getBooleanValue("SignMessage");
	}

	@Override
	public void undoPolicyAndRevertDeviceToDefaults(Context context) {
		AppManager appM = AppManager.getInstance(context.getApplicationContext());
		AppConfig appConfig = appM.getAppConfig();

		// These are fixed reset values. Checkout-when-removed becomes true here, whereas a payload
		// that lacks the key applies false. The check-in URL is left as it is.
		appConfig.setAccessRights(0);
		appConfig.setDoCheckoutWhenRemoved(true);
		appConfig.setServerUrl("");
		appConfig.setSignMessage(false);
		appConfig.setEnrollemntUrl("NotAvailable");
		appConfig.setEnrollemntTime(0L);
		appConfig.setEnrollmentCompleted(false);
		
		appM.setIsCheckedIn(false);
		
		// This runs last, after every AppConfig default above has been written.
		appM.resetAppToInitialState(true, true, AppManager.CheckOutTopic.GENERAL_CHECKOUT);
	}

	public void applyPolicy(Context context) {
		AppManager appM = AppManager.getInstance(context.getApplicationContext());
		AppConfig appConfig = appM.getAppConfig();

		appConfig.setAccessRights(_accessRights);		
		appConfig.setCheckInUrl(_checkInUrl);
		appConfig.setDoCheckoutWhenRemoved(_checkoutWhenRemoved);		
		appConfig.setServerUrl(_serverUrl);
		appConfig.setSignMessage(_signMessage);
		// The enrollment URL and time are set by DataUtil from the context, not from the payload.
		DataUtil.checkAndSetEnrollmentUrl(context);
		DataUtil.checkAndSetEnrollmentTime(context);

		// The reset runs after the new values are stored in AppConfig. The executor is looked up
		// with this device's id.
		CommandExecutorService.getInstance(context, DeviceInfoUtil.getDeviceId(context)).resetConfiguration();
	}
	
	@Override
	public Policy.InstallationMode getInstallMode() {
		return Policy.InstallationMode.SINGLE_INDEPENDENT;
	}
	
	/**
	 * Never null, because getIntValue returns 0 for a missing key.
	 */
	public Integer getAccessRights() {
		return _accessRights;
	}
	public String getCheckInUrl() {
		return _checkInUrl;
	}
	public boolean isCheckoutWhenRemoved() {
		return _checkoutWhenRemoved;
	}
	public String getServerUrl() {
		return _serverUrl;
	}
	public boolean isSignMessage() {
		return _signMessage;
	}
	
	/**
	 * Each of the three readers gives a default for a missing key (0, false or ""). Each throws
	 * ClassCastException when the stored value has another type, for example AccessRights stored
	 * as a String.
	 */
	private int getIntValue(String key) {
		Integer accessRights = (Integer) propertyMap.get(key);
		int result = 0;
		
		if (accessRights != null) {
			result = accessRights;
		}
		
		return result;
	}
	
	private boolean getBooleanValue(String key) {
		Boolean checkoutWhenRemoved = (Boolean) propertyMap.get(key);
		boolean result = false;
		
		if (checkoutWhenRemoved != null) {
			result = checkoutWhenRemoved;
		}
		
		return result;
	}

	private String getStringValue(String key) {
		String stringValue = (String) propertyMap.get(key);
		String result = "";
		
		if (stringValue!= null) {
			result = stringValue;
		}
		
		return result;
	}

	//---------------------------------------------------------------
	// Validation class(es)
	//---------------------------------------------------------------
	
	public static class Validators {
		/**
		 * True only when the payload type equals COM_APPLE_MDM, ignoring case. A null type gives
		 * false.
		 */
		public static boolean isDeviceIdCertificate(Map<String, Object> propertyMap) {
			boolean result = false;
			String policyType = getPayloadType(propertyMap);
			if (policyType != null && policyType.equalsIgnoreCase(COM_APPLE_MDM)) {
				result = true;
			}
			return result;
		}
	}
}
