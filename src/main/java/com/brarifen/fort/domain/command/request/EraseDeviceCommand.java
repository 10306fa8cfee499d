/*
 * Wipes the device on the server's request after three gates: active device admin, access right 8,
 * and no factory-reset user restriction. A failed gate returns early with nothing changed. When
 * Knox is present, it deactivates an active Knox license and removes a Knox container this app
 * owns; a failure in either step is logged and skipped. It then blocks the calling thread for ten
 * seconds, posts the wipeData call for five seconds later, resets the app to its initial state and
 * returns ACKNOWLEDGED. The acknowledgement is therefore built before the wipe runs.
 */
package com.brarifen.fort.domain.command.request;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.knox.KnoxService;
import com.brarifen.fort.service.appmanager.AppConfig;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.AccessRights;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;
import com.brarifen.fort.util.Toaster;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.Map;

/**
 * Remotely wipe and disenroll the device entirely.
 */
public class EraseDeviceCommand extends Command {

    private final static int ONE_SECOND_IN_MS = 1 * 1000;

    public EraseDeviceCommand(String id, String deviceId, Map<String,Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(final Context context) {

        //Check if MDM has correct device admin rights
        if( !isAdminStatusActive(context) ){
            return new CommandResult(this.id, Status.ERROR_DEVICE_ADMIN_NOT_ACTIVE, deviceId);
        }

        //perform access right check
        if (!AccessRights.checkAccessRight(context, 8)) {
            // sendErrorMsg wraps this text in an ERROR result under the MCMDM error domain.
            return sendErrorMsg("The MDM server is not authorised to perform this operation.");
        }

        // A factory-reset restriction on the current user stops the command here, before any
        // license, container or data is touched.
        if (isFactoryResetDisallowed(context)){
            String ifFactoryResetDisallowed = "Erasing the device is not allowed because a profile with a restriction that prevents factory reset of the device is set!";
            return sendErrorMsg(ifFactoryResetDisallowed);
        }

        Toaster.longToast(context, "Wiping all user data!");
        Logger.i(this, "Wipe user data");

        final AppManager appMgr = AppManager.getInstance(context);
        final AppConfig config = appMgr.getAppConfig();
        if(DataUtil.isKnoxPresent()) {
            if(KnoxService.isKnoxLicenseActive()) {
                // Each Knox step has its own try, so a failed license deactivation still lets the
                // container removal run.
                try {
                    String ssoKey = config.getKnoxApiKey();
                    KnoxEnterpriseLicenseManager knoxLicenseManager = KnoxEnterpriseLicenseManager
                            .getInstance(context);
                    //deactivate the Knox license
                    knoxLicenseManager.deActivateLicense(ssoKey);
                } catch (Exception e) {
                    Logger.e(this, "Could not deActivateLicense, cause: " + e.getMessage(), e);
                }
            }
            try{
                //Removing Container and resetting the Knox activation flag
                config.setKnoxreadyForActivation(false);
                KnoxService knoxService = KnoxService.getInstance(context);
                // The container is removed only when one exists and AppConfig reports this app as
                // its OWNER; otherwise it is left in place.
                if (knoxService.containerExists() && config.isKnoxContainerOwnerStatus().equals("OWNER")) {
                    //remove All data from Container
                    Logger.d(this, "Removing Knox container...");
                    knoxService.removeContainer();
                }
            }catch(Exception e){
                Logger.e(this,"Could not remove KnoxContainer, cause: "+e.getMessage(), e );
            }
        }
        try {
            // Blocks the current thread for 10000 ms; an interrupt only prints the stack trace,
            // and execution continues.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A Handler created this way is bound to the current thread's Looper, so the runnable runs
        // on this thread at least 5000 ms later, after this method has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //if app is device owner, wipe factory reset protection data too
                if (DataUtil.isDeviceOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    getDevicePolicyManager(context).wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE | DevicePolicyManager.WIPE_RESET_PROTECTION_DATA);
                } else {
                    getDevicePolicyManager(context).wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
                }
            }
        }, 5000);//wait for 5 seconds
        // Runs right away, before the posted wipe, tagged with the MDM_INITIALIZED_WIPE check-out
        // topic.
        appMgr.resetAppToInitialState(true, false, AppManager.CheckOutTopic.MDM_INITIALIZED_WIPE);
        return new CommandResult(this.id, Status.ACKNOWLEDGED, deviceId);
    }

    /**
     * Reads DISALLOW_FACTORY_RESET from the current user's restrictions; a missing key counts as
     * allowed (false).
     */
    private boolean isFactoryResetDisallowed(final Context context) {
        UserManager userManager;

        userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        Bundle userRestrictions = userManager.getUserRestrictions();

        return userRestrictions.getBoolean(UserManager.DISALLOW_FACTORY_RESET, false);
    }

    private CommandResult sendErrorMsg(final String errMsg) {
        CommandResult commandResult;
        commandResult = new CommandResult(this.id, Status.ERROR, deviceId);
        commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_MCMDM, errMsg));
        return commandResult;
    }
}
