/*
 * Adds one bookmark to the Knox container's browser on apply and removes it on undo, using the URL
 * and Label values from the payload map. Both paths find the container from the id in the app
 * configuration, call BrowserPolicy, and report success or failure through finishedSuccess or
 * finishedError based on the boolean the call returns.
 */
package com.brarifen.fort.domain.profile.knox;

import android.content.Context;
import android.net.Uri;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.profile.policy.AbstractPolicy;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.HashMap;
import java.util.Map;

public class KnoxWebBookmarkPolicy extends AbstractPolicy {

    public static final KnoxWebBookmarkPolicy EMPTY = new KnoxWebBookmarkPolicy(new HashMap<String, Object>());
    private Context _context;

    public KnoxWebBookmarkPolicy(Map<String, Object> propertyMap) {
        super(propertyMap);
    }


    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
        // Finds the container the same way as applyPolicy; the bookmark to delete is matched by
        // the payload's URL and label.
        _context = context;
        // Init. Knox container
        AppManager appManager = AppManager.getInstance(context);
        AppConfig appConfig = appManager.getAppConfig();
        KnoxContainerManager containerManager = EnterpriseKnoxManager
                .getInstance(context)
                .getKnoxContainerManager(
                        appConfig.getKnoxContainerId()
                );

        BrowserPolicy browser = containerManager.getBrowserPolicy();
        // The URL is read from the "URL" key and parsed into a Uri, so the payload must carry that
        // key.
        boolean isSuccess = browser.deleteWebBookmark(Uri.parse(this.getUrl()), this.getLabel());
        if (isSuccess) {
            finishedSuccess(getIdentifier());
        } else {
            String message = "Failed to save bookmark.";
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_KNOX, message));
        }

    }

    @Override
    public void applyPolicy(Context context) {
        Logger.d(this, "Applying KNOX webClip policy");
        // With no active container, ERROR_KNOX_NOT_PRESENT is reported and the browser is never
        // touched.
        if (!DataUtil.isKnoxContainerActive(context)) {
            Logger.i(this, "Samsung KNOX not present, cannot apply ExchangePolicy");
            finishedError(getIdentifier(), CommandError.ERROR_KNOX_NOT_PRESENT);
            return;
        }
        _context = context;

        // Init. Knox container
        AppManager appManager = AppManager.getInstance(context);
        AppConfig appConfig = appManager.getAppConfig();
        KnoxContainerManager containerManager = EnterpriseKnoxManager
                .getInstance(context)
                .getKnoxContainerManager(
                        appConfig.getKnoxContainerId()
                );

        BrowserPolicy browser = containerManager.getBrowserPolicy();
        // The third argument is null, so the bookmark is added without icon bytes.
        boolean isSuccess = browser.addWebBookmarkByteBuffer(Uri.parse(this.getUrl()), this.getLabel(), null);
        if (isSuccess) {
            finishedSuccess(getIdentifier());
        } else {
            String message = "Failed to save bookmark.";
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_KNOX, message));
        }
    }

    @Override
    public Policy.InstallationMode getInstallMode() {
        return Policy.InstallationMode.SINGLE_INDEPENDENT;
    }

    private String getLabel() {
        // Keys are read exactly as "Label" and "URL"; differently cased keys are treated as
        // missing.
        return (String) propertyMap
                .get("Label");
    }

    private String getUrl() {
        return (String) propertyMap.get("URL");
    }

    private byte[] getIcon() {
        return (byte[]) propertyMap.get("Icon");
    }


    public static class Tools {

        /**
         * Matches the web clip payload type ignoring case; a map without a type gives false.
         */
        public static boolean isWebClipPolicyMap(Map<String, Object> payloadMap) {
            String type = AbstractPolicy.getPayloadType(payloadMap);
            return type != null
                    && type.equalsIgnoreCase("com.apple.webClip.managed");
        }

    }

}
