// Stand-in for the Samsung Knox SDK (not available here); not the real SDK.
// No container exists and no Knox licence is active: getContainers() is empty, creating,
// removing, locking or querying a container throws SecurityException; the policy getters return
// policy objects whose calls throw SecurityException in turn.
package com.samsung.android.knox.container;

import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Creation, removal and policies of a Knox container.
 */
public class KnoxContainerManager {

    private static final String NO_LICENCE = "KnoxContainerManager requires an active Knox licence";

    public static int createContainer(String type) {
        throw new SecurityException(NO_LICENCE);
    }

    public static int removeContainer(int containerId) {
        throw new SecurityException(NO_LICENCE);
    }

    /**
     * IDs of the containers on the device: none.
     */
    public static List<Integer> getContainers() {
        return new ArrayList<>();
    }

    public int getStatus() {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean lock() {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean unlock() {
        throw new SecurityException(NO_LICENCE);
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return new BasePasswordPolicy();
    }

    public BrowserPolicy getBrowserPolicy() {
        return new BrowserPolicy();
    }

    public CertificatePolicy getCertificatePolicy() {
        return new CertificatePolicy();
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return new CertificateProvisioning();
    }

    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return new ContainerConfigurationPolicy();
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return new ExchangeAccountPolicy();
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy();
    }

    public RCPPolicy getRCPPolicy() {
        return new RCPPolicy();
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }
}
