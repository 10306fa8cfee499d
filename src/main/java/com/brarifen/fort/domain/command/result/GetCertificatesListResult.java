/*
 * Reports certificates under the CertificateList key. The list starts empty and
 * setInstalledCertificates replaces it as a whole, so a result that is never set still sends an
 * empty array.
 */
package com.brarifen.fort.domain.command.result;

import com.brarifen.fort.domain.command.request.Command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetCertificatesListResult extends CommandResult {

    private List<Map<String, Object>> installedCertificates;

    public GetCertificatesListResult(String commandId, Command.Status status, String deviceId) {
        super(commandId, status, deviceId);
        installedCertificates = new ArrayList<>();
    }

    @Override
    public Map<String, Object> getResultDetails() {
        Map<String, Object> result = new HashMap<>();
        result.put("CertificateList", installedCertificates);
        return result;
    }

    /**
     * Stores the caller's list reference, so changes the caller makes later appear in the reply.
     */
    public void setInstalledCertificates(List<Map<String, Object>> certificates) {
        installedCertificates = certificates;
    }
}
