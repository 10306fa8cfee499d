// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
package com.samsung.android.knox;

/**
 * Identifies an application by package name and optional signature.
 */
public class AppIdentity {

    private final String packageName;
    private final String signature;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }
}
