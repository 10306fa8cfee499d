/*
 * Applies one device setting per command, chosen by the "Item" of the first entry in the
 * "Settings" parameter list. The items are managed app configuration, Knox data or voice roaming,
 * wallpaper, location service, Bluetooth, backup service, and cross-profile contact or data
 * sharing. Most branches return a plain CommandResult directly. The wallpaper path instead runs
 * every entry through the static DoSetting, which fills a per-item response map that the closing
 * SettingsResult carries. Location handling shares a static broadcast receiver with
 * startHomeActivity: turning location on registers the receiver, and turning it off unregisters
 * it.
 */
package com.brarifen.fort.domain.command.request;

import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Bundle;

import com.brarifen.fort.activities.Home;
import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.command.result.SettingsResult;
import com.brarifen.fort.service.CommandExecutorService;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.AppConfigHelper;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.GeofenceSettings;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.lockscreen.LockscreenOverlay;
import com.samsung.android.knox.restriction.RoamingPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class SettingsCommand extends Command
{
	/**
	 * Entries of the "Settings" parameter, each a map with an "Item" key; only the first entry
	 * picks the branch in doExecute.
	 */
	private List<Map<String, Object>> _deviceSettingsNames;
	/**
	 * Per-item outcomes filled by DoSetting and returned in a SettingsResult; only the wallpaper
	 * path ever adds to it.
	 */
	private Map<String, Object> _deviceSettingsResponses;
	/**
	 * Static so a later command can unregister the same instance. On a location provider change,
	 * while the config still asks for location, it calls startHomeActivity to get location
	 * switched back on.
	 */
	public static BroadcastReceiver locationModeChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
			if (appConfig.isLocationServiceNeeded()) {
				startHomeActivity(context);
			}
		}
	};

	public SettingsCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
		super(id, deviceId, commandParamsMap);
		// Reads the setting list eagerly so doExecute can check for a missing or empty list before
		// dispatching.
		this._deviceSettingsNames = getAllSettings();
		this._deviceSettingsResponses = new HashMap<String, Object>();
	}

	@Override
	protected CommandResult doExecute(Context context) {
		AppConfig appConfig = AppManager.getInstance(context).getAppConfig();
		// A missing or empty list yields an ERROR SettingsResult with an empty response map.
		if ((this._deviceSettingsNames == null) || (this._deviceSettingsNames.isEmpty())) {
			return new SettingsResult(this.id, Status.ERROR, this.deviceId, this._deviceSettingsResponses);
		}
		Map<String, Object> setting = this._deviceSettingsNames.get(0);
		// The branches are checked in order against the first entry's "Item". An item matching
		// none of them, or a branch that does not return, ends at the ACKNOWLEDGED SettingsResult
		// at the end.
		if (setting.get("Item").equals("ApplicationConfiguration")) {
			// Gated by the access-right check with value 4096; failing it blocks the configuration
			// without touching any app.
			if (!AccessRights.checkAccessRight(context, 4096))
				return new CommandResult(this.id, Status.ERROR_COMMAND_IS_NOT_ALLOWED, this.deviceId);
			String appIdentifier = AppConfigHelper.getAppIdentifier(setting);

			// The whole command property map becomes the managed configuration JSON, from which
			// the service intent and the configuration bundle are derived below.
			JSONObject jsonappConfig = new JSONObject(this.propertyMap);
			if (!GetManagedApplicationFeedbackCommand.isAppExists(context, appIdentifier))
				return new CommandResult(this.id, Status.ERROR_NO_APPLICATION_ON_DEVICE, this.deviceId);
			try {
				// The geofence app is prepared before its configuration is saved and pushed.
				if (appIdentifier.equals(GeofenceSettings.GEOFENCE_IDENTIFIER))
					GeofenceSettings.prepareGeofenceApp(context);
				AppConfigHelper.saveConfigToPrefs(context, appIdentifier, jsonappConfig);

				// build service intent for application
				Intent serviceIntent = AppConfigHelper.getAppBrarifenServiceIntent(appIdentifier, jsonappConfig);

				// extract app configuration Bundle from JSON managed config object
				JSONObject appConfigBundle = AppConfigHelper.getAppConfiguration(jsonappConfig);

				AppConfigHelper.setApplicationConfiguration(context, appConfigBundle, serviceIntent, appIdentifier);
			}
			catch (Exception exp) {
				// On any failure, the error result is sent immediately through the command
				// executor service as well as being returned.
				CommandResult result = new CommandResult(this.id, Status.ERROR, this.deviceId);
				result.addErrorInChain(CommandError.createGeneralError(
						CommandError.DOMAIN_GENERAL, exp.toString()));

				CommandExecutorService instance = CommandExecutorService.getInstance(context, this.deviceId);
				instance.sendCommandResult(result);
				return result;
			}
			return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
		}
		if (setting.get("Item").equals("DataRoaming")) {
			// Roaming control needs the Samsung enterprise classes; without them the command
			// reports ERROR_SAMSUNG_ONLY.
			if (DataUtil.isEDMClassPresent(getClass().getClassLoader())) {
				RoamingPolicy mRoamPolicy = EnterpriseDeviceManager.getInstance(context).getRoamingPolicy();
				// Only a Boolean true enables roaming data; another value, such as the string
				// "true", falls through to disabling it.
				if (setting.get("Enabled").equals(true)) {
					try {
						mRoamPolicy.setRoamingData(true);
						return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
					}
					catch (Exception e) {
						return new CommandResult(this.id, Status.ERROR, this.deviceId);
					}
				}
				try {
					mRoamPolicy.setRoamingData(false);
					return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
				}
				catch (Exception e) {
					return new CommandResult(this.id, Status.ERROR, this.deviceId);
				}
			}
			return new CommandResult(this.id, Status.ERROR_SAMSUNG_ONLY, this.deviceId);
		}
		// Same pattern as data roaming, applied to voice calls while roaming.
		if (setting.get("Item").equals("VoiceRoaming")) {
			if (DataUtil.isEDMClassPresent(getClass().getClassLoader())) {
				RoamingPolicy mRoamPolicy = EnterpriseDeviceManager.getInstance(context).getRoamingPolicy();
				if (setting.get("Enabled").equals(true)) {
					try {
						mRoamPolicy.setRoamingVoiceCalls(true);
						return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
					}
					catch (Exception e) {
						return new CommandResult(this.id, Status.ERROR, this.deviceId);
					}
				}
				try {
					mRoamPolicy.setRoamingVoiceCalls(false);
					return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
				}
				catch (Exception e) {
					return new CommandResult(this.id, Status.ERROR, this.deviceId);
				}
			}
			return new CommandResult(this.id, Status.ERROR_SAMSUNG_ONLY, this.deviceId);
		}

		if (setting.get("Item").equals("Wallpaper")) {
			// The access-right check with value 2048 gates wallpaper changes; failing it returns
			// an MDM-domain error.
			if (!AccessRights.checkAccessRight(context, 2048)) {
				CommandResult result = new CommandResult(this.id, Status.ERROR, this.deviceId);

				result.addErrorInChain(CommandError.createGeneralError(
						CommandError.DOMAIN_MCMDM, "The MDM server is not authorised to perform this operation."));

				return result;
			}

			// Unlike the other branches, this one processes every listed entry, not only the
			// first, and does not return here. Control falls past the later checks to the
			// SettingsResult holding the per-item responses. For example, entries Wallpaper and
			// Bluetooth yield Wallpaper reported as ACKNOWLEDGED and Bluetooth as NotAvailable.
			doAllSettings(context);
		}

		if (setting.get("Item").equals("LocationService")) {
			// SDK_INT above Q means API 30 or later; there a device owner switches location on or
			// off itself through the device policy manager.
			if (DataUtil.isDeviceOwner(context) && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
				ComponentName mAdminName = getComponentName(context);
				DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);
				if (setting.get("Enabled").equals(true)) {
					try {
						// The flag is saved before location is enabled and the receiver
						// registered, so the receiver, once registered, sees location as needed.
						appConfig.setIsLocationServiceNeeded(true);
						mDevicePolicyManager.setLocationEnabled(mAdminName, true);
						// Registering on the application context keeps the receiver alive after
						// the context passed to this command goes away.
						context.getApplicationContext().registerReceiver(locationModeChangeReceiver,
								new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
						return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
					}
					catch (Exception e) {
						return new CommandResult(this.id, Status.ERROR, this.deviceId);
					}
				}
				appConfig.setIsLocationServiceNeeded(false);
				try {
					// Unregistering a receiver that is not registered throws
					// IllegalArgumentException, so the failure is only printed and location is
					// still switched off.
					context.getApplicationContext().unregisterReceiver(locationModeChangeReceiver);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				mDevicePolicyManager.setLocationEnabled(mAdminName, false);
				return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
			}
			// Without device-owner control, enabling only records the need, listens for provider
			// changes and calls startHomeActivity, which opens Home when location is off.
			if (setting.get("Enabled").equals(true)) {
				try {
					appConfig.setIsLocationServiceNeeded(true);
					context.getApplicationContext().registerReceiver(locationModeChangeReceiver,
							new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
					startHomeActivity(context);
					return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
				}
				catch (Exception e) {
					return new CommandResult(this.id, Status.ERROR, this.deviceId);
				}
			}
			try {
				// The flag is cleared before unregistering, so it is false even if the unregister
				// throws.
				appConfig.setIsLocationServiceNeeded(false);
				context.getApplicationContext().unregisterReceiver(locationModeChangeReceiver);
				return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
			}
			catch (Exception e) {
				CommandResult result = new CommandResult(this.id, Status.ERROR, this.deviceId);
				result.addErrorInChain(CommandError.createGeneralError(
						CommandError.DOMAIN_MCMDM, e.getMessage()));
			}
		}
		if (setting.get("Item").equals("Bluetooth")) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// The boolean from enable() or disable() decides between ACKNOWLEDGED and ERROR;
			// exceptions also give ERROR.
			if (setting.get("Enabled").equals(true)) {
				try {
					if (mBluetoothAdapter.enable()) {
						return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
					}
					return new CommandResult(this.id, Status.ERROR, this.deviceId);
				}
				catch (Exception e) {
					return new CommandResult(this.id, Status.ERROR, this.deviceId);
				}
			}
			try {
				if (mBluetoothAdapter.disable()) {
					return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
				}
				return new CommandResult(this.id, Status.ERROR, this.deviceId);
			}
			catch (Exception e) {
				return new CommandResult(this.id, Status.ERROR, this.deviceId);
			}
		}

		if (Objects.equals(setting.get("Item"), "BackupService")) {
			// Needs device or profile owner on API 26 or later. On success there is no return, so
			// the outcome is the final ACKNOWLEDGED SettingsResult.
			if ((DataUtil.isDeviceOwner(context) || DataUtil.isProfileOwner(context)) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
				ComponentName mAdminName = new ComponentName(context, BrariFenDeviceAdminReceiver.class);

				// Objects.equals with true means only a Boolean true enables backup; a missing
				// "Enabled" key disables it.
				dpm.setBackupServiceEnabled(mAdminName, Objects.equals(setting.get("Enabled"), true));
			} else {
				return new CommandResult(this.id, Status.ERROR_ANDROID_ENTERPRISE_ONLY, this.deviceId);
			}
		}

		if (Objects.equals(setting.get("Item"), "AllowCrossProfileContactManagement")) {
			ComponentName mAdminName = getComponentName(context);
			DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);

			// A Boolean true lifts all three restrictions: cross-profile contact search,
			// cross-profile caller ID and Bluetooth contact sharing. Any other value imposes all
			// three.
			if (Objects.equals(setting.get("Enabled"), true)) {
				try {
					mDevicePolicyManager.setCrossProfileContactsSearchDisabled(mAdminName, false);
					mDevicePolicyManager.setCrossProfileCallerIdDisabled(mAdminName, false);
					mDevicePolicyManager.setBluetoothContactSharingDisabled(mAdminName, false);
				} catch (Exception e) {
					return new CommandResult(this.id, Status.ERROR, this.deviceId);
				}
			} else {
				try {
					mDevicePolicyManager.setCrossProfileContactsSearchDisabled(mAdminName, true);
					mDevicePolicyManager.setCrossProfileCallerIdDisabled(mAdminName, true);
					mDevicePolicyManager.setBluetoothContactSharingDisabled(mAdminName, true);
				} catch (Exception e) {
					return new CommandResult(this.id, Status.ERROR, this.deviceId);
				}
			}

			return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
		}

		if (Objects.equals(setting.get("Item"), "AllowCrossProfileDataManagement")) {
			ComponentName mAdminName = getComponentName(context);
			DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);

			if (Objects.equals(setting.get("Enabled"), true)) {
				try {
					// Media filter: content-scheme VIEW intents for video and audio types.
					IntentFilter mediaSharingFilter = new IntentFilter(Intent.ACTION_VIEW);
					mediaSharingFilter.addCategory(Intent.CATEGORY_DEFAULT);
					mediaSharingFilter.addDataScheme("content");
					mediaSharingFilter.addDataType("video/*");
					mediaSharingFilter.addDataType("audio/*");

					// Document filter: VIEW intents with content or file URIs for application
					// types.
					IntentFilter documentSharingFilter = new IntentFilter(Intent.ACTION_VIEW);
					documentSharingFilter.addCategory(Intent.CATEGORY_DEFAULT);
					documentSharingFilter.addDataScheme("content");
					documentSharingFilter.addDataScheme("file");
					documentSharingFilter.addDataType("application/*");

					// The two flags together let matching intents resolve from either profile to
					// the other.
					mDevicePolicyManager.addCrossProfileIntentFilter(mAdminName, mediaSharingFilter,
							DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED | DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
					mDevicePolicyManager.addCrossProfileIntentFilter(mAdminName, documentSharingFilter,
							DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED | DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);

                    // The config flag is set only after both filters have been added.
                    appConfig.setIsCrossProfileDataManagementAllowed(true);
				} catch (Exception e) {
					return new CommandResult(this.id, Status.ERROR, this.deviceId);
				}
			} else {
				try {
					// Clears every cross-profile intent filter this admin has added, not just the
					// two above.
					mDevicePolicyManager.clearCrossProfileIntentFilters(mAdminName);
                    appConfig.setIsCrossProfileDataManagementAllowed(false);
				} catch (Exception e) {
					return new CommandResult(this.id, Status.ERROR, this.deviceId);
				}
			}

			return new CommandResult(this.id, Status.ACKNOWLEDGED, this.deviceId);
		}

		return new SettingsResult(this.id, Status.ACKNOWLEDGED, this.deviceId, this._deviceSettingsResponses);
	}

	private void doAllSettings(Context context) {
		Iterator<Map<String, Object>> settingsI = this._deviceSettingsNames.iterator();
		while (settingsI.hasNext()) {
			DoSetting(settingsI.next(), this._deviceSettingsResponses, context);
		}
	}

	private List<Map<String, Object>> getAllSettings() {
		Map<String, Object> params = getCommandParamsMap();
		return (List)params.get("Settings");
	}

	/**
	 * Applies one setting entry and records its outcome under the item name in toreport, which it
	 * also returns. Only "Wallpaper" is handled; any other item is recorded as "NotAvailable".
	 * Failures are logged, recorded as NotAvailable and reset the Knox lock-screen wallpaper.
	 */
	public static Map<String, Object> DoSetting(Map<String, Object> toset, Map<String, Object> toreport, Context context)
	{
		String setting = toset.get("Item").toString();
		Logger.d("GotSettingsCommand", "Doing setting: " + setting);
		String[] alowedSettings = { "Wallpaper" };

		if (!Arrays.asList(alowedSettings).contains(setting)) {
			toreport.put(setting, "NotAvailable");
		} else {
			if (setting.equals("Wallpaper")) {
				try {
					// The image must arrive as a byte array; a null image is treated as a failure.
					byte[] imageBytes = (byte[])toset.get("Image");
					if (imageBytes == null) {
						throw new RuntimeException("Image not found!");
					}
					// "Where" selects the targets: 1 takes the lock-screen branch, 2 the
					// home-screen branch and 3 both. For example, 3 with Samsung SAFE present and
					// no device owner writes the Knox file and then sets the home bitmap. Any
					// other value sets nothing but still reports ACKNOWLEDGED.
					int where = Integer.parseInt(toset.get("Where").toString());

					// lock screen wallpaper through Knox, only when not device owner
					if (((where == 1) || (where == 3)) && DataUtil.isSamsungSafePresent()
							&& !DataUtil.isDeviceOwner(context)) {
						// Knox takes a file path, so the bytes go to a cache file first; the
						// finally block closes the stream even if the write fails.
						File tmp = new File(context.getCacheDir(), "temp.jpg");
						FileOutputStream fout = new FileOutputStream(tmp);
						try {
							fout.write(imageBytes, 0, imageBytes.length);
						} finally {
							fout.close();
						}

						EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
						LockscreenOverlay lsm = edm.getLockscreenOverlay();

						// A non-zero return from Knox counts as failure.
						if (lsm.setWallpaper(tmp.getAbsoluteFile().toString()) != 0) {
							throw new RuntimeException("LockScreen set failed!");
						}
					}

					// home screen wallpaper
					if ((where == 2) || (where == 3)) {
						// decodeByteArray returns null for bytes it cannot decode, which is turned
						// into an exception so the catch reports it.
						Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

						if (bitmap == null) {
							throw new RuntimeException("Could not decode wallpaper.");
						}

						WallpaperManager.getInstance(context).setBitmap(bitmap);
					}

					toreport.put(setting, Status.ACKNOWLEDGED.toString());
				} catch (Exception e) {
					Logger.w("SettingsCommand", "Could not set settings for: " + setting, e);
					toreport.put(setting, "NotAvailable");
					// Resetting the Knox lock-screen wallpaper covers partial changes, such as a
					// lock screen that was set before decoding the home bitmap failed.
					EnterpriseDeviceManager.getInstance(context).getLockscreenOverlay().resetWallpaper();
				}
			}
		}

		return toreport;
	}

	/**
	 * Acts only when location is off. A device owner on API 30 or later turns it on directly;
	 * otherwise Home is started with LocationServiceStatus set to true.
	 */
	public static void startHomeActivity(Context context)
	{
		if (!DataUtil.isLocationEnabled(context)) {
			if (DataUtil.isDeviceOwner(context) && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
				ComponentName mAdminName = new ComponentName(context, BrariFenDeviceAdminReceiver.class);
				((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setLocationEnabled(mAdminName, true);
			} else {
				Intent intent = new Intent(context, Home.class);
				intent.putExtra("LocationServiceStatus", true);
				// NEW_TASK is required to start an activity from a non-activity context such as a
				// receiver; CLEAR_TASK makes Home the only activity in that task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}
		}
	}
}
