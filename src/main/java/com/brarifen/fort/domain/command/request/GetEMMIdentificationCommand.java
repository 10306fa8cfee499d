/*
 * Enrolls a managed work account with the emm_token command parameter, then reports the device's
 * Google Services Framework id to the server as the EMM id. doExecute goes on only when the app is
 * device owner or profile owner. It then starts an asynchronous chain: remove the existing work
 * accounts, ensure the working environment, add the work account, and read the id. doExecute
 * itself returns CommandResult.EMPTY, and every outcome of the chain is sent later through
 * CommandExecutorService.sendCommandResult under the same command id. The _context field set by
 * doExecute is shared by all callbacks, so doExecute must run before any of them.
 */
package com.brarifen.fort.domain.command.request;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.brarifen.fort.activities.enrollment.EnrollmentWebView;
import com.brarifen.fort.deviceadmin.BrariFenDeviceAdminReceiver;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.command.result.GetEMMIdentificationResult;
import com.brarifen.fort.service.CommandExecutorService;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.Map;

public class GetEMMIdentificationCommand extends Command {

    /**
     * Set by doExecute and read by the callbacks after it has returned.
     */
    private Context _context;

    public GetEMMIdentificationCommand(String commandId, String deviceId, Map<String, Object> commandParams) {
        super(commandId, deviceId, commandParams);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        _context = context;
        // Either owner role is enough. Otherwise the error result is returned at once and no
        // account work starts.
        if (!DataUtil.isDeviceOwner(context) && !DataUtil.isProfileOwner(context)) {
            return new CommandResult(id, Status.ERROR_ANDROID_ENTERPRISE_ONLY, deviceId);
        }
        // A missing emm_token gives null, which is passed on unchanged to the account library.
        String emmToken = getEmmToken();
        setWorkAccount(emmToken);
        // EMPTY means the real result is sent later by a callback, not returned here.
        return CommandResult.EMPTY;
    }

    private void setWorkAccount(final String emmToken) {
        // The admin receiver component names this app as the owner to the work-account support
        // library.
        ComponentName owner = new ComponentName(_context, BrariFenDeviceAdminReceiver.class);
        final AndroidForWorkAccountSupport androidForWorkAccountSupport = new AndroidForWorkAccountSupport(_context, owner);
        // Enrollment continues whether or not the old work accounts could be removed
        androidForWorkAccountSupport.removeAllAndroidForWorkAccounts(new WorkAccountsRemovedCallback() {
            @Override
            public void onSuccess() {
                enrollWorkAccount(androidForWorkAccountSupport, emmToken);
            }

            @Override
            public void onFailure(WorkAccountsRemovedCallback.Error error) {
                enrollWorkAccount(androidForWorkAccountSupport, emmToken);
            }
        });
    }

    /**
     * Runs after account removal. On a ready environment it adds the account with the token and
     * routes the outcome to workAccountAddedCallback. On failure it logs and sends an ERROR result
     * that carries the error name, which ends the chain.
     */
    private void enrollWorkAccount(final AndroidForWorkAccountSupport androidForWorkAccountSupport, final String emmToken) {
        androidForWorkAccountSupport.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
            @Override
            public void onSuccess() {
                androidForWorkAccountSupport.addAndroidForWorkAccount(emmToken, workAccountAddedCallback);
            }

            @Override
            public void onFailure(WorkingEnvironmentCallback.Error error) {
                Logger.e(_context, "Error enrollWorkAccount: " + error.name());
                CommandResult result = new CommandResult(id, Status.ERROR, deviceId);
                result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, "EnsureWorkingEnvironment onFailure: " + error.name()));
                CommandExecutorService.getInstance(_context, deviceId).sendCommandResult(result);
            }
        });
    }

    /**
     * Last step of the chain. It is a field set up at construction, so it exists before doExecute
     * runs. On success it either stores the id and sends an ACKNOWLEDGED result, or sends an ERROR
     * result.
     */
    WorkAccountAddedCallback workAccountAddedCallback = new WorkAccountAddedCallback() {
        @Override
        public void onAccountReady(Account account, String deviceHint) {
            String gsfID = getGSFID(_context);
            // getGSFID returns null when reading or parsing throws, and "Not found" when there is
            // no cursor, no row or fewer than two columns. Both count as failure.
            if (gsfID == null || gsfID.equals("Not found")) {
                CommandResult result = new CommandResult(id, Status.ERROR, deviceId);
                result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, "android_id not found"));
                CommandExecutorService.getInstance(_context, deviceId).sendCommandResult(result);
            } else {
                // The id is saved in the app config before the result is sent.
                AppManager.getInstance(_context).getAppConfig().setEMMId(gsfID);
                GetEMMIdentificationResult result = new GetEMMIdentificationResult(id, Status.ACKNOWLEDGED, deviceId, gsfID);
                CommandExecutorService.getInstance(_context, deviceId).sendCommandResult(result);
            }
        }

        @Override
        public void onFailure(WorkAccountAddedCallback.Error error) {
            CommandResult result = new CommandResult(id, Status.ERROR, deviceId);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL, "WorkAccountAddedCallback onFailure: " + error.toString()));
            CommandExecutorService.getInstance(_context, deviceId).sendCommandResult(result);
        }
    };

    // Reads the Google Services Framework android_id and returns it as upper-case hex
    private String getGSFID(Context context) {

        try {
            ContentResolver cr = context.getContentResolver();
            // Queries the content URI held by EnrollmentWebView with "android_id" as the selection
            // argument. The value is read from the second column.
            Cursor cursor = cr.query(EnrollmentWebView._gservicesUri, null, null, new String[]{"android_id"}, null);
            if (cursor == null) {
                return "Not found";
            }
            if (cursor.moveToFirst() && cursor.getColumnCount() >= 2) {

                String idHex = cursor.getString(1);
                // The value is parsed as a decimal long and written out again in hex. For example
                // "255" becomes 255, then "ff", then "FF". A value that is not numeric throws and
                // is caught below.
                long lId = Long.parseLong(idHex);
                String hexId = Long.toHexString(lId);
                cursor.close();
                return hexId.toUpperCase().trim();
            } else {
                cursor.close();
                return "Not found";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception, so the caller gets null rather than "Not found".
        return null;
    }

    /**
     * A non-String value under emm_token would throw ClassCastException at this cast.
     */
    private String getEmmToken() {
        Map<String, Object> map = this.getCommandParamsMap();
        return (String) map.get("emm_token");
    }

}
