/*
 * Static wrapper around the platform WifiManager that builds network configurations per security
 * type and adds, connects and removes networks. It keeps the stored "SSID:networkId" entries in
 * AppConfig in step with those changes. setPlatformWiFiManager must run before the other methods,
 * because each of them dereferences the shared platformManager. Adding a network goes through one
 * builder per type and then saveNetwork, which turns the radio on, registers the config, rewrites
 * the stored entry and saves the platform configuration. The three public network methods are
 * synchronized on the class, so their read-modify-write of the stored entries runs one call at a
 * time.
 */
package com.brarifen.fort.domain.helpers;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.brarifen.fort.domain.WiFiNetwork;
import com.brarifen.fort.exception.WiFiException;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppConfigRepository;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WiFiManager
{
	public static final String TAG = "WiFiManager";

	/**
	 * Shared by every method; set through setPlatformWiFiManager and left unchanged by later calls
	 * once it is non-null.
	 */
	private static WifiManager platformManager;

	private WiFiManager() {}

	/**
	 * Maps the type string to a builder: WPA and WPA2 share one builder, and "Any" sets both PSK
	 * and WEP fields. Any other value, including null, throws WiFiException. Returns the id from
	 * saveNetwork, which is -1 when WiFi could not be enabled or the platform rejected the config.
	 */
	public static synchronized int addWiFiNetwork(WiFiNetwork wiFiNetwork) throws WiFiException
	{
		if ("WEP".equals(wiFiNetwork.getNetworkType())) return addWepConfig(wiFiNetwork);
		else if ("WPA".equals(wiFiNetwork.getNetworkType())) return addWpaConfig(wiFiNetwork);
		else if ("WPA2".equals(wiFiNetwork.getNetworkType())) return addWpaConfig(wiFiNetwork);
		else if ("None".equals(wiFiNetwork.getNetworkType())) return addOpenConfig(wiFiNetwork);
		else if ("Any".equals(wiFiNetwork.getNetworkType())) return addAnyConfig(wiFiNetwork);
		else throw new WiFiException("Unkonwn netowrk type: " + wiFiNetwork.getNetworkType());
	}

	public static synchronized boolean removeWiFiNetwork(String networkSSID)
	{
		Logger.d(TAG, "Removing network config...");
		boolean networkRemoved = false;
		AppConfig appConfig = AppManager.getInstance().getAppConfig();
		// Read before scanning so the fallback branch below can remove by the stored id when the
		// platform lists no configured networks.
		int networkId = appConfig.getWifiIdBySsid(networkSSID);

		List<WifiConfiguration> configuredNetworks = platformManager.getConfiguredNetworks();
		if(configuredNetworks != null && !configuredNetworks.isEmpty())
		{
			for(WifiConfiguration wifiConfiguration : configuredNetworks)
			{
				// Platform SSIDs carry surrounding double quotes, so the plain name is wrapped
				// before comparing; only the first match is removed.
				if(wifiConfiguration.SSID != null && wifiConfiguration.SSID.equals("\"" + networkSSID + "\""))
				{
					networkRemoved = platformManager.removeNetwork(wifiConfiguration.networkId);
					if(networkRemoved)
					{
						// The stored entry is rebuilt as "SSID:id" from the AppConfig id, e.g.
						// "Home:12", not from the platform id that was just removed.
						appConfig.removeWiFiId(networkSSID+":"+networkId);
					}
					Logger.d(TAG, "remove Network returned " + networkRemoved);
					// The non-short-circuit & makes saveConfiguration run even when removal
					// failed; the result is true only if both calls succeed.
					return (networkRemoved & platformManager.saveConfiguration());
				}
			}
		}
		else
		{
			// With no configured networks visible, removal falls back to the id kept in AppConfig.
			networkRemoved = platformManager.removeNetwork(networkId);
			if(networkRemoved)
			{
				appConfig.removeWiFiId(networkSSID+":"+networkId);
			}
			Logger.d(TAG, "remove Network returned " + networkRemoved);
			return (networkRemoved & platformManager.saveConfiguration());
		}

		// Reached when networks are listed but none matches the SSID, which is reported as
		// success.
		return true;
	}

	public static synchronized void connectWiFiNetwork(String networkSSID, int networkId)
	{
		Logger.d(TAG, "Connecting to WiFi network......");

		// -1 means the caller has no id, so the SSID is searched among the configured networks.
		// Enabling is attempted only when the radio is already on, and the loop stops at the first
		// match whether or not it enabled anything.
		if(networkId == -1)
		{
			List<WifiConfiguration> configuredNetworks = platformManager.getConfiguredNetworks();
			if(configuredNetworks == null) return;

			for(WifiConfiguration wifiConfiguration : configuredNetworks)
			{
				Logger.d(TAG, "Checking SSID: " + wifiConfiguration.SSID);

				if(wifiConfiguration.SSID != null && wifiConfiguration.SSID.equals("\"" + networkSSID + "\""))
				{
					if(platformManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
					{
						Logger.d(TAG, "enableNetwork: " + platformManager.enableNetwork(wifiConfiguration.networkId, true));
					}
					break;
				}
			}

		}
		else
		{
			// A known id is enabled directly, with no radio-state check, and the result is not
			// inspected.
			platformManager.enableNetwork(networkId, true);
		}

	}

	// statics
	public static void setPlatformWiFiManager(WifiManager platformWiFiManager)
	{
		// Keeps the first non-null manager; later calls are ignored once one is stored.
		if(platformManager == null) platformManager = platformWiFiManager;
	}

	// private section
	private static int addOpenConfig(WiFiNetwork wiFi)
	{
		Logger.d(TAG, "Calling addOpenConfig...");

		WifiConfiguration wifiConfig = new WifiConfiguration();
		// WifiConfiguration expects a plain-text SSID wrapped in double quotes.
		wifiConfig.SSID = "\"" + wiFi.getNetworkSSID() + "\"";
		wifiConfig.hiddenSSID = wiFi.isHiddenSSID();
		wifiConfig.priority = 40;
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		return saveNetwork(wiFi.getNetworkSSID(), wifiConfig);
	}

	private static int addWepConfig(WiFiNetwork wiFi)
	{
		Logger.d(TAG, "Calling addWepConfig...");

		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = "\"" + wiFi.getNetworkSSID() + "\"";
		wifiConfig.hiddenSSID = wiFi.isHiddenSSID();
		wifiConfig.priority = 40;
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		// The password goes in WEP key slot 0, and wepTxKeyIndex points the transmit key at that
		// slot.
		wifiConfig.wepKeys[0] = "\"" + wiFi.getNetworkPass() + "\"";
		wifiConfig.wepTxKeyIndex = 0;

		return saveNetwork(wiFi.getNetworkSSID(), wifiConfig);
	}

	private static int addAnyConfig(WiFiNetwork wiFi)
	{
		Logger.d(TAG, "Calling addWpaConfig...");

		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = "\"" + wiFi.getNetworkSSID() + "\"";
		wifiConfig.hiddenSSID = wiFi.isHiddenSSID();
		wifiConfig.priority = 40;
		// Allows both WPA-PSK and no key management, sets the WEP group ciphers as well, and fills
		// both preSharedKey and wepKeys[0] from the same password.
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		wifiConfig.preSharedKey = "\"" + wiFi.getNetworkPass() + "\"";
		wifiConfig.wepKeys[0] = "\"" + wiFi.getNetworkPass() + "\"";
		wifiConfig.wepTxKeyIndex = 0;

		return saveNetwork(wiFi.getNetworkSSID(), wifiConfig);
	}

	private static int addWpaConfig(WiFiNetwork wiFi)
	{
		Logger.d(TAG, "Calling addWpaConfig...");

		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = "\"" + wiFi.getNetworkSSID() + "\"";
		wifiConfig.hiddenSSID = wiFi.isHiddenSSID();
		wifiConfig.priority = 40;
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		// A quoted preSharedKey is taken as a text passphrase, not as a hex key.
		wifiConfig.preSharedKey = "\"" + wiFi.getNetworkPass() + "\"";

		return saveNetwork(wiFi.getNetworkSSID(), wifiConfig);
	}

	private static int saveNetwork(String networkSSID, WifiConfiguration wifiConfig)
	{
		int netId = -1;
		// When the radio cannot be turned on, this returns -1 without touching AppConfig.
		if(enableWifiOnDevice())
		{
			netId = platformManager.addNetwork(wifiConfig);

			AppConfig appConfig = AppManager.getInstance().getAppConfig();
			Set<String> wifiids = appConfig.getWiFiIds();

			// Drops every stored entry for this SSID, then records "SSID:netId",
			// e.g. "Home:12". The entry is written even when addNetwork returned -1.
			Iterator<String> iterator = wifiids.iterator();
			while(iterator.hasNext())
			{
				String id = iterator.next();
				if(AppConfigRepository.isWifiIdOf(id, networkSSID)) {
					iterator.remove();
				}

			}

			wifiids.add(networkSSID + ":" + netId);
			// The edited set is written back explicitly so AppConfig stores the replacement entry.
			appConfig.setWiFiIds(wifiids);

			Logger.d(TAG, "addNetwork: networkID=" + netId);

			if(netId != -1)
			{
				boolean result = platformManager.saveConfiguration();
				Logger.d(TAG, "saveConfiguration: " + result);

				// From Android Q (API 29) on, a false saveConfiguration is only logged; on older
				// releases it throws.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
					if(!result) throw new WiFiException("Saving WiFi network failed");
			}
		}

		return netId;
	}

	private static boolean enableWifiOnDevice()
	{
		// If WiFi is already on, this returns true at once without toggling it.
		if(!platformManager.isWifiEnabled())
		{
			boolean result = platformManager.setWifiEnabled(true);
			Logger.d(TAG, "wifiManager.enableWifiOnDevice: " + result);

			if(result)
			{
				// Wait up to 50 * 100 ms for the radio to leave the enabling state
				for(int count = 0; platformManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING && count < 50; count++)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Restores the interrupt flag for the caller and stops waiting early.
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}

		// The state is read again, so a radio still enabling after the wait counts as not enabled.
		return platformManager.isWifiEnabled();
	}
}
