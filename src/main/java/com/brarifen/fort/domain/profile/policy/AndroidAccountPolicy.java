/*
 * Removes an Android account tied to a payload identifier when the payload is removed; applying it
 * only reports success. On undo, the account name stored in app config for this payload is matched
 * against the device accounts and that account is removed. When it is the only Google account, the
 * password requirements are relaxed, the password reset and the saved requirements restored around
 * the removal, and a password update screen is started. The stored name is then dropped from app
 * config.
 */
package com.brarifen.fort.domain.profile.policy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.brarifen.fort.activities.PasswordUpdateRequired;
import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.service.appmanager.AppManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class AndroidAccountPolicy extends AbstractPolicy {

    public static final String TYPE_ACCOUNT_POLICY = "com.brarifen.android-account";
    /**
     * Shared instance over an empty map, so its string getters return null.
     */
    public static final AndroidAccountPolicy EMPTY = new AndroidAccountPolicy(new HashMap<String, Object>());
    /**
     * Set by undoPolicyAndRevertDeviceToDefaults and read by removeAccount, so removeAccount must
     * only run after undo has stored them.
     */
    private Context _context;
    private AppManager _appManager;

    public AndroidAccountPolicy(Map<String, Object> map) {
        super(map);
    }


    // Policy
    @Override
    public void undoPolicyAndRevertDeviceToDefaults(Context context) {
        _context = context;
        _appManager = AppManager.getInstance(context);
        // RemoveOnPayloadRemoval must be present: a missing key yields null, which the if unboxes
        // into a NullPointerException.
        if(getRemove()){
            removeAccount();
        }
    }

    @Override
    public void applyPolicy(Context context) {
        // Applying changes nothing on the device and reports success at once.
        finishedSuccess(getIdentifier());
    }

    @Override
    public Policy.InstallationMode getInstallMode() {
        return Policy.InstallationMode.SINGLE_INDEPENDENT;
    }

    // Getters
    public String getData() {
        return (String) this.propertyMap.get("RestrictionData");
    }
    public String getName() {
        return (String) this.propertyMap.get("Name");
    }
    public String getAccountType() {
        return (String) this.propertyMap.get("RestrictionType");
    }
    public Boolean getRemove() {
        return (Boolean) this.propertyMap.get("RemoveOnPayloadRemoval");
    }

    /**
     * Runs entirely on a new thread and returns at once; any exception inside is only printed.
     * With resetPass the password requirements are relaxed around the removal and restored in
     * finally; if removal throws, the restore still runs but the exception skips the
     * PasswordUpdateRequired launch.
     */
    public static void removePlayAccount(Account acc, Context ctx, boolean resetPass) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (resetPass) {
                        DevicePolicyManager policyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        ComponentName admName = new ComponentName(ctx, BrariFenDeviceAdminReceiver.class);

                        // Relax the password requirements while the account is removed, then restore them
                        int oldQuality = policyManager.getPasswordQuality(admName);
                        int oldMinLength = policyManager.getPasswordMinimumLength(admName);
                        long oldLocksreenTimeout = policyManager.getMaximumTimeToLock(admName);
                        policyManager.setPasswordMinimumLength(admName, 0);
                        policyManager.setMaximumTimeToLock(admName, 0);
                        policyManager.setPasswordQuality(admName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                        try {
                            // The && short-circuits below API 26, so isResetPasswordTokenActive is
                            // never called there and resetPassword is used instead; with an active
                            // token but none stored, no reset happens and removal still proceeds.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && policyManager.isResetPasswordTokenActive(admName)) {
                                String token = AppManager.getInstance(ctx).getAppConfig().getPasswordResetToken();
                                if (token != null) {
                                    // The stored token is Base64 text; it is decoded into the raw
                                    // bytes the token reset expects.
                                    policyManager.resetPasswordWithToken(admName, "", Base64.getDecoder().decode(token.getBytes(StandardCharsets.UTF_8)), DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                                }
                            } else {
                                policyManager.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                            }
                            GoogleAuthUtil.removeAccount(ctx, acc);
                        } finally {
                            // The saved settings are restored even if removal fails.
                            policyManager.setMaximumTimeToLock(admName, oldLocksreenTimeout);
                            policyManager.setPasswordQuality(admName, oldQuality);
                            policyManager.setPasswordMinimumLength(admName, oldMinLength);
                        }
                        Intent intent = new Intent(ctx, PasswordUpdateRequired.class);
                        // NEW_TASK is required because ctx need not be an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    } else {
                        GoogleAuthUtil.removeAccount(ctx, acc);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    private void removeAccount() {
        AccountManager manager = AccountManager.get(_context);
        String name = this._appManager.getAppConfig().getAndroidAccount(getIdentifier());
        Account[] accounts = manager.getAccounts();
        Account acc = null;
        // Every account is scanned and the last one whose name equals the stored name wins; with
        // no match the method returns without touching the device or app config.
        for (Account a:accounts){
            if(a.name.equals(name))acc=a;
        }
        if(acc == null)return;
        DevicePolicyManager policyManager = getDevicePolicyManager(_context);
        ComponentName admName = getComponentName(_context);
        // The password path applies only when exactly one com.google account exists; otherwise the
        // account is removed with password settings untouched.
        if(manager.getAccountsByType("com.google").length == 1) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        // Before P the mapping is dropped first, and the reset and removal then run on
        // removePlayAccount's thread, so this method returns before removal finishes.
        this._appManager.getAppConfig().removeAndroidAccount(getIdentifier());
        Log.d("AddAcc", "Removing account!");
        removePlayAccount(acc, this._context, true);
            }else {
                // From P on the same relax, reset and restore sequence runs synchronously on the
                // caller's thread, with AccountManager doing the removal.
                int oldQuality = policyManager.getPasswordQuality(admName);
                int oldMinLength = policyManager.getPasswordMinimumLength(admName);
                long oldLocksreenTimeout = policyManager.getMaximumTimeToLock(admName);
                policyManager.setPasswordMinimumLength(admName, 0);
                policyManager.setMaximumTimeToLock(admName, 0);
                policyManager.setPasswordQuality(admName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                try {
                    if(policyManager.isResetPasswordTokenActive(admName)){
                        String token = this._appManager.getAppConfig().getPasswordResetToken();
                        if (token != null){
                            policyManager.resetPasswordWithToken(admName,"", Base64.getDecoder().decode(token.getBytes(StandardCharsets.UTF_8)), DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                        }
                    } else {
                        policyManager.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                    }
                    manager.removeAccount(acc, null, null, null);
                    // The mapping is dropped only after removeAccount returns; if the reset or
                    // removal throws, finally still restores the settings, and the exception
                    // leaves this method with the mapping kept and no activity started.
                    this._appManager.getAppConfig().removeAndroidAccount(getIdentifier());
                    Log.d("AddAcc", "Removing account!");
                } finally {
                    // The saved settings are restored even if removal fails.
                    policyManager.setMaximumTimeToLock(admName, oldLocksreenTimeout);
                    policyManager.setPasswordQuality(admName, oldQuality);
                    policyManager.setPasswordMinimumLength(admName, oldMinLength);
                }
                Intent intent = new Intent(_context, PasswordUpdateRequired.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                _context.startActivity(intent);
            }
        }
        else {
            Log.d("AddAcc", "Removing account!");
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                Account accountToRemove = acc;
                // removePlayAccount starts its own thread, so this outer thread only hands off the
                // call.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            removePlayAccount(accountToRemove, _context, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else {
                // The future returned by removeAccount is not awaited; the caller's thread is then
                // blocked for two seconds, and an interruption is only logged.
                manager.removeAccount(acc, null, null, null);
                try {
                    Thread.sleep(2000);
                }catch (Exception e){
                    Log.d("AddAcc", "Can not remove acc");
                }
            }
            // In this branch the mapping is dropped on both API paths, right after removal was
            // started.
            this._appManager.getAppConfig().removeAndroidAccount(getIdentifier());
        }
    }

    public static class Tools {

        /**
         * Matches PayloadType against TYPE_ACCOUNT_POLICY ignoring case; a map without PayloadType
         * gives false.
         */
        public static boolean isAndroidPolicyMap(Map<String, Object> payloadMap) {
            String payloadType = getPayloadType(payloadMap);
            return (payloadType != null && payloadType.equalsIgnoreCase(TYPE_ACCOUNT_POLICY));
        }
    }

}
