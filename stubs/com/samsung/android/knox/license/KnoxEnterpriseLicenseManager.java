// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// Models a device whose licence server always refuses: every activation and deactivation is
// answered with a failed KNOX_LICENSE_STATUS broadcast; no licence ever becomes active.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

/**
 * Activates and deactivates Knox licence keys. The result arrives as a broadcast.
 */
public class KnoxEnterpriseLicenseManager {

    private static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    private static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    private static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    private static final int ERROR_INVALID_LICENSE = 201;
    private static final int ERROR_LICENSE_ACTIVATION_NOT_FOUND = 703;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    /**
     * The licence server refuses the key.
     */
    public void activateLicense(String licenseKey) {
        sendResult(ERROR_INVALID_LICENSE);
    }

    /**
     * There is no active licence to release.
     */
    public void deActivateLicense(String licenseKey) {
        sendResult(ERROR_LICENSE_ACTIVATION_NOT_FOUND);
    }

    private void sendResult(int errorCode) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_LICENSE_STATUS, "fail");
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE, errorCode);
        context.sendBroadcast(intent);
    }
}
