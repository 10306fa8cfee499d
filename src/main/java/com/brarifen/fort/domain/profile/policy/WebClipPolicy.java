/*
 * Handles a web clip payload made of Label, URL and Icon. Applying it checks that all three are
 * present, enables the WebClipList activity, posts a notification that opens it and sends a local
 * "webclip-refresh" broadcast. Undoing it sends a launcher uninstall-shortcut broadcast built from
 * the URL and label. It then filters the stored clip maps, dropping any whose PayloadUUID belongs
 * to a profile currently being uninstalled; if none remain, the component is disabled and its
 * shortcut removed. Undo errors are only logged, while apply errors are also reported through
 * finishedError.
 */
package com.brarifen.fort.domain.profile.policy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarifen.fort.R;
import com.brarifen.fort.activities.WebClipList;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.Alert;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WebClipPolicy extends AbstractPolicy {

    final public static String TYPE_WEBCLIP_POLICY = "com.apple.webClip.managed";

    public final static WebClipPolicy EMPTY = new WebClipPolicy(new HashMap<String, Object>());

    public static class Tools {
        public static boolean isWebClipPolicyMap(Map<String, Object> policyMap) {
            String type = getPayloadType(policyMap);

            // A null payload type returns false, and the match ignores case.
            return type != null && type.equalsIgnoreCase(TYPE_WEBCLIP_POLICY);
        }

        public static boolean isWebClipPolicy(Policy policy) {
            String type = policy.getType();

            return type != null && type.equalsIgnoreCase(TYPE_WEBCLIP_POLICY);
        }
    }

    public WebClipPolicy(Map<String, Object> propertyMap) {
        super(propertyMap);
    }

    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
        Logger.d(this, "undoPolicyAndRevertDeviceToDefaults()");
        try {
            Logger.d(this, "Trying to remove shotcut: label=" + getLabel() + "; URL=" + getUrl());

            final String url = getUrl();
            // A missing URL makes Uri.parse throw; the catch below only logs it, and no refresh is
            // broadcast.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            Intent removeShotcutIntent = new Intent();
            removeShotcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            removeShotcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getLabel());
            removeShotcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");

            context.sendBroadcast(removeShotcutIntent);

            ArrayList<Map<String, Object>> webClipsList = WebClipList.getAllWebClipsPropertyMaps(context);
            // Profiles being removed are still stored while their policies are undone: leave all their clips out.
            ConfigProfileManager profileManager = ConfigProfileManager.getInstance(context);
            for (String identifier : profileManager.getProfilesBeingUninstalled()) {
                for (Policy policy : profileManager.getConfigProfile(identifier).getAllPolicies()) {
                    // Every policy of each uninstalling profile is compared, not only web clips;
                    // the others simply match nothing. Each clip map needs a PayloadUUID, since
                    // equals is called on it.
                    webClipsList.removeIf(clip -> clip.get("PayloadUUID").equals(policy.getPropertyMap().get("PayloadUUID")));
                }
            }
            // Both helpers repeat this emptiness check, so they act only when no clips remain.
            if (webClipsList.isEmpty()) {
                disableWebClipsComponent(context, webClipsList);

                disableWebClipsShortcut(context, webClipsList);
            }

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            // The refresh is sent whether or not the component was disabled.
            lbm.sendBroadcast(new Intent("webclip-refresh"));

        } catch (Exception ex) {
            Logger.e(this, "Failed to remove WebClip policy. Cause:" + ex.getMessage(), ex);
        }
    }


    @Override
    public void applyPolicy(Context context) {
        Logger.d(this, "applyPolicy()");

        try {
            // The first missing field throws, and its "... is missing" message is reported under
            // DOMAIN_GENERAL.
            validatePolicy();

            final String newNameURL = context.getResources().getString(R.string.new_url);
            // The notification text is the localized new_url string, a colon and the label, for
            // example "<new_url>: Docs".
            notifyForWebClipListStart(context, (newNameURL + ": ") + getLabel());

            final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            lbm.sendBroadcast(new Intent("webclip-refresh"));

            finishedSuccess(getIdentifier());
        } catch (Exception ex) {
            Logger.e(this, "Adding WebClip policy failed. Cause: " + ex.getMessage(), ex);
            finishedError(getIdentifier(), CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, ex.getMessage()));
        }
    }

    @Override
    public InstallationMode getInstallMode() {
        Logger.d(this, "getInstallMode()");
        return InstallationMode.SINGLE_INDEPENDENT;
    }

    private void validatePolicy() {

        // Checked in the order icon, URL, label; only the first missing one is reported.
        if (getIcon() == null) {
            throw new RuntimeException("Icon is missing");
        }

        if (getUrl() == null) {
            throw new RuntimeException("URL is missing");
        }

        if (getLabel() == null) {
            throw new RuntimeException("Label is missing");
        }
    }


    private byte[] getIcon() {
        // Icon must be stored as byte[]; any other type throws ClassCastException, which
        // applyPolicy turns into an error result.
        return (byte[]) propertyMap.get("Icon");
    }

    private String getLabel() {
        return (String) propertyMap.get("Label");
    }

    private String getUrl() {
        return (String) propertyMap.get("URL");
    }

    public static void notifyForWebClipListStart(Context context, String appNames) {

        // The component is enabled before the notification's intent targets it.
        DataUtil.enableComponent(context, WebClipList.class);

        Intent shortCutIntent = new Intent(context, WebClipList.class);
        // These flags start the list in a new task, clearing any existing task.
        shortCutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortCutIntent.setAction(Intent.ACTION_VIEW);
        Alert.buildNotification(context,
                shortCutIntent,
                appNames,
                Settings.System.DEFAULT_NOTIFICATION_URI, "URL", R.drawable.folder);

    }

    private void disableWebClipsComponent(Context context, ArrayList<Map<String, Object>> webClipsList) {
        if (webClipsList.isEmpty()) {
            // Disabling the activity component is done only when the list is empty.
            DataUtil.disableComponent(context, WebClipList.class);
        }
    }

    private void disableWebClipsShortcut(Context context, ArrayList<Map<String, Object>> webClipsList) {
        if (webClipsList.isEmpty()) {
            DataUtil.removeShortcut(context, WebClipList.BRARIFEN_WEBCLIP);
        }
    }

}
