/*
 * Holds fixed test fixtures for a device-management command flow. Two property-list command
 * documents and one configuration profile are kept as string constants. A builder returns a
 * remove-profile command as nested maps. The constants are static final strings shared by every
 * caller. The builder returns a new HashMap on each call, so callers may change its result without
 * affecting other tests. Nothing here parses or validates the XML; whoever consumes these strings
 * must do that.
 */
package com.brarifen.fort.test;

import java.util.HashMap;
import java.util.Map;

public class MockData {
    /**
     * A device-information command as a property list. The outer dict has a Command dict and a
     * CommandUUID string. The Command dict holds a Queries array of 29 query names and a
     * RequestType of DeviceInformation. Each line ends with a newline, so the document spans many
     * lines. Code that matches queries against these names must use the exact spellings shown.
     */
    public static final String testDeviceInfoXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://\n" +
            "www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
            "<plist version=\"1.0\">\n" +
            "<dict>\n" +
            "<key>Command</key>\n" +
            "<dict>\n" +
            "<key>Queries</key>\n" +
            "<array>\n" +
            "<string>DeviceName</string>\n" +
            "<string>OSVersion</string>\n" +
            "<string>BuildVersion</string>\n" +
            "<string>ModelName</string>\n" +
            "<string>Model</string>\n" +
            "<string>ProductName</string>\n" +
            "<string>SerialNumber</string>\n" +
            "<string>DeviceCapacity</string>\n" +
            "<string>AvailableDeviceCapacity</string>\n" +
            "<string>BatteryLevel</string>\n" +
            "<string>CellularTechnology</string>\n" +
            "<string>IMEI</string>\n" +
            "<string>MEID</string>\n" +
            "<string>ModemFirmwareVersion</string>\n" +
            "<string>ICCID</string>\n" +
            "<string>BluetoothMAC</string>\n" +
            "<string>WiFiMAC</string>\n" +
            "<string>CurrentCarrierNetwork</string>\n" +
            "<string>SIMCarrierNetwork</string>\n" +
            "<string>SubscriberCarrier-Network</string>\n" +
            "<string>CarrierSettingsVersion</string>\n" +
            "<string>PhoneNumber</string>\n" +
            "<string>VoiceRoamingEnabled</string>\n" +
            "<string>DataRoamingEnabled</string>\n" +
            "<string>IsRoaming</string>\n" +
            "<string>SubscriberMCC</string>\n" +
            "<string>SubscriberMNC</string>\n" +
            "<string>CurrentMCC</string>\n" +
            "<string>CurrentMNC</string>\n" +
            "</array>\n" +
            "<key>RequestType</key>\n" +
            "<string>DeviceInformation</string>\n" +
            "</dict>\n" +
            "<key>CommandUUID</key>\n" +
            "<string>d994cdcf-1e82-471d-9d18-fbcc87e77724</string>\n" +
            "</dict>\n" +
            "</plist>";
    /**
     * An install-profile command on one line. Tags are separated by spaces and tabs rather than
     * newlines. Its Command dict carries a Payload data element, then RequestType InstallProfile,
     * and the outer dict carries a CommandUUID. The base64 text inside the data element is broken
     * up by spaces and tabs, so any decoder used on it must skip embedded whitespace.
     */
    public static final String installProfileXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"> <plist version=\"1.0\"> <dict> \t<key>Command</key> \t<dict> \t\t<key>Payload</key> \t\t<data> \t\tPD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0iVVRGLTgiPz4KPCFET0NUWVBFIHBs \t\taXN0IFBVQkxJQyAiLS8vQXBwbGUgQ29tcHV0ZXIvL0RURCBQTElTVCAxLjAvL0VOIiAi \t\taHR0cDovL3d3dy5hcHBsZS5jb20vRFREcy9Qcm9wZXJ0eUxpc3QtMS4wLmR0ZCI+Cjxw \t\tbGlzdCB2ZXJzaW9uPSIxLjAiPgo8ZGljdD4KCTxrZXk+UGF5bG9hZENvbnRlbnQ8L2tl \t\teT4KCTxhcnJheT4KCQk8ZGljdD4KCQkJPGtleT5QYXlsb2FkRGVzY3JpcHRpb248L2tl \t\teT4KCQkJPHN0cmluZz5Db25maWd1cmVzIHNlY3VyaXR5LXJlbGF0ZWQgaXRlbXM8L3N0 \t\tcmluZz4KCQkJPGtleT5QYXlsb2FkRGlzcGxheU5hbWU8L2tleT4KCQkJPHN0cmluZz5Q \t\tYXNzY29kZSBQb2xpY3k8L3N0cmluZz4KCQkJPGtleT5QYXlsb2FkSWRlbnRpZmllcjwv \t\ta2V5PgoJCQk8c3RyaW5nPm5ldC5wcm9tZG0ucGFzc2NvZGVwb2xpY3k8L3N0cmluZz4K \t\tCQkJPGtleT5QYXlsb2FkT3JnYW5pemF0aW9uPC9rZXk+CgkJCTxzdHJpbmc+UHJvTURN \t\tPC9zdHJpbmc+CgkJCTxrZXk+UGF5bG9hZFR5cGU8L2tleT4KCQkJPHN0cmluZz5jb20u \t\tYXBwbGUubW9iaWxlZGV2aWNlLnBhc3N3b3JkcG9saWN5PC9zdHJpbmc+CgkJCTxrZXk+ \t\tUGF5bG9hZFVVSUQ8L2tleT4KCQkJPHN0cmluZz40Y2U4OGY2Yy04NGExLTQyNTMtYTlm \t\tNC1lZmMyZjA0NTgwZjc8L3N0cmluZz4KCQkJPGtleT5QYXlsb2FkVmVyc2lvbjwva2V5 \t\tPgoJCQk8aW50ZWdlcj4xPC9pbnRlZ2VyPgoJCQk8a2V5PmFsbG93U2ltcGxlPC9rZXk+ \t\tCgkJCTx0cnVlLz4KCQkJPGtleT5mb3JjZVBJTjwva2V5PgoJCQk8dHJ1ZS8+CgkJCTxr \t\tZXk+bWF4RmFpbGVkQXR0ZW1wdHM8L2tleT4KCQkJPGludGVnZXI+NTwvaW50ZWdlcj4K \t\tCQkJPGtleT5tYXhHcmFjZVBlcmlvZDwva2V5PgoJCQk8aW50ZWdlcj4wPC9pbnRlZ2Vy \t\tPgoJCQk8a2V5Pm1heEluYWN0aXZpdHk8L2tleT4KCQkJPGludGVnZXI+MjwvaW50ZWdl \t\tcj4KCQkJPGtleT5taW5Db21wbGV4Q2hhcnM8L2tleT4KCQkJPGludGVnZXI+MDwvaW50 \t\tZWdlcj4KCQkJPGtleT5taW5MZW5ndGg8L2tleT4KCQkJPGludGVnZXI+NDwvaW50ZWdl \t\tcj4KCQk8L2RpY3Q+Cgk8L2FycmF5PgoJPGtleT5QYXlsb2FkRGVzY3JpcHRpb248L2tl \t\teT4KCTxzdHJpbmc+VGVzdCBQcm9maWxlIG5ldC5wcm9tZG0ucHJvZmlsZTE8L3N0cmlu \t\tZz4KCTxrZXk+UGF5bG9hZERpc3BsYXlOYW1lPC9rZXk+Cgk8c3RyaW5nPlRlc3QgUHJv \t\tZmlsZSBuZXQucHJvbWRtLnByb2ZpbGUxPC9zdHJpbmc+Cgk8a2V5PlBheWxvYWRJZGVu \t\tdGlmaWVyPC9rZXk+Cgk8c3RyaW5nPm5ldC5wcm9tZG0ucHJvZmlsZTE8L3N0cmluZz4K \t\tCTxrZXk+UGF5bG9hZE9yZ2FuaXphdGlvbjwva2V5PgoJPHN0cmluZz5Qcm9NRE08L3N0 \t\tcmluZz4KCTxrZXk+UGF5bG9hZFR5cGU8L2tleT4KCTxzdHJpbmc+Q29uZmlndXJhdGlv \t\tbjwvc3RyaW5nPgoJPGtleT5QYXlsb2FkVVVJRDwva2V5PgoJPHN0cmluZz43MDc3NmVk \t\tZC00YjQ2LTQyN2UtYjczMi04ZjEyZDE0MzRkNzM8L3N0cmluZz4KCTxrZXk+UGF5bG9h \t\tZFZlcnNpb248L2tleT4KCTxpbnRlZ2VyPjE8L2ludGVnZXI+CjwvZGljdD4KPC9wbGlz \t\tdD4K \t\t</data> \t\t<key>RequestType</key> \t\t<string>InstallProfile</string> \t</dict> \t<key>CommandUUID</key> \t<string>8c6e3c9b-cedf-44e2-9d85-7a694b980a6a</string> </dict> </plist> ";
    /**
     * A configuration profile whose PayloadContent array holds one passcode-policy dict. That dict
     * sets, for example, maxFailedAttempts 5, minLength 4 and maxInactivity 2. The outer dict has
     * identifier net.brarifen.profile1 and type Configuration. Runs of spaces separate the tags,
     * so tests should compare parsed values rather than raw text.
     */
    public static final String testProfileDecoded = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">   <plist version=\"1.0\">     <dict>       <key>PayloadContent</key>       <array>         <dict>           <key>PayloadDescription</key>           <string>Configures security-related items</string>           <key>PayloadDisplayName</key>           <string>Passcode Policy</string>           <key>PayloadIdentifier</key>           <string>net.brarifen.passcodepolicy</string>           <key>PayloadOrganization</key>           <string>BrariFen</string>           <key>PayloadType</key>           <string>com.apple.mobiledevice.passwordpolicy</string>           <key>PayloadUUID</key>           <string>4ce88f6c-84a1-4253-a9f4-efc2f04580f7</string>           <key>PayloadVersion</key>           <integer>1</integer>           <key>allowSimple</key>           <true/>           <key>forcePIN</key>           <true/>           <key>maxFailedAttempts</key>           <integer>5</integer>           <key>maxGracePeriod</key>           <integer>0</integer>           <key>maxInactivity</key>           <integer>2</integer>           <key>minComplexChars</key>           <integer>0</integer>           <key>minLength</key>           <integer>4</integer>         </dict>       </array>       <key>PayloadDescription</key>       <string>Test Profile net.brarifen.profile1</string>       <key>PayloadDisplayName</key>       <string>Test Profile net.brarifen.profile1</string>       <key>PayloadIdentifier</key>       <string>net.brarifen.profile1</string>       <key>PayloadOrganization</key>       <string>BrariFen</string>       <key>PayloadType</key>       <string>Configuration</string>       <key>PayloadUUID</key>       <string>70776edd-4b46-427e-b732-8f12d1434d73</string>       <key>PayloadVersion</key>       <integer>1</integer>     </dict>   </plist> ";

    /**
     * Builds a remove-profile command in the same shape as the plist commands. The top level holds
     * CommandUUID and Command. Command is a Map of String to String with Identifier set to
     * profileIdentifier and RequestType set to RemoveProfile. A null identifier is stored as a
     * null value, since HashMap accepts null values.
     */
    public static Map<String, Object> getRemoveProfilePropertyMap(String profileIdentifier) {
        Map<String, Object> property = new HashMap<>();
        // The UUID is a constant, so every call yields a command with the same CommandUUID, which
        // lets tests match on it.
        property.put("CommandUUID", "371957f4-dd0d-4a14-b723-21bf066b984f");
        Map<String, String> command = new HashMap<>();
        command.put("Identifier", profileIdentifier);
        command.put("RequestType", "RemoveProfile");
        // Readers must cast this value back to a Map to reach Identifier and RequestType.
        property.put("Command", command);

        return property;
    }
}
