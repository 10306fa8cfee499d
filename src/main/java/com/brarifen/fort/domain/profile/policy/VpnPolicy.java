/*
 * Turns a managed VPN payload into a working VPN setup once a certificate arrives. The entries of
 * its VendorConfig map are rendered as OpenVPN-style config text. That text is then written as a
 * .ovpn file under external storage Documents/OpenVpnConfig, or pushed as application restrictions
 * to the DE_BLINKT_OPENVPN app. For the one other supported subtype, a cpvpn: URI is launched
 * instead. applyPolicy and undoPolicyAndRevertDeviceToDefaults both save the Context in the
 * context field, and onCertificateReady and the private helpers read it from there, so they rely
 * on one of those two having run first. Outcomes go out through finishedSuccess or finishedError
 * under the policy identifier.
 */
package com.brarifen.fort.domain.profile.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;

import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.util.Alert;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class VpnPolicy extends AbstractPolicy implements CertificatePolicy.OnCertificateReadyListener {

	final public static String TYPE_VPN_POLICY = "com.apple.vpn.managed";

	final public static String OPEN_VPN_IDENTIFIER = "net.openvpn.openvpn";

	final public static String DE_BLINKT_OPENVPN = "de.blinkt.openvpn";

	/**
	 * Shared instance backed by an empty map, so every getter on it returns null.
	 */
	public final static VpnPolicy EMPTY = new VpnPolicy(new HashMap<String, Object>());

	public static class Tools {
		/**
		 * A map whose payload type is null is rejected, and the comparison with TYPE_VPN_POLICY
		 * ignores case.
		 */
		public static boolean isVpnPolicyMap(Map<String, Object> policyMap) {
			String type = getPayloadType(policyMap);

			return type != null && type.equalsIgnoreCase(TYPE_VPN_POLICY);
		}

		public static boolean isVpnPolicy(Policy policy) {
			String type = policy.getType();

			return type != null && type.equalsIgnoreCase(TYPE_VPN_POLICY);
		}
	}

	/**
	 * Separator written after every generated config line; it also replaces the literal
	 * two-character "\n" sequences inside the ca and tls-auth values.
	 */
	public static final String newline = System.getProperty("line.separator");

	/**
	 * Set on apply or undo and read later by the certificate callback, checkFolder's callers, the
	 * restriction helpers and startVpnApp.
	 */
	private Context context;

	public VpnPolicy(Map<String, Object> propertyMap) {
		super(propertyMap);
	}

	@Override
	public void undoPolicyAndRevertDeviceToDefaults(Context context) {
		Logger.d(this, "Undo policy.");
		this.context = context;

		// Requires VPNSubType in the payload, because type is dereferenced below without a null
		// check.
		String type = this.getVPNSubType();
		String UserDefinedName = "openVpnConfig";
		if (propertyMap.containsKey("UserDefinedName")) {
			UserDefinedName = getUserDefinedName();
		}

		if (type.equals(OPEN_VPN_IDENTIFIER)) {

			// Strips spaces the same way onCertificateReady does, so the same file name is
			// targeted; for example "Office VPN" becomes OfficeVPN.ovpn.
			String nameWithoutWhiteSpaces = UserDefinedName.replaceAll(" ", "");

			File outputDirectory = new File(Environment.getExternalStorageDirectory(), "Documents");
			outputDirectory = new File(outputDirectory, "OpenVpnConfig");
			File outputFile = new File(outputDirectory, nameWithoutWhiteSpaces + ".ovpn");
			// The delete result is ignored, so a file that is already gone causes no error.
			outputFile.delete();
		}

		if (type.equals(DE_BLINKT_OPENVPN)) {
			// This helper reports success or failure on its own.
			removeDeBlinktOpenVpnProfile();
		}

	}

	@Override
	public void applyPolicy(final Context context) {

		this.context = context;

		try {
			Logger.d(this, "Apply VPN Policy");
			// Success is reported at once; the VPN configuration itself is built only in
			// onCertificateReady.
			finishedSuccess(getIdentifier());
		} catch (Exception ex) {
			final String errorMessage = "Adding VPN policy failed. Cause: " + ex.getMessage();
			Logger.e(this, errorMessage, ex);
			finishedError(getIdentifier(),
					CommandError.createGeneralError(CommandError.DOMAIN_VPN, errorMessage));
		}
	}

	@Override
	public Policy.InstallationMode getInstallMode() {
		return InstallationMode.SINGLE_INDEPENDENT;
	}

	@Override
	public void onCertificateReady(final String alias, final String errorMessage, final byte[] certificate) {

		Logger.d(this, "VPN certificate is ready!");

		String error = null;

		// Only the certificate's presence is checked here; the generated configuration refers to
		// the key through alias.
		if (certificate == null) {

			finishedError(this.getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, "Certificate not recieved from server or error with CSR"));
			return;

		} else {

			@SuppressWarnings("unchecked")
			Map<String, Object> vendorConfig = (Map<String, Object>) this.propertyMap.get("VendorConfig");

			try {
				final String type = this.getVPNSubType();
				String UserDefinedName = "openVpnConfig";
				if (propertyMap.containsKey("UserDefinedName")) {
					UserDefinedName = getUserDefinedName();
				}

				if (type.equals(OPEN_VPN_IDENTIFIER) || type.equals(DE_BLINKT_OPENVPN)) {

					StringBuilder result = new StringBuilder();
					// Lines follow the map's iteration order, and ca and tls-auth are held back
					// for the end. A value of "NOARGS" emits the key alone, so
					// {"dev":"tun","client":"NOARGS"} gives "dev tun" and "client". A null value
					// makes requireNonNull throw, which ends in an error result.
					for (String key : vendorConfig.keySet()) {
						if (!key.equals("ca") && !key.equals("tls-auth")) {
							String value = Objects.requireNonNull(vendorConfig.get(key)).toString();
							if (value.equals("NOARGS")) {
								result.append(key).append(newline);
							} else {
								result.append(key).append(" ").append(value).append(newline);
							}
						}
					}

					// Emitted as an inline block. A value "A\nB", with a literal backslash-n,
					// becomes the lines <ca>, A, B, </ca>. A "NOARGS" value emits no block at all.
					if (vendorConfig.containsKey("ca")) {
						String value = Objects.requireNonNull(vendorConfig.get("ca")).toString();

						if (!value.equals("NOARGS")) {
							result.append("<ca>").append(newline);
							result.append(value.replace("\\n", newline)).append(newline);
							result.append("</ca>").append(newline);
						}
					}

					if (vendorConfig.containsKey("tls-auth")) {
						String value = Objects.requireNonNull(vendorConfig.get("tls-auth")).toString();

						if (!value.equals("NOARGS")) {
							result.append("<tls-auth>").append(newline);
							result.append(value.replace("\\n", newline)).append(newline);
							result.append("</tls-auth>").append(newline);
						}
					}

					if (type.equals(OPEN_VPN_IDENTIFIER)) {

						final String nameWithoutWhiteSpaces = UserDefinedName.replaceAll(" ", "");

						File outputDirectory = new File(Environment.getExternalStorageDirectory(), "Documents");
						outputDirectory = new File(outputDirectory, "OpenVpnConfig");
						// The return value is not used; the two folders are created one level at a
						// time, Documents first.
						checkFolder(outputDirectory);
						File outputFile = new File(outputDirectory, nameWithoutWhiteSpaces + ".ovpn");
						DataUtil.writeToFile(outputFile, result.toString());
						Alert.pushVpnAlert(context, Settings.System.DEFAULT_NOTIFICATION_URI, null, nameWithoutWhiteSpaces + ".ovpn");
					} else {

						// Returns early because setOpenVpnApplicationConfiguration reports its own
						// result; falling through would report a second success.
						setOpenVpnApplicationConfiguration(result.toString(), UserDefinedName, getUuId(), alias);
						return;
					}

				} else if (type.equals("com.checkpoint.CheckPoint-VPN.vpnplugin")) {

					// Values are read from VendorConfig (cn, fingerprint) and the VPN map
					// (OnDemandEnabled, OnDemandMatchDomainsAlways). OnDemandEnabled of 1 yields
					// yes, and any other number yields no. Domains are joined with "+", then every
					// space in the whole URI becomes "+": name "My VPN" with domains [a.com,
					// b.com] gives name=My+VPN and domainAlways=a.com+b.com. A missing key throws
					// and is caught below.
					final Uri uri = Uri.parse(("cpvpn:///?"
							+ "V1&name=" + this.getUserDefinedName()
							+ "&host=" + ((HashMap<?, ?>) propertyMap.get("VendorConfig")).get("cn").toString()
							+ "&fingerprint=" + ((HashMap<?, ?>) propertyMap.get("VendorConfig")).get("fingerprint").toString()
							+ "&tun=snx" // We only support SNX right now
							+ "&auth=Certificate" // We only support Certs right now
							+ "&onDemand=" + (((Integer) ((HashMap<?, ?>) propertyMap.get("VPN")).get("OnDemandEnabled")).intValue() == 1 ? "yes" : "no")
							+ "&domainAlways=" + TextUtils.join("+", (ArrayList<?>) ((HashMap<?, ?>) propertyMap.get("VPN")).get("OnDemandMatchDomainsAlways"))).replace(" ", "+"));

					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(uri);
					// Success is reported once the activity has been started, not when that app
					// finishes.
					context.startActivity(intent);
				} else {
					finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_VPN,
							"Unsupported VPN subtype. Supported types are: com.checkpoint.CheckPoint-VPN.vpnplugin and net.openvpn.openvpn"));
					return;
				}

			} catch (final Exception ex) {
				Logger.e(this, "Exception: ", ex);
				// The exception text is reported under DOMAIN_CERTIFICATE by the check that
				// follows.
				error = "VPN profile failed. Cause: " + ex.getMessage();
			}
		}


		if (error != null) {
			finishedError(this.getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_CERTIFICATE, error));
		} else {
			finishedSuccess(this.getIdentifier());

		}
	}

	/**
	 * Returns true whenever storage reports mounted or mounted read-only; the mkdir results are
	 * not checked, so true does not prove the folders exist.
	 */
	private Boolean checkFolder(final File folder) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			final File path = new File(Environment.getExternalStorageDirectory(), "Documents");
			if (!path.exists()) {
				path.mkdir();
			}
			if (!folder.exists()) {
				folder.mkdir();
			}
			return true;
		}
		return false;
	}

	/**
	 * The fallbacks are 0, false and "" when a key is missing; a value of another type throws
	 * ClassCastException.
	 */
	private int getIntValue(final String key) {
		final Integer value = (Integer) this.propertyMap.get(key);
		return (value != null) ? value : 0;
	}

	private boolean getBooleanValue(final String key) {
		final Boolean value = (Boolean) this.propertyMap.get(key);
		return (value != null) ? value : false;
	}

	private String getStringValue(final String key) {
		final String value = (String) this.propertyMap.get(key);
		return (value != null) ? value : "";
	}

	public String getUserDefinedName() {
		return (String) propertyMap.get("UserDefinedName");
	}

	public String getVPNSubType() {
		return (String) propertyMap.get("VPNSubType");
	}

	/**
	 * Returns the app's current configuration list copied into an array one slot longer, leaving
	 * the last slot null for a new entry. With two existing bundles the result has length 3 and
	 * index 2 is null. A missing list, or any exception, yields a single null slot.
	 */
	private Bundle[] getExistingVpnConfigs(DevicePolicyManager dpm, ComponentName admin) {
		try {
			Bundle applicationRestrictions = dpm.getApplicationRestrictions(admin, DE_BLINKT_OPENVPN);
			Parcelable[] vpnConfigurationList = applicationRestrictions.getParcelableArray("vpn_configuration_list");

			if (vpnConfigurationList != null) {
				return Arrays.copyOf(vpnConfigurationList, vpnConfigurationList.length + 1, Bundle[].class);
			} else {
				return new Bundle[1];
			}
		} catch (Exception e) {
			return new Bundle[1];
		}
	}

	private void setOpenVpnApplicationConfiguration(final String ovpnConfig, final String name, final String uuId, final String certificateAlias) {

		// The installed check comes first, so no restrictions are written for an absent app.
		final boolean isAppInstalledOnDevice = DataUtil.isAppInstalled(context, DE_BLINKT_OPENVPN);

		if (!isAppInstalledOnDevice) {
			finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_VPN, "The " + DE_BLINKT_OPENVPN + " application is not installed on the device"));
		} else {

			// Setting another app's restrictions through DevicePolicyManager needs device-owner or
			// profile-owner status.
			if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {

				try {
					DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

					ComponentName deviceAdminReceiverClassName = new ComponentName(context, BrariFenDeviceAdminReceiver.class);

					//ovpn restriction list
					Bundle ovpnRestrictions = new Bundle();
					// The bundle holds exactly one configuration, and defaultprofile points to
					// that configuration's uuid.
					ovpnRestrictions.putString("version", "1");
					Bundle restrictionsBundle = new Bundle();
					restrictionsBundle.putString("uuid", uuId);
					restrictionsBundle.putString("name", name);
					restrictionsBundle.putString("ovpn", ovpnConfig);
					restrictionsBundle.putString("certificate_alias", certificateAlias);
					Bundle[] restrictions = new Bundle[]{restrictionsBundle};
					ovpnRestrictions.putParcelableArray("vpn_configuration_list", restrictions);
					ovpnRestrictions.putString("defaultprofile", uuId);
					ovpnRestrictions.putBoolean("screenoffpausevpn", true);

					// setApplicationRestrictions replaces the app's whole restrictions bundle, so
					// any configuration set earlier this way is overwritten.
					dpm.setApplicationRestrictions(deviceAdminReceiverClassName, DE_BLINKT_OPENVPN, ovpnRestrictions);

					startVpnApp(DE_BLINKT_OPENVPN);

					finishedSuccess(getIdentifier());

				} catch (Exception e) {
					Logger.e(this, "Adding OpenVpn profile failed, cause: " + e.getMessage());
					finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_VPN, e.getMessage()));
				}
			} else {
				finishedError(getIdentifier(),
						CommandError.createGeneralError(CommandError.DOMAIN_VPN, "The policy is for Android enterprise devices only."));
			}
		}
	}

	private void removeDeBlinktOpenVpnProfile() {
		if (DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) {
			try {
				DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

				ComponentName deviceAdminReceiverClassName = new ComponentName(context, BrariFenDeviceAdminReceiver.class);

				//ovpn restriction list
				Bundle ovpnRestrictions = new Bundle();
				// The configurations are cleared by writing an empty list rather than by removing
				// the restrictions bundle.
				ovpnRestrictions.putParcelableArray("vpn_configuration_list", new Bundle[0]);
				ovpnRestrictions.putString("version", "1");

				dpm.setApplicationRestrictions(deviceAdminReceiverClassName, DE_BLINKT_OPENVPN, ovpnRestrictions);

				startVpnApp(DE_BLINKT_OPENVPN);

				finishedSuccess(getIdentifier());

			} catch (Exception e) {
				Logger.e(this, "Removing DeBlinkt OpenVpn profile failed, cause: " + e.getMessage());
				finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_VPN, e.getMessage()));
			}
		} else {
			finishedError(getIdentifier(),
					CommandError.createGeneralError(CommandError.DOMAIN_VPN, "The policy is for Android enterprise devices only."));
		}
	}

	/**
	 * Uses EnterpriseDeviceManager when DataUtil reports it is present. Otherwise the package's
	 * launch intent is used, and a package without one is skipped silently.
	 */
	private void startVpnApp(String applicationIdentifier) {
		if (DataUtil.isSamsungSafePresent()) {
			EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
			edm.getApplicationPolicy().startApp(applicationIdentifier, null);
		} else {
			PackageManager manager = context.getPackageManager();
			Intent i = manager.getLaunchIntentForPackage(applicationIdentifier);
			if (i != null) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}
	}
}
