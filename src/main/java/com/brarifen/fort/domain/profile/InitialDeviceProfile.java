package com.brarifen.fort.domain.profile;

import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.domain.profile.policy.initial.DeviceIdentityCertificatePolicy;
import com.brarifen.fort.domain.profile.policy.initial.InitialConfigurationPolicy;
import com.brarifen.fort.domain.xml.XmlParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xmlwise.Plist;

/**
 * Profile built from a plist map that carries the consent text and the device identity certificate
 * and initial configuration policies.
 */
public class InitialDeviceProfile extends AbstractProfile
{
    public static final String CONSENT_TEXT = "ConsentText";
    public static final String DEFAULT = "default";

    /**
     * Shared result for a failed parse or validation, built from an empty map; callers compare
     * against it instead of checking for null.
     */
    public static final InitialDeviceProfile EMPTY = new InitialDeviceProfile(new HashMap<String, Object>());

    private DeviceIdentityCertificatePolicy _deviceIdentityCertificatePolicy;
    private InitialConfigurationPolicy _initialConfig; // Initial Configuration

    //region Initialization

    private InitialDeviceProfile(Map<String, Object> map)
    {
        super(map);
    }

    @Override
    protected void initAllPolicyObjects(List<Map<String, Object>> policyList, String appTubeArn)
    {
        // A null or empty list leaves _policies unchanged.
        if (policyList == null) return;
        if (policyList.isEmpty()) return;

        Policy policy;
        for (Map<String, Object> policyMap : policyList)
        {
            // Every map adds exactly one entry, so _policies grows by the list size; unrecognised
            // maps add Policy.EMPTY.
            policy = createPolicy(policyMap);
            this._policies.add(policy);
        }
    }

    private Policy createPolicy(Map<String, Object> policyMap)
    {
        // The certificate check runs first, so a map matching both checks becomes a
        // DeviceIdentityCertificatePolicy. If several maps match, the last one fills the field.
        if (DeviceIdentityCertificatePolicy.Tools.isDeviceIdCertificatePropertyMap(policyMap))
        {
            _deviceIdentityCertificatePolicy = new DeviceIdentityCertificatePolicy(policyMap);
            return _deviceIdentityCertificatePolicy;
        }
        else if (InitialConfigurationPolicy.Validators.isDeviceIdCertificate(policyMap))
        {
            _initialConfig = new InitialConfigurationPolicy(policyMap);
            return _initialConfig;
        }
        else
        {
            return Policy.EMPTY;
        }
    }

    //endregion

    //region Accessors

    public byte[] getDeviceIdentityCertificate()
    {
        // Requires that a device identity certificate payload was seen; createPolicy is the only
        // place that sets the field.
        return _deviceIdentityCertificatePolicy.getCertificate();
    }

    /**
     * @return consent text for default language
     */
    public String getConsentText()
    {
        // ConsentText maps language codes to text, with "default" as the key for the default
        // language. If ConsentText is missing this returns "", but if only the "default" key is
        // missing it returns null.
        Map<String, String> consentTextMap = (Map<String, String>) propertyMap.get(CONSENT_TEXT);
        if (consentTextMap != null)
        {
            return consentTextMap.get(DEFAULT);
        }
        else
        {
            return "";
        }
    }

    /**
     * @param languageCode ISO-639-1 2-letter code of language
     * @return consent text for specified language, empty string if not found
     */
    public String getConsentText(String languageCode)
    {
        // Unlike the no-argument version, this requires ConsentText to be present.
        Map<String, String> consentTextMap = (Map<String, String>) propertyMap.get(CONSENT_TEXT);
        if (consentTextMap.containsKey(languageCode))
        {
            return consentTextMap.get(languageCode);
        }
        else
        {
            return "";
        }
    }

    /**
     * @return Set of language codes for which consent text is available
     */
    public Set<String> getAllConsentLanguageCodes()
    {
        Map<String, String> consentTextMap = (Map<String, String>) propertyMap.get(CONSENT_TEXT);
        return consentTextMap.keySet();
    }

    @Override
    public boolean isKnoxProfile()
    {
        return false;
    }

    //endregion


    public static class Tools
    {


        /**
         * Check if it is valid profile in map.<br>
         * Check if it is a Configuration profile with consent text and a DeviceIdentityCertificate payload.
         * @param map profile properties map
         * @return true, if validation succeeded, false otherwise
         */
        public static boolean isValidInitialProfilePropertyMap(Map<String, Object> map)
        {
            // PayloadContent must be a non-empty list of payload maps.
            List<Map<String, Object>> payloadList = (List<Map<String, Object>>) map.get("PayloadContent");
            if (payloadList == null) return false;
            if (payloadList.isEmpty()) return false;

            // All three must hold: top-level type "Configuration", a ConsentText key, and at least
            // one device identity certificate payload.
            if ( (containsConfigurationPayload(map)) && (map.containsKey(CONSENT_TEXT)) && containsDeviceCertificate(payloadList) )
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        /**
         * Check if map contains PayloadType == Configuration
         * @param map property map for profile
         * @return true, if PayloadType == Configuration
         */
        private static boolean containsConfigurationPayload(Map<String, Object> map)
        {
            // Expects the PayloadType key to be present in the map.
            return map.get("PayloadType").equals("Configuration");
        }

        private static boolean containsDeviceCertificate(List<Map<String, Object>> payloadList)
        {
            // Stops at the first matching payload.
            for (Map<String, Object> payload : payloadList)
            {
                if (DeviceIdentityCertificatePolicy.Tools.isDeviceIdCertificatePropertyMap(payload))
                {
                    return true;
                }
            }

            return false;
        }


    }


    public static class Converters
    {

        /**
         * An invalid map yields the shared EMPTY instance, never null.
         */
        public static InitialDeviceProfile fromMap(Map<String, Object> map)
        {
            // Condition: it must have valid keys and values
            if (AbstractProfile.Tools.isValidProfileMap(map))
            {
                return new InitialDeviceProfile(map);
            }
            else
            {
                return InitialDeviceProfile.EMPTY;
            }
        }

        /**
         * Create InitialDeviceProfile object from plist XML.
         * @param xml    plist XML of the profile
         * @return InitialDeviceProfile object if created successfully, empty object otherwise
         */
        public static InitialDeviceProfile fromXml(String xml)
        {
            // Null or empty XML returns EMPTY without calling the parser.
            if (xml == null) return InitialDeviceProfile.EMPTY;
            if (xml.isEmpty()) return InitialDeviceProfile.EMPTY;

            Map<String, Object> map;
            try
            {
                // Any parser exception is printed and turned into EMPTY.
                map = XmlParser.parsePlistXml(xml);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return InitialDeviceProfile.EMPTY;
            }

            // Condition: it must have valid keys and values
            if (AbstractProfile.Tools.isValidProfileMap(map))
            {
                return new InitialDeviceProfile(map);
            }
            else
            {
                return InitialDeviceProfile.EMPTY;
            }


        }

        /**
         * Used for storing profiles.
         * @param initialProfile object to transform to String
         * @return XML of initial config in plain text
         */
        public static String toXmlForStorage(InitialDeviceProfile initialProfile)
        {
            // Writes the whole property map as plist XML, the form fromXml reads back.
            return Plist.toXml(initialProfile.propertyMap);
        }

    }




}
