// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
package com.samsung.android.knox.net.apn;

/**
 * An access point name to be created with ApnSettingsPolicy.createApnSettings().
 */
public class ApnSettings {

    public String name;
    public String apn;
    public String mcc;
    public String mnc;
    public String type;
    public String protocol;
    public String user;
    public String password;
    public int authType;
    public String server;
    public String proxy;
    public String mmsc;
    public String mmsProxy;
    public String mmsPort;
}
