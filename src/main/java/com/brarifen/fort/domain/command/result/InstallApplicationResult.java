/*
 * Carries the State and optional RejectionReason of an application install. The constructor that
 * takes a local file path also acts when the Samsung Knox SDK is present. It records the command
 * id as the last upgrade command in app config, then asks Knox's application policy to install the
 * file, so building that object starts an install.
 */
package com.brarifen.fort.domain.command.result;

import android.content.Context;

import com.brarifen.fort.domain.command.request.Command;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.DataUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class InstallApplicationResult extends CommandResult {

    private String _state;
    private String _rejectionReason;
    private File _storageLocation;
    private Context _context;

    /**
     * The plain form with no side effects; the context and storage fields stay null.
     */
    public InstallApplicationResult(String commandId, Command.Status status, String deviceId,
                                    String state, String rejectionReason) {
        super(commandId, status, deviceId);
        this._state = state;
        this._rejectionReason = rejectionReason;
    }

    public InstallApplicationResult(String commandId, Command.Status status, String deviceId,
                                    String state, String rejectionReason, String localAgentFilePath,
                                    Context context) {
        super(commandId, status, deviceId);
        this._state = state;
        this._rejectionReason = rejectionReason;
        _context = context;

        // Without Knox, this constructor only stores the state and reason; nothing is recorded or
        // installed.
        if (DataUtil.isSamsungSafePresent()) {
            // The id is recorded before the install call, so it is already stored if that call
            // throws.
            AppManager.getInstance(context).getAppConfig().setLastFortUpgradeCommandId(commandId);

            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(_context);
            enterpriseDeviceManager.getApplicationPolicy().installApplication(localAgentFilePath, false);
        }
    }

    @Override
    public Map<String, Object> getResultDetails() {
        Map<String, Object> result = new HashMap<>();
        result.put("State", _state);
        // The RejectionReason key appears only when a reason was given, while State is always put,
        // even when null.
        if (_rejectionReason != null) {
            result.put("RejectionReason", _rejectionReason);
        }

        return result;
    }
}
