package com.brarifen.fort.domain;

/**
 * One WiFi network from a WiFi payload: SSID, password, security type ("WEP", "WPA", "WPA2",
 * "None" or "Any"), hidden flag and auto-join flag.
 */
public class WiFiNetwork {

    private String networkSSID;
    private String networkPass;
    private String networkType;
    private boolean hiddenSSID;
    private boolean autoJoin;

    public WiFiNetwork() {
    }

    public String getNetworkSSID() {
        return networkSSID;
    }

    public void setNetworkSSID(String networkSSID) {
        this.networkSSID = networkSSID;
    }

    public String getNetworkPass() {
        return networkPass;
    }

    public void setNetworkPass(String networkPass) {
        this.networkPass = networkPass;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public boolean isHiddenSSID() {
        return hiddenSSID;
    }

    public void setHiddenSSID(boolean hiddenSSID) {
        this.hiddenSSID = hiddenSSID;
    }

    public void setAutoJoin(boolean autoJoin) {
        this.autoJoin = autoJoin;
    }
}
