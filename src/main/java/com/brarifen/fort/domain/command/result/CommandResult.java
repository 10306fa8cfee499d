/*
 * Builds the XML property-list reply for one command. The command id, status and device id form
 * the base dictionary, and subclasses add their own keys through getResultDetails. Any errors
 * collected with addErrorInChain are appended as an ErrorChain array, and xmlwise's Plist.toXml
 * serializes the whole map.
 */
package com.brarifen.fort.domain.command.result;

import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.request.Command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

/**
 * Base class for all command results
 */
public class CommandResult {

    /**
     * A single shared object with ERROR status, so calling setStatus or addErrorInChain on it
     * changes it for every place that uses it.
     */
    public static final CommandResult EMPTY = new CommandResult("", Command.Status.ERROR, "");

    protected String commandId;
    protected String deviceId;
    protected Command.Status status;

    /**
     * Errors are kept in the order they were added, and toXmlPlist writes them out in that same
     * order.
     */
    private List<CommandError> errorChain;

    public CommandResult(String commandId, Command.Status status, String deviceId) {
        this.commandId = commandId;
        this.status = status;
        this.deviceId = deviceId;
        errorChain = new ArrayList<>();
    }

    /**
     * Detail keys are merged after the base keys, so a subclass key named CommandUUID, Status or
     * UDID replaces the base value. ErrorChain is put last, so it replaces any detail key of that
     * name.
     */
    public String toXmlPlist() {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("CommandUUID", commandId);
        resultMap.put("Status", status.toString());
        resultMap.put("UDID", deviceId);

        Map<String, Object> details = getResultDetails();

        if (!details.isEmpty()) {
            resultMap.putAll(details);
        }

        // The key is left out entirely when no error was added, so a reply without errors has no
        // ErrorChain entry.
        if (!errorChain.isEmpty()) {
            List<Object> errorChainList = new ArrayList<>();
            for (CommandError commandError : errorChain) {
                errorChainList.add(commandError.convertToKeyMap());
            }
            resultMap.put("ErrorChain", errorChainList);
        }

        return Plist.toXml(resultMap);
    }

    /**
     * Hook for subclasses. The base version returns a new empty map, so it adds no keys to the
     * reply.
     */
    public Map<String, Object> getResultDetails() {
        return new HashMap<>();
    }

    public void setStatus(Command.Status status) {
        this.status = status;
    }

    private String createUserIdXml() {
        return "<key>UDID</key><string>" + deviceId + "</string>";
    }

    private String createStatusXml() {
        return "<key>Status</key><string>" + status + "</string>";
    }

    private String createCommandIdXml() {
        return "<key>CommandUUID</key><string>" + commandId + "</string>";
    }

    /**
     * Adds error to result error chain
     * @param commandError - error to add
     */
    public synchronized void addErrorInChain(CommandError commandError) {
        errorChain.add(commandError);
    }

    /**
     * Checks if result has errors in error chain
     * @return - true - errorChain contains errors, false - otherwise
     */
    public boolean hasErrors() {
        return !errorChain.isEmpty();
    }
}
