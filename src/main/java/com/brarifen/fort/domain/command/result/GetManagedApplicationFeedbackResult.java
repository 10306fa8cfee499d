/*
 * Reports a managed application's feedback under ManagedApplicationFeedback. When asked, it also
 * removes that package's stored feedback from the managed-apps shared preferences. The removal
 * happens inside getResultDetails, so it runs each time toXmlPlist builds the reply, not at
 * construction.
 */
package com.brarifen.fort.domain.command.result;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarifen.fort.domain.command.request.Command;
import com.brarifen.fort.util.AppConfigHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetManagedApplicationFeedbackResult extends CommandResult {

    private List<Map<String, Object>> _managedApplicationFeedback;
    private final boolean _deleteFeedback;
    private final String packageName;
    private final Context context;
    /**
     * A copy of the status given to the constructor. The base class's setStatus does not change
     * it, so the empty-list check always follows the original status.
     */
    private final Command.Status _status;

    public GetManagedApplicationFeedbackResult(String commandId, Command.Status status, String deviceId,
                                               List<Map<String, Object>> managedApplicationFeedback,
                                               String packageName, Context context,
                                               boolean deleteFeedback) {
        super(commandId, status, deviceId);
        this._managedApplicationFeedback = managedApplicationFeedback;
        this.packageName = packageName;
        this.context = context;
        this._deleteFeedback = deleteFeedback;
        this._status = status;
    }

    @Override
    public Map<String, Object> getResultDetails() {
        Map<String, Object> result = new HashMap<>();
        // When the application is not on the device, an empty list is sent whatever feedback was
        // passed in.
        if (_status == Command.Status.ERROR_NO_APPLICATION_ON_DEVICE) {
            result.put("ManagedApplicationFeedback", new ArrayList<>());
        } else {
            result.put("ManagedApplicationFeedback", _managedApplicationFeedback);
        }

        // The result map is filled before this runs, so the reply still carries the feedback.
        // apply() writes the removal in the background.
        if (_deleteFeedback) {
            SharedPreferences mSharedPrefs = AppConfigHelper.getManagedAppsSharedPreferences(context);
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            // The key is the fixed prefix plus the package name, e.g. package "com.example.app"
            // gives "ManagedApplicationPrefsFeedbackKey.com.example.app".
            editor.remove("ManagedApplicationPrefsFeedbackKey." + packageName);
            editor.apply();
        }

        return result;
    }
}
