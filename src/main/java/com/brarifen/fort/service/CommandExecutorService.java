package com.brarifen.fort.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.brarifen.fort.communication.CommandServerInterface;
import com.brarifen.fort.communication.ServerInterface;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.CommandFactory;
import com.brarifen.fort.domain.command.request.Command;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.domain.xml.XmlParser;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Callback;
import com.brarifen.fort.util.Logger;

import eu.alritra.framework.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the command loop with the MDM server: an Idle status is sent, each command the server
 * answers with is executed and its result sent back, until the server has no more commands.
 * Commands run one after another on a background thread with its own Looper.
 */
public class CommandExecutorService {

    private static final String XML_MARKER_START = "<?xml version";

    /**
     * True while a command loop runs, including while the loop waits for the late result of an
     * asynchronous command. Cleared by Home to unblock a loop that never ended.
     */
    public static volatile boolean _isCommandProcessingActive = false;

    private static CommandExecutorService _instance;

    private final Context _context;
    private final String _deviceId;
    private final Handler _commandHandler;
    /** Callbacks waiting for the end of the running loop. Guarded by itself. */
    private final List<Callback> _callbacks = new ArrayList<>();
    /** Server interface of the running loop, kept so results still go out after a reset. */
    private CommandServerInterface _commandServerInterface;
    /** Last result sent through sendCommandResult, so the loop does not send it a second time. */
    private volatile CommandResult _lastSentCommandResult;

    private CommandExecutorService(Context context, String deviceId) {
        _context = context;
        _deviceId = deviceId;
        HandlerThread commandThread = new HandlerThread("CommandExecutor");
        commandThread.start();
        _commandHandler = new Handler(commandThread.getLooper());
    }

    /**
     * The application context and device id of the first call are kept.
     */
    public static synchronized CommandExecutorService getInstance(Context context, String deviceId) {
        if (_instance == null) {
            Context appContext = context.getApplicationContext();
            _instance = new CommandExecutorService(appContext != null ? appContext : context, deviceId);
        }
        return _instance;
    }

    /**
     * Starts the command loop. The callback (may be null) gets a Boolean: true when the server had
     * no more commands, false on a network or HTTP error or when the app is not checked in. If a
     * loop is already running the callback waits for its end.
     */
    public void startProcessingCommands(Callback callback) {
        synchronized (_callbacks) {
            if (callback != null) {
                _callbacks.add(callback);
            }
            if (_isCommandProcessingActive) {
                Logger.d(this, "Command processing already active");
                return;
            }
            _isCommandProcessingActive = true;
        }

        CommandServerInterface serverInterface = CommandServerInterface.getInstance(_context);
        if (serverInterface == null) {
            Logger.w(this, "Cannot process commands, device is not checked in");
            finishProcessing(false);
            return;
        }
        _commandServerInterface = serverInterface;

        Logger.i(this, "Starting command processing");
        serverInterface.sendInitialStatus(Command.Status.IDLE, _deviceId, new CommandResponseListener());
    }

    /**
     * Sends the result of an asynchronous command. A command the server answers with is processed
     * as part of the command loop.
     */
    public void sendCommandResult(CommandResult result) {
        _lastSentCommandResult = result;

        CommandServerInterface serverInterface = CommandServerInterface.getInstance(_context);
        if (serverInterface == null) {
            serverInterface = _commandServerInterface;
        }
        if (serverInterface == null) {
            Logger.w(this, "Command result not sent, device is not checked in");
            return;
        }
        serverInterface.sendPostCommandStatus(result, new CommandResponseListener());
    }

    /**
     * Drops the client certificate in use, so the next loop loads the one of the new server
     * configuration, and unblocks command processing. The server URL is read on every request.
     */
    public void resetConfiguration() {
        ServerInterface.getInstance(_context).disableClientCertification();
        _isCommandProcessingActive = false;
    }

    /**
     * Handles every answer of the command channel: the next command, or the end of the loop.
     */
    private class CommandResponseListener extends HttpClient.StringResponseListener {
        @Override
        public void onResponse(final String data, int code, Exception error) {
            if (error != null || code != ServerInterface.STATUS_OK) {
                Logger.e(CommandExecutorService.this, "Command channel error. Status: " + code
                        + (error != null ? ", cause: " + error.getMessage() : ""));
                finishProcessing(false);
                return;
            }
            _commandHandler.post(new Runnable() {
                @Override
                public void run() {
                    processServerAnswer(data);
                }
            });
        }
    }

    /**
     * Runs on the command thread.
     */
    private void processServerAnswer(String answer) {
        Map<String, Object> commandMap = new HashMap<>();
        if (answer != null && answer.contains(XML_MARKER_START)) {
            commandMap = XmlParser.parsePlistXml(answer);
        }

        if (!(commandMap.get(Key.COMMAND) instanceof Map)) {
            Logger.i(this, "No more commands from server");
            finishProcessing(true);
            return;
        }

        _isCommandProcessingActive = true;
        CommandResult result = executeCommand(commandMap);

        // Asynchronous commands send their result later through sendCommandResult, and the loop
        // goes on with the server's answer to it.
        if (result == null || result == CommandResult.EMPTY || result == _lastSentCommandResult) {
            return;
        }

        CommandServerInterface serverInterface = _commandServerInterface != null
                ? _commandServerInterface : CommandServerInterface.getInstance(_context);
        if (serverInterface == null) {
            Logger.w(this, "Command result not sent, device is not checked in");
            finishProcessing(false);
            return;
        }
        // A command that ended the enrollment took the server URL with it: the result has nowhere to go.
        if (TextUtils.isEmpty(AppManager.getInstance(_context).getAppConfig().getServerUrl())) {
            Logger.w(this, "Command result not sent, no server URL");
            finishProcessing(false);
            return;
        }
        serverInterface.sendPostCommandStatus(result, new CommandResponseListener());
    }

    /**
     * Any exception of the command becomes an Error result.
     */
    private CommandResult executeCommand(Map<String, Object> commandMap) {
        _lastSentCommandResult = null;
        try {
            Command command = CommandFactory.getInstance(_deviceId).create(_context, commandMap);
            Logger.i(this, "Executing command " + command.getClass().getSimpleName() + ", id: "
                    + commandMap.get(Key.COMMAND_UUID));
            return command.execute(_context);
        } catch (Exception e) {
            Logger.e(this, "Command failed. Cause: " + e.getMessage(), e);
            Object uuid = commandMap.get(Key.COMMAND_UUID);
            CommandResult result = new CommandResult(uuid instanceof String ? (String) uuid : "", Command.Status.ERROR, _deviceId);
            result.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                    "Could not execute command, cause: " + e.getMessage()));
            return result;
        }
    }

    private void finishProcessing(boolean success) {
        List<Callback> callbacks;
        synchronized (_callbacks) {
            _isCommandProcessingActive = false;
            callbacks = new ArrayList<>(_callbacks);
            _callbacks.clear();
        }
        for (Callback callback : callbacks) {
            try {
                callback.handleMessage(success);
            } catch (Exception e) {
                Logger.e(this, "Command processing callback failed. Cause: " + e.getMessage(), e);
            }
        }
    }
}
