/*
 * Holds one certificate payload whose raw bytes come from the property map's PayloadContent entry,
 * and on undo removes the device certificate from the keystore. Tools checks a property map's
 * payload type against TYPE_BRARIFEN_SECURITY_CERTIFICATE.
 */
package com.brarifen.fort.domain.profile.policy.initial;

import android.content.Context;

import com.brarifen.fort.domain.profile.policy.AbstractPolicy;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.Map;

/**
 * Policy carrying a device identity certificate, recognised by the payload type
 * TYPE_BRARIFEN_SECURITY_CERTIFICATE.
 */
public class DeviceIdentityCertificatePolicy extends AbstractPolicy {
	public static final String TYPE_BRARIFEN_SECURITY_CERTIFICATE = "com.brarifen.security.cert";

	public DeviceIdentityCertificatePolicy(Map<String, Object> propertyMap) {
		super(propertyMap);
	}
	
	/**
	 * Returns the PayloadContent bytes, or an empty array when the entry is missing, so callers
	 * never get null. A value of any other type makes the cast throw ClassCastException.
	 */
	public byte[] getCertificate() {
		byte[] result = new byte[0];
		
		if (propertyMap.get("PayloadContent") != null) {
			result = (byte[]) propertyMap.get("PayloadContent"); 
		}

		return result;
	}
	
	/**
	 * Applying changes nothing on the device.
	 */
	public void applyPolicy(Context context) {
		
	}

	@Override
	public void undoPolicyAndRevertDeviceToDefaults(Context context) {
		// Removal is tried only when DataUtil.isEDMClassPresent reports true for this class's
		// loader. The entry removed is named by the CSR common name from the app config. Any
		// exception is logged and swallowed, so undo never fails.
		if (DataUtil.isEDMClassPresent(this.getClass().getClassLoader())) {
			Logger.i(this, "Removing certificate from keystore");
			try {
				CertificateManager.getInstance(context).removeCertificateFromKeystore(
						AppManager.getInstance(context).getAppConfig().getCSRCommonName(),
						1);
			} catch (Exception e) {
				Logger.e(this, "Failed to remove device certificate in keystore, cause:" + e.getMessage(), e);
			}
		}
		
	}

	@Override
	public Policy.InstallationMode getInstallMode() {
		return Policy.InstallationMode.SINGLE_INDEPENDENT;
	}
	
	//---------------------------------------------------------------
	// Utility class(es)
	//---------------------------------------------------------------
	
	public static class Tools {
		/**
		 * True only for a non-null payload type equal to TYPE_BRARIFEN_SECURITY_CERTIFICATE in any
		 * letter case. For example, "COM.BRARIFEN.SECURITY.CERT" matches and a null type gives
		 * false.
		 */
		public static boolean isDeviceIdCertificatePropertyMap(Map<String, Object> propertyMap) {
			boolean result = false;
			String policyType = getPayloadType(propertyMap);
			if (policyType != null && policyType.equalsIgnoreCase(TYPE_BRARIFEN_SECURITY_CERTIFICATE)) {
				result = true;
			}
			return result;
		}

	}
}
