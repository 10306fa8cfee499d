/*
 * Answers a request for the installed profiles with a list of maps ready for a plist. doExecute
 * checks the inspection access right, then walks every profile ConfigProfileManager holds. Each
 * profile that is a Payload becomes a header map through getPayloadHeader, with one more header
 * per policy nested under PayloadContent. Profiles that are not Payloads are skipped, so they
 * never show up in the list.
 */
package com.brarifen.fort.domain.command.request;

import android.content.Context;

import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.domain.command.result.ListProfilesResult;
import com.brarifen.fort.domain.profile.Payload;
import com.brarifen.fort.domain.profile.Profile;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.domain.xml.Key;
import com.brarifen.fort.service.configuration.ConfigProfileManager;
import com.brarifen.fort.util.AccessRights;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the installed profiles: their Payload* header keys and, under PayloadContent, the headers
 * of their payloads. The result is always a ListProfilesResult (TestUtil casts it).
 */
public class ListProfilesCommand extends Command {

    public ListProfilesCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        List<Map<String, Object>> profileList = new ArrayList<>();
        if (!AccessRights.checkAccessRight(context, Key.AccessRights.ALLOW_INSPECTION_OF_INSTALLED_CONFIGURATION_PROFILES)) {
            // A refusal still carries the list, which is empty at this point, so the caller gets a
            // ListProfilesResult on both paths.
            return notAuthorised(new ListProfilesResult(id, Status.ERROR, deviceId, profileList));
        }

        for (Profile profile : ConfigProfileManager.getInstance(context).getAllConfigProfiles()) {
            if (!(profile instanceof Payload)) {
                continue;
            }
            Map<String, Object> profileInfo = getPayloadHeader((Payload) profile);
            List<Map<String, Object>> payloadContent = new ArrayList<>();
            // Each policy goes through the same getPayloadHeader as its profile, so a policy
            // header has the same keys as a profile header. The entries follow the order of
            // getAllPolicies.
            for (Policy policy : profile.getAllPolicies()) {
                payloadContent.add(getPayloadHeader(policy));
            }
            // PayloadContent is added after the header keys. A profile with no policies gets an
            // empty list here; the key is still present.
            profileInfo.put(Key.Profile.PAYLOAD_CONTENT, payloadContent);
            profileList.add(profileInfo);
        }
        return new ListProfilesResult(id, Status.ACKNOWLEDGED, deviceId, profileList);
    }

    /**
     * Missing values are left out, as a plist cannot hold them.
     */
    private Map<String, Object> getPayloadHeader(Payload payload) {
        Map<String, Object> header = new HashMap<>();
        putIfPresent(header, Key.Profile.PAYLOAD_IDENTIFIER, payload.getIdentifier());
        putIfPresent(header, Key.Profile.PAYLOAD_DISPLAY_NAME, payload.getDisplayName());
        putIfPresent(header, Key.Profile.PAYLOAD_DESCRIPTION, payload.getDescription());
        putIfPresent(header, Key.Profile.PAYLOAD_ORGANIZATION, payload.getOrganization());
        putIfPresent(header, Key.Profile.PAYLOAD_TYPE, payload.getType());
        putIfPresent(header, Key.Profile.PAYLOAD_UUID, payload.getUuId());
        // The version is read last and guarded on its own, so a payload without a version still
        // keeps all the keys gathered above.
        try {
            putIfPresent(header, Key.Profile.PAYLOAD_VERSION, payload.getVersion());
        } catch (RuntimeException e) {
            // getVersion throws when the payload has no version
        }
        return header;
    }

    /**
     * For example, a payload with no description gives a map with no PayloadDescription key at
     * all, not a key mapped to null.
     */
    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
