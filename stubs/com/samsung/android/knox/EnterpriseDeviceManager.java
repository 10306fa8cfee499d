// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// Models a Samsung device whose Knox licence was never activated: the API level is real, the
// policy objects can be obtained, but every licensed call on them throws SecurityException.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinventory.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.lockscreen.LockscreenOverlay;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

/**
 * Entry point of the device-wide Knox policies.
 */
public class EnterpriseDeviceManager {

    /** Knox 3.7. */
    private static final int KNOX_API_LEVEL = 33;

    private EnterpriseDeviceManager() {
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager();
    }

    /**
     * The level is fixed here, while the Knox SDK reports the Knox API level of the device it runs
     * on, so any code that branches on the level always takes the same branch under this stub.
     */
    public static int getAPILevel() {
        return KNOX_API_LEVEL;
    }

    public void setAdminRemovable(boolean removable) {
        throw new SecurityException("EnterpriseDeviceManager.setAdminRemovable requires an active Knox licence");
    }

    public ApnSettingsPolicy getApnSettingsPolicy() {
        return new ApnSettingsPolicy();
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }

    public BluetoothPolicy getBluetoothPolicy() {
        return new BluetoothPolicy();
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return new CertificateProvisioning();
    }

    public DateTimePolicy getDateTimePolicy() {
        return new DateTimePolicy();
    }

    public DeviceInventory getDeviceInventory() {
        return new DeviceInventory();
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return new DeviceSecurityPolicy();
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return new ExchangeAccountPolicy();
    }

    public KioskMode getKioskMode() {
        return new KioskMode();
    }

    public LocationPolicy getLocationPolicy() {
        return new LocationPolicy();
    }

    public LockscreenOverlay getLockscreenOverlay() {
        return new LockscreenOverlay();
    }

    public MultiUserManager getMultiUserManager() {
        return new MultiUserManager();
    }

    public NfcPolicy getNfcPolicy() {
        return new NfcPolicy();
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return new PhoneRestrictionPolicy();
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    public RoamingPolicy getRoamingPolicy() {
        return new RoamingPolicy();
    }

    public WifiPolicy getWifiPolicy() {
        return new WifiPolicy();
    }
}
