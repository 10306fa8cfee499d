/*
 * Sends device status and command results as PUT requests with plist XML bodies to the server URL
 * held in the app config, through the shared ServerInterface. An instance is handed out only once
 * the app is checked in. Building one switches ServerInterface to client-certificate mode when it
 * is not already in it, using the device identity certificate loaded from the keystore with the
 * configured password.
 */
package com.brarifen.fort.communication;

import android.content.Context;

import com.brarifen.fort.domain.command.request.Command;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Logger;

import eu.alritra.framework.HttpClient;

import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

public class CommandServerInterface {
    private static CommandServerInterface _instance;
    private ServerInterface _serverInterface;
    Context _context;

    private final CertificateManager _certificateManager;

    private CommandServerInterface(Context context) {
        _serverInterface = ServerInterface.getInstance(context);
        _context = context;


        _certificateManager = CertificateManager.getInstance(context);

        // Check if ServerInterface is already using certificates, otherwise enable the mode
        if (_serverInterface.isClientCertificationEnabled()) {
            // _instance is stored only on this branch. When certification had to be enabled below,
            // the next getInstance call builds a new object, which stores itself once
            // ServerInterface reports certificates enabled.
            _instance = this;
        } else {
            enableClientCertification(context);

        }
    }

    public static final CommandServerInterface getInstance(Context context) {
        AppManager appManager = AppManager.getInstance(context);

        // Before check-in, callers receive null and must check for it before sending anything.
        if (!appManager.isCheckedIn()) {
            return null;
        }

        if (_instance != null) {
            return _instance;
        } else {
            return new CommandServerInterface(context.getApplicationContext());
        }
    }

    public void sendInitialStatus(Command.Status status, String udid, HttpClient.StringResponseListener listener) {
        String statusXml = createStatusXML(status, udid);
        _serverInterface.executePutRequest(statusXml, getServerUrl(), listener);
        Logger.i(this, "SendStatusRequest: " + statusXml);
    }

    public void sendPostCommandStatus(CommandResult result, HttpClient.StringResponseListener listener) {
        String statusXml = result.toXmlPlist();
        _serverInterface.executePutRequest(statusXml, getServerUrl(), listener);
        Logger.i(this, "CommandResultRequest: " + statusXml);
    }

    /**
     * Tries to enable client certificate mode with the existing certificate of the device.
     */
    private void enableClientCertification(Context context) {
        // If the certificate cannot be loaded or the password is null, ServerInterface stays on
        // its plain client, and requests go out without a client certificate.
        String keystorePassword = AppManager.getInstance(_context).getAppConfig().getKeystorePassword();

        if (!_certificateManager.isDeviceIdCertificateLoaded()) {
            _certificateManager.loadDeviceIdCertificate(keystorePassword);
        }
        if (_serverInterface != null && _certificateManager.getDeviceIdCertificate() != null && keystorePassword != null) {
            _serverInterface.enableClientCertification(_certificateManager.getDeviceIdCertificate(), keystorePassword);
        }
    }

    private String createStatusXML(Command.Status status, String udid) {
        Map<String, Object> dataModel = new HashMap<String, Object>();
        dataModel.put("Status", status.toString());
        dataModel.put("UDID", udid);
        // Produces a plist dictionary with exactly two keys, "Status" (the enum's toString) and
        // "UDID".
        return Plist.toXml(dataModel);
    }

    /**
     * The URL is read from the config on every call, so a changed server URL applies to the next
     * request.
     */
    private String getServerUrl() {
        return AppManager.getInstance(_context).getAppConfig().getServerUrl();
    }
}
