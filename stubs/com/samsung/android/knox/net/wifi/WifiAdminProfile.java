// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
package com.samsung.android.knox.net.wifi;

/**
 * A Wi-Fi network to be installed with WifiPolicy.setWifiProfile().
 */
public class WifiAdminProfile {

    public String ssid;
    public String security;
    public String password;
    public String userIdentity;
    public String phase2;
    public String caCertificate;
    public String clientCertification;
}
