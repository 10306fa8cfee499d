/*
 * Holds the string keys and integer flags the program uses to name entries in its messages,
 * grouped by nested classes: top-level message keys, device information, profile payloads and
 * their subtypes, settings, applications, media, enrollment, access rights and app configuration.
 * Nothing here has state or behavior. Every field is a public static final constant, and every
 * class has a private constructor, so none is ever instantiated. The String and int fields are
 * compile-time constants, so javac copies their values into each class that uses them. Changing a
 * value therefore needs all its users recompiled, and any of them can serve as a switch case
 * label.
 */
package com.brarifen.fort.domain.xml;

/**
 * Keys used at the top level of a message sit directly on Key and are read as Key.TOPIC. Grouped
 * keys are reached through the nested classes, down to three levels deep as in
 * Key.Profile.WiFi.EapConfig.PASSWORD. Keys are matched exactly as spelled, so spelling and case
 * must be kept when a value is copied elsewhere.
 */
public class Key {

    public static final String TOPIC = "Topic";

    /**
     * EMM_TOKEN is lower snake case while UNLOCK_TOKEN and most keys here are upper camel case, so
     * a lookup must not normalize case or separators.
     */
    public static final String EMM_TOKEN = "emm_token";
    public static final String UNLOCK_TOKEN = "UnlockToken";

    /**
     * "emmId" is lower camel case, unlike COMMAND and PAYLOAD beside it. Only the exact string
     * finds the entry.
     */
    public static final String EMM_ID = "emmId";
    public static final String COMMAND = "Command";
    public static final String PAYLOAD = "Payload";
    public static final String TEXT = "Text";
    /**
     * "Name" is also the value of Application.NAME, Profile.Certificate.NAME and
     * Profile.AndroidAccount.NAME. Profile.APN.NAME is the distinct lowercase "name".
     */
    public static final String NAME = "Name";

    /**
     * The same "Identifier" string is held by Profile.AppLock.IDENTIFIER and
     * Application.IDENTIFIER. A value read with one is found by any of them.
     */
    public static final String IDENTIFIER = "Identifier";

    public static final String STATUS = "Status";

    /**
     * COMMAND_UUID and REGISTRATION_ID end in upper-case "UUID" and "ID", not "Uuid" or "Id". Case
     * matters in any exact match.
     */
    public static final String COMMAND_UUID = "CommandUUID";
    public static final String REGISTRATION_ID = "RegistrationID";

    /**
     * QUERY_RESPONSES and QUERIES are distinct strings even though one begins with the stem of the
     * other. A prefix test on "Quer" would match both.
     */
    public static final String QUERY_RESPONSES = "QueryResponses";
    public static final String QUERIES = "Queries";
    public static final String ERROR_CHAIN = "ErrorChain";
    /**
     * SETTINGS is the plain string "Settings". The nested class Key.Settings further down is a
     * separate group of keys, and the two Java names differ only in case.
     */
    public static final String SETTINGS = "Settings";
    /**
     * MESSAGE_TYPE and REQUEST_TYPE are two different keys; neither string is derived from the
     * other.
     */
    public static final String MESSAGE_TYPE = "MessageType";
    public static final String REQUEST_TYPE = "RequestType";
    public static final String PROTECTED_SHARED_PREFERENCES = "ProtectedSharedPreferences";

    public static final String UDID = "UDID";
    /**
     * SERVER_POOLING_INTERVAL holds "PoolingInterval". Info.POLLING_INTERVAL and
     * ServerPolling.INTERVAL both hold "PoolingIntervalHours", so an entry stored under one of
     * these strings is not found under the other.
     */
    public static final String SERVER_POOLING_INTERVAL = "PoolingInterval";
    public static final String ANDROID_ID = "AndroidID";

    /**
     * Info is an inner, non-static class, yet its fields are read as Key.Info.MODEL with no Key
     * instance. Java permits constant variables in inner classes and needs no enclosing object to
     * reach them.
     */
    public class Info {
        /**
         * MODEL and MODEL_NAME are separate keys, "Model" and "ModelName". Code that needs both
         * must ask for each.
         */
        public static final String MODEL = "Model";
        public static final String MODEL_NAME = "ModelName";
        public static final String BUILD_VERSION = "BuildVersion";
        public static final String PRODUCT_NAME = "ProductName";
        public static final String SERIAL_NUMBER = "SerialNumber";
        public static final String DEVICE_NAME = "DeviceName";
        public static final String OS_VERSION = "OSVersion";
        public static final String OS_LANGUAGE = "OSLanguage";
        public static final String DEVICE_CAPACITY = "DeviceCapacity";
        public static final String AVAILABLE_DEVICE_CAPACITY = "AvailableDeviceCapacity";
        public static final String BATTERY_LEVEL = "BatteryLevel";
        public static final String CURRENT_CARRIER_NETWORK = "CurrentCarrierNetwork";
        public static final String SIM_CARRIER_NETWORK = "SIMCarrierNetwork";
        /**
         * The string for SUBSCRIBER_CARRIER_NETWORK contains a hyphen, unlike
         * CURRENT_CARRIER_NETWORK and SIM_CARRIER_NETWORK. It is matched only with that character
         * in place.
         */
        public static final String SUBSCRIBER_CARRIER_NETWORK = "SubscriberCarrier-Network";
        public static final String IMEI = "IMEI";
        public static final String MEID = "MEID";
        public static final String WI_FI_MAC = "WiFiMAC";
        public static final String BLUETOOTH_MAC = "BluetoothMAC";
        public static final String IS_ROAMING = "IsRoaming";
        public static final String DATE_TIME = "DateTime";
        public static final String PUSH_SERVER = "PushServer";
        public static final String IS_PUSH_SERVER_CONNECTED = "IsPushServerConnected";
        public static final String FORT_INSTALL_SOURCE = "FortInstallSource";
        public static final String KNOX_VERSION = "KnoxVersion";
        /**
         * The Java name says "LICENCE" while the string spells "License", as does
         * SAFE_LICENCE_STATUS. Searches for the wire key need the string form.
         */
        public static final String KNOX_LICENCE_STATUS = "KnoxLicenseStatus";
        public static final String KNOX_CONTAINER_STATUS = "KnoxContainerStatus";
        public static final String SAFE_LICENCE_STATUS = "SafeLicenseStatus";
        public static final String VERSION_FLAVOR = "VersionFlavor";
        public static final String IS_ANDROID_FOR_WORK = "IsAndroidForWork";
        /**
         * POLLING_INTERVAL and ServerPolling.INTERVAL hold the same string, so a value written
         * under either name is read back under the other.
         */
        public static final String POLLING_INTERVAL = "PoolingIntervalHours";
        /**
         * The Java name TRAFFIC_SAMPLES and the string "CellularDataTraffic" differ. Only the
         * string appears in the keyed data.
         */
        public static final String TRAFFIC_SAMPLES = "CellularDataTraffic";
        public static final String KNOX_READY_FOR_INSTALLATION = "KnoxReadyForInstallation";
        /**
         * CONTAINER_OWNER maps to "KnoxContainerOwnerStatus", a longer string than the Java name
         * suggests.
         */
        public static final String CONTAINER_OWNER = "KnoxContainerOwnerStatus";
        public static final String BACKUP_SERVICE_ENABLED = "BackupServiceEnabled";
        public static final String BLUETOOTH_ENABLED = "BluetoothEnabled";
        public static final String DATA_ROAMING_ENABLED = "DataRoamingEnabled";
        public static final String VOICE_ROAMING_ENABLED = "VoiceRoamingEnabled";
        public static final String LOCATION_SERVICE_STATUS = "LocationServiceStatus";
        public static final String IS_JAILBROKEN = "IsJailbroken";
        /**
         * DEVICE_ENCRYPTED holds "DeviceEncryptionStatus". The key names a status field, not a
         * boolean flag name.
         */
        public static final String DEVICE_ENCRYPTED = "DeviceEncryptionStatus";
        public static final String MODEM_FIRMWARE_VERSION = "ModemFirmwareVersion";
        public static final String SD_CARD_ENCRYPTION_STATUS = "SDCardEncryptionStatus";
        public static final String USER_DISENROLL_PASSWORD = "UserDisenrollPassword";
        public static final String CARRIER_SETTINGS_VERSION = "CarrierSettingsVersion";
        /**
         * CURRENT_MCC, CURRENT_MNC, SUBSCRIBER_MCC and SUBSCRIBER_MNC are four distinct keys. The
         * current pair and the subscriber pair are never shared.
         */
        public static final String CURRENT_MCC = "CurrentMCC";
        public static final String CURRENT_MNC = "CurrentMNC";
        public static final String SUBSCRIBER_MCC = "SubscriberMCC";
        public static final String SUBSCRIBER_MNC = "SubscriberMNC";
        public static final String ICCID = "ICCID";
        public static final String APP_SHORTCUTS = "AppShortcuts";
        public static final String ACTIVE_WIFI = "ActiveWiFi";
        public static final String PHONE_NUMBER = "PhoneNumber";
        public static final String CELLULAR_TECHNOLOGY = "CellularTechnology";

        /**
         * A private constructor on an inner class still blocks creation from outside Key. The
         * constants need no instance anyway.
         */
        private Info() {}
    }

    /**
     * Profile is static, but its subgroups below (APN, VPN, WebClip and the rest) are inner
     * classes. As with Info, their constants are read through the class name alone.
     */
    public static class Profile {
        public static final String PROFILE_LIST = "ProfileList";
        /**
         * The PAYLOAD_ keys all begin with "Payload", except PAYLOAD_ENCRYPTED_CONTENT, whose
         * string puts "Encrypted" first.
         */
        public static final String PAYLOAD_REMOVAL_DISALLOWED = "PayloadRemovalDisallowed";
        public static final String PAYLOAD_DISPLAY_NAME = "PayloadDisplayName";
        public static final String PAYLOAD_DESCRIPTION = "PayloadDescription";
        public static final String PAYLOAD_ORGANIZATION = "PayloadOrganization";
        public static final String PAYLOAD_TYPE = "PayloadType";
        public static final String PAYLOAD_IDENTIFIER = "PayloadIdentifier";
        public static final String PAYLOAD_UUID = "PayloadUUID";
        public static final String PAYLOAD_VERSION = "PayloadVersion";
        /**
         * "PayloadContent" is also the value of Credentials.CERT_DATA. Both names find the same
         * entry.
         */
        public static final String PAYLOAD_CONTENT = "PayloadContent";
        /**
         * The string is "EncryptedPayloadContent", so it does not share the "Payload" prefix of
         * its neighbours. A prefix scan on "Payload" would skip it.
         */
        public static final String PAYLOAD_ENCRYPTED_CONTENT = "EncryptedPayloadContent";
        public static final String IS_ENCRYPTED = "IsEncrypted";
        public static final String IS_MANAGED = "IsManaged";
        public static final String TARGET_CONTAINER = "TargetContainer";
        public static final String HAS_REMOVAL_PASSCODE = "HasRemovalPasscode";

        private Profile() {}

        //APN KEYS
        public class APN{
            /**
             * APN_KEY is "APN" while APN below is "apn". The two differ only in case and are
             * separate keys in any case-sensitive lookup.
             */
            public static final String APN_KEY = "APN";

            /**
             * APN keys are lower camel case, except MVNO_TYPE and MVNO_VALUE, which use snake case
             * ("mvno_type", "mvno_value").
             */
            public static final String NAME = "name";
            public static final String USER = "user";
            public static final String PASSWORD = "password";
            public static final String PROXY = "proxy";
            public static final String ID = "id";
            public static final String SERVER = "server";
            public static final String TYPE = "type";
            public static final String APN = "apn";
            public static final String MMSC = "mmsc";
            public static final String PROTOCOL = "protocol";
            public static final String ROAMING_PROTOCOL = "roamingProtocol";
            public static final String AUTH_TYPE = "authType";
            public static final String MMS_PROXY = "mmsProxy";
            public static final String MMS_PORT = "mmsPort";
            public static final String MCC = "mcc";
            public static final String MVNO_TYPE = "mvno_type";
            public static final String MNC = "mnc";
            public static final String MVNO_VALUE = "mvno_value";

            private APN() {}
        }

        //VPN KEYS
        public class VPN{
            /**
             * IPSEC, L2TP and PPTP are declared beside VPN_SUB_TYPE and USER_DEFINED_NAME. The
             * three protocol strings keep their upper-case spelling.
             */
            public static final String IPSEC = "IPSec";
            public static final String L2TP = "L2TP";
            public static final String PPTP = "PPTP";
            public static final String VPN_SUB_TYPE = "VPNSubType";
            public static final String USER_DEFINED_NAME = "UserDefinedName";

            private VPN() {}
        }

        //WEBCLIP KEYS
        public class WebClip{
            /**
             * "URL" is also Certificate.URL. The same string appears in both payload kinds.
             */
            public static final String URL = "URL";
            public static final String ICON = "Icon";
            public static final String LABEL = "Label";

            private WebClip() {}
        }

        //CREDENTIALS (PROFILES RELATED) KEYS
        public class Credentials{
            /**
             * "Password" is shared with Exchange.PASSWORD and WiFi.PASSWORD. APN.PASSWORD is the
             * lowercase "password", and WiFi.EapConfig.PASSWORD is "UserPassword".
             */
            public static final String PASSWORD = "Password";
            /**
             * CERT_DATA equals Profile.PAYLOAD_CONTENT, so certificate data sits under the same
             * key as general payload content.
             */
            public static final String CERT_DATA = "PayloadContent";

            private Credentials() {}
        }

        //CERTIFICATE KEYS
        public class Certificate{
            public static final String CHALLENGE = "Challenge";
            public static final String URL = "URL";
            /**
             * KEY_USAGE and KEY_TYPE contain a space ("Key Usage", "Key Type"), while KEY_SIZE is
             * the single word "Keysize". Each must be copied exactly.
             */
            public static final String KEY_USAGE = "Key Usage";
            public static final String KEY_SIZE = "Keysize";
            public static final String KEY_TYPE = "Key Type";
            public static final String SUBJECT = "Subject";
            public static final String SUBJECT_ALT_NAME = "SubjectAltName";
            /**
             * The two subject-alternative-name strings are lower camel case. "rfc822Name" is the
             * email-address form named in the X.509 standard.
             */
            public static final String SUBJECT_ALT_NAME_PRINCIPAL = "ntPrincipalName";
            public static final String SUBJECT_ALT_NAME_RFC = "rfc822Name";
            public static final String NAME = "Name";
            public static final String IDENTITY_CERTIFICATE_UUID = "IdentityCertificateUUID";

            private Certificate() {}
        }

        //MAIL KEYS
        public class Mail{
            /**
             * Mail keys spell out the incoming and outgoing server settings separately. Each has
             * its own hostname, port, username, password and authentication key.
             */
            public static final String EMAIL_ACCOUNT_DESCRIPTION = "EmailAccountDescription";
            public static final String EMAIL_ACCOUNT_TYPE = "EmailAccountType";
            public static final String EMAIL_ADDRESS = "EmailAddress";
            public static final String INCOMING_MAIL_SERVER_AUTHENTICATION = "IncomingMailServerAuthentication";
            public static final String INCOMING_MAIL_SERVER_HOSTNAME = "IncomingMailServerHostName";
            public static final String INCOMING_MAIL_SERVER_IMAP_PATH_PREFIX = "IncomingMailServerIMAPPathPrefix";
            public static final String INCOMING_MAIL_SERVER_PORT_NUMBER = "IncomingMailServerPortNumber";
            public static final String INCOMING_MAIL_SERVER_USERNAME = "IncomingMailServerUsername";
            public static final String OUTGOING_MAIL_SERVER_AUTHENTICATIOM = "OutgoingMailServerAuthentication";
            public static final String OUTGOING_MAIL_SERVER_HOSTNAME = "OutgoingMailServerHostName";
            public static final String OUTGOING_MAIL_SERVER_PORT_NUMBER = "OutgoingMailServerPortNumber";
            public static final String OUTGOING_MAIL_SERVER_USERNAME = "OutgoingMailServerUsername";
            public static final String OUTGOING_PASSWORD = "OutgoingPassword";
            public static final String EMAIL_ACCOUNT_NAME = "EmailAccountName";
            public static final String INCOMING_PASSWORD = "IncomingPassword";

            private Mail() {}
        }

        // EXCHANGE KEYS
        public class Exchange {
            /**
             * "EmailAddress" is the same string as Mail.EMAIL_ADDRESS.
             */
            public static final String EMAIL_ADDRESS = "EmailAddress";
            public static final String HOST = "Host";
            public static final String SSL = "SSL";
            public static final String USERNAME = "UserName";
            public static final String PASSWORD = "Password";
            public static final String PREVENT_MOVE = "PreventMove";
            public static final String DOMAIN = "Domain";
            public static final String PREVENT_APP_SHEET = "PreventAppSheet";
            public static final String CERTIFICATE = "Certificate";
            public static final String CERTIFICATE_NAME = "CertificateName";
            public static final String CERTIFICATE_PASSWORD = "CertificatePassword";
            public static final String TARGET_MAIL_CLIENT = "TargetMailClient";
            /**
             * DEFAULT, SAMSUNG, GMAIL and OUTLOOK are all-lowercase strings placed beside
             * TARGET_MAIL_CLIENT, unlike the capitalized keys around them.
             */
            public static final String DEFAULT = "default";
            public static final String SAMSUNG = "samsung";
            public static final String GMAIL = "gmail";
            public static final String OUTLOOK = "outlook";
            public static final String ALLOW_ADD_ACCOUNT = "AllowAddAccount";
            public static final String MAIL_NUMBER_OF_PAST_DAYS_TO_SYNC = "MailNumberOfPastDaysToSync";
            /**
             * The Java name ENABLE_OATH maps to the string "OAuth". Only the string is found in
             * the data.
             */
            public static final String ENABLE_OATH = "OAuth";
            public static final String AUTHENTICATION_TYPE_OUTLOOK = "AuthTypeOutlook";
            /**
             * The three certificate-UUID keys end in "UUID". SMIME_ENABLED is the separate
             * boolean-style key that goes with the two S/MIME UUIDs.
             */
            public static final String PAYLOAD_CERTIFICATE_UUID = "PayloadCertificateUUID";
            public static final String SMIME_ENABLED = "SMIMEEnabled";
            public static final String SMIME_SIGNING_CERTIFICATE_UUID = "SMIMESigningCertificateUUID";
            public static final String SMIME_ENCRYPTION_CERTIFICATE_UUID = "SMIMEEncryptionCertificateUUID";
            public static final String ENABLE_CALENDARS = "EnableCalendars";
            public static final String ENABLE_CONTACTS = "EnableContacts";
            /**
             * The _USER_OVERRIDABLE keys are separate strings from ENABLE_CALENDARS and
             * ENABLE_CONTACTS, formed by appending "UserOverridable".
             */
            public static final String ENABLE_CALENDARS_USER_OVERRIDABLE = "EnableCalendarsUserOverridable";
            public static final String ENABLE_CONTACTS_USER_OVERRIDABLE = "EnableContactsUserOverridable";

            private Exchange() {}
        }


        //SERVER POLLING KEYS
        public class ServerPolling{
            public static final String FREEZE_PERIODS = "FreezePeriods";
            /**
             * These Java names are shortened (OTAUPGRADE, UPDATESTART, UPDATEEND, OSUPDATE) and do
             * not match their strings. Search by the string value when tracing where a key is
             * produced.
             */
            public static final String OTAUPGRADE = "OtaOsUpgradeEnabled";
            public static final String UPDATESTART = "UpdatesWindowStartTime";
            public static final String UPDATEEND = "UpdatesWindowEndTime";
            public static final String OSUPDATE = "RemoteSoftwareUpdates";
            /**
             * INTERVAL holds "PoolingIntervalHours", the same string as Info.POLLING_INTERVAL.
             */
            public static final String INTERVAL = "PoolingIntervalHours";
            /**
             * LOCKLIST maps to "TaskLockWhitelist".
             */
            public static final String LOCKLIST = "TaskLockWhitelist";
            public static final String DEVICE_LABEL_AS_CONTACT_INFO = "DeviceLabelAsContactInfo";
            /**
             * DEVICE_LABEL_AS_CONTACT_INFO_ENABLED is DEVICE_LABEL_AS_CONTACT_INFO's string plus
             * "Enabled". A prefix test on the shorter key would also match the longer one.
             */
            public static final String DEVICE_LABEL_AS_CONTACT_INFO_ENABLED = "DeviceLabelAsContactInfoEnabled";
            public static final String SAFE_SEARCH = "SafeSearchEnabled";
            public static final String INTENT_FILTER = "IntentFilter";
            public static final String PREFERRED_ACTIVITY = "PreferredActivity";
            public static final String PREFERRED_PACKAGE = "PreferredPackage";

            private ServerPolling() {}
        }

        //RESTRICTIONS KEYS
        public class Restrictions{
            /**
             * Restriction keys are lower camel case starting with "allow", "blocked" or a similar
             * lowercase word. Some strings differ from their Java names, as noted below.
             */
            public static final String ALLOW_DATA_ROAMING = "allowDataRoaming";
            public static final String ALLOW_USB_FILE_TRANSFER = "allowUSBFileTransfer";
            public static final String ALLOW_INSTALL_NON_TRUSTED_CA_APPS = "allowInstallNonTrustedCAApps";
            public static final String ALLOW_BLUETOOTH_MODIFICATION = "allowBluetoothModification";
            public static final String ALLOW_ACCOUNTS_MODIFICATION = "allowAccountsModification";
            public static final String ALLOW_FACTORY_RESET = "allowFactoryReset";
            public static final String ALLOW_NETWORK_RESET = "allowNetworkReset";
            public static final String ALLOW_APP_INSTALLATION = "allowAppInstallation";
            /**
             * The allow and block lists come in app and URL pairs. All four strings end in
             * "BundleIDs", with "ID" in upper case.
             */
            public static final String ALLOW_LISTED_APP_BUNDLE_IDS = "allowListedAppBundleIDs";
            public static final String ALLOW_LISTED_URLS_BUNDLE_IDS = "allowListedUrlBundleIDs";
            public static final String BLOCKED_APPS_BUNDLE_IDS = "blockedAppBundleIDs";
            public static final String BLOCKED_URLS_BUNDLE_IDS = "blockedUrlBundleIDs";
            /**
             * The string for ALLOW_GPLAY does not contain the Java name's wording. Code that reads
             * this key matches the string, not the constant name.
             */
            public static final String ALLOW_GPLAY = "allowiTunes";
            public static final String ALLOW_YOUTUBE = "allowYouTube";
            public static final String ALLOW_SAMSUNG_ACCOUNT_MODIFICATION = "allowSamsungAccountModifications";
            public static final String ALLOW_GOOGLE_ACCOUNT_MODIFICATION = "allowGoogleAccountModifications";
            public static final String ALLOW_CONFIG_TETHERING = "allowConfigTethering";
            public static final String ALLOW_DEVELOPERS_OPTIONS = "allowDevelopersOptions";
            public static final String ALLOW_ADD_USER = "allowAddingUsers";
            public static final String ALLOW_BOOT_IN_SAFE_MODE = "allowBootingIntoSafeMode";
            public static final String ALLOW_DISABLING_APPLICATION_VERIFICATION = "allowDisablingApplicationVerification";
            public static final String ALLOW_MOUNT_PHYSICAL_MEDIA = "allowMountPhysicalMedia";
            public static final String ALLOW_ADMINISTRATOR_REMOVAL = "allowAdministratorRemoval";
            public static final String ALLOW_CONFIG_CELL_BROADCASTS = "allowConfigCellBroadcasts";
            public static final String ALLOW_CONFIG_MOBILE_NETWORKS = "allowConfigMobileNetworks";
            public static final String ALLOW_MOVE_FILES_TO_CONTAINER = "allowMoveFilesToContainer";
            public static final String ALLOW_MOVE_FILES_TO_OWNER = "allowMoveFilesToOwner";
            /**
             * ALLOW_GMAIL's string is "GmailAppEnabled". It does not start with "allow" like the
             * other keys in this group.
             */
            public static final String ALLOW_GMAIL = "GmailAppEnabled";
            public static final String ALLOW_PERSONAL_APPS = "allowPersonalApps";
            public static final String ALLOW_CAMERA = "allowCamera";
            public static final String ALLOW_MICROPHONE = "allowMicrophone";
            public static final String ALLOW_AUDIO_RECORDING = "allowAudioRecording";
            public static final String ALLOW_VIDEO_RECORDING = "allowVideoRecording";
            public static final String ALLOW_SCREEN_CAPTURE = "allowScreenCapture";
            public static final String ALLOW_OUTGOING_BEAM = "allowOutgoingBeam";
            public static final String ALLOW_OUTGOING_CALLS = "allowOutgoingCalls";
            public static final String ALLOW_SMS = "allowSMS";
            public static final String ALLOW_VOICE_CALLS = "allowVoiceCalls";
            public static final String ALLOW_SETTINGS = "allowSettings";
            public static final String ALLOW_QUICK_SETTINGS = "allowQuickSettings";
            public static final String ALLOW_SHARE_LOCATION = "allowShareLocation";
            public static final String ALLOW_UNKNOWN_SOURCES = "allowUnknownSources";
            /**
             * The keyguard restrictions share the "allowKeyguard" string prefix. SHORTCUTS_ALL and
             * WIDGETS_ALL end in "All".
             */
            public static final String ALLOW_KEYGUARD_SHORTCUTS_ALL = "allowKeyguardShortcutsAll";
            public static final String ALLOW_KEYGUARD_WIDGETS_ALL = "allowKeyguardWidgetsAll";
            public static final String ALLOW_KEYGUARD_UNREDACTED_NOTIFICATIONS = "allowKeyguardUnredactedNotifications";
            public static final String ALLOW_KEYGUARD_TRUST_AGENTS = "allowKeyguardTrustAgents";
            public static final String ALLOW_KEYGUARD_SECURE_NOTIFICATIONS = "allowKeyguardSecureNotifications";
            public static final String ALLOW_KEYGUARD_SECURE_CAMERA = "allowKeyguardSecureCamera";
            public static final String ALLOW_KEYGUARD_IRIS = "allowKeyguardIris";
            public static final String ALLOW_KEYGUARD_FINGERPRINT = "allowKeyguardFingerprint";
            public static final String ALLOW_KEYGUARD_FACE = "allowKeyguardFace";
            public static final String ALLOW_DISPLAY_SHARE_VIA_LIST = "allowDisplayShareViaList";
            public static final String ALLOW_WIFI_CONFIG = "allowWiFiConfig";
            /**
             * The string for ALLOW_BROWSER is not "allowBrowser". Match on the string value.
             */
            public static final String ALLOW_BROWSER = "allowSafari";
            public static final String ALLOW_AUTO_SYNC_GOOGLE_ACCOUNTS = "allowGoogleAccountsAutoSync";
            public static final String ALLOW_CONFIG_BLUETOOTH = "allowConfigBluetooth";
            public static final String ALLOW_CROSS_PROFILE_COPY_PASTE = "allowCrossProfileCopyPaste";
            /**
             * ALLOW_RESTART_IN_LOCK_TASK holds only "allowRestart".
             */
            public static final String ALLOW_RESTART_IN_LOCK_TASK = "allowRestart";

            private Restrictions() {}
        }

        //APP LOCK KEYS
        public class AppLock{
            /**
             * "Identifier" here is the same string as Key.IDENTIFIER and Application.IDENTIFIER.
             */
            public static final String IDENTIFIER = "Identifier";
            public static final String APP = "App";

            private AppLock() {}
        }

        public class Password{
            /**
             * Password keys are lower camel case. MAX_AGE is "maxPINAgeInDays", so its string
             * carries its unit, while MAX_INACTIVITY and MAX_GRACE_PERIOD do not.
             */
            public static final String REQUIRE_ALPHANUMERIC = "requireAlphanumeric";
            public static final String MIN_LENGTH = "minLength";
            public static final String MIN_COMPLEX_CHARS = "minComplexChars";
            public static final String MAX_AGE = "maxPINAgeInDays";
            public static final String PIN_HISTORY = "pinHistory";
            public static final String MAX_INACTIVITY = "maxInactivity";
            public static final String MAX_GRACE_PERIOD = "maxGracePeriod";
            public static final String ALLOW_SIMPLE = "allowSimple";
            public static final String FORCE_PIN = "forcePIN";
            public static final String MAX_FAILED_ATTEMPTS = "maxFailedAttempts";
            public static final String PASSWORD_COMPLEXITY = "passwordComplexity";

            private Password() {}
        }

        //ACCOUNTS KEYS
        public class AndroidAccount{
            /**
             * REMOVE maps to "RemoveOnPayloadRemoval" and TYPE to "RestrictionType". The short
             * Java names do not show the strings.
             */
            public static final String REMOVE = "RemoveOnPayloadRemoval";
            public static final String TYPE = "RestrictionType";
            /**
             * TYPE_DOMAIN, TYPE_USER and TYPE_ANY are lower snake-case strings beside the TYPE
             * key. TYPE_ANY's string is "not_restricted".
             */
            public static final String TYPE_DOMAIN = "domain_restricted";
            public static final String TYPE_USER = "user_restricted";
            public static final String TYPE_ANY = "not_restricted";
            public static final String NAME = "Name";
            public static final String DATA = "RestrictionData";

            private AndroidAccount() {}
        }

        //WIFI KEYS
        public class WiFi{
            /**
             * SSID ("SSID") and NETWORK_SSID ("SSID_STR") are two different keys. HIDDEN uses
             * upper snake case ("HIDDEN_NETWORK"), unlike its camel-case neighbours.
             */
            public static final String SSID = "SSID";
            public static final String PASSWORD = "Password";
            public static final String HIDDEN = "HIDDEN_NETWORK";
            public static final String ENCRYPTION_TYPE = "EncryptionType";
            public static final String EAP_CONFIG = "EAPClientConfiguration";
            public static final String PROXY_TYPE = "ProxyType";
            public static final String USER_NAME = "UserName";
            public static final String NETWORK_SSID = "SSID_STR";
            /**
             * The EAP_ constants are ints, not Strings, so they are compared by value, not with
             * equals. Their values 13, 17, 21, 25 and 99 are distinct, so all five can be case
             * labels in one switch.
             */
            public static final int EAP_LEAP = 17;
            public static final int EAP_PEAP= 25;
            public static final int EAP_TLS= 13;
            public static final int EAP_TTLS= 21;
            public static final String AUTO_JOIN = "AutoJoin";
            public static final int EAP_PWD = 99;

            private WiFi() {}

            //WiFi EAPClientConfiguration Payload Keys
            public class EapConfig{
                /**
                 * EapConfig.PASSWORD is "UserPassword", not the "Password" used by WiFi.PASSWORD
                 * one level up. USERNAME here equals WiFi.USER_NAME ("UserName").
                 */
                public static final String PASSWORD = "UserPassword";
                public static final String USERNAME = "UserName";
                public static final String ACCEPT_EAP_TYPES = "AcceptEAPTypes";
                public static final String INNER_AUTH = "TLSInnerAuthentication";
                /**
                 * The string is "TLSTrustedServerNames".
                 */
                public static final String TLS_TRUSTED_SERVEES = "TLSTrustedServerNames";
                /**
                 * The three EAP-FAST keys share the "EAPFAST" prefix. The anonymous-provisioning
                 * key extends EAP_FAST_PROVISION_PAC's string, so a prefix test on the shorter key
                 * also matches it.
                 */
                public static final String EAP_FAST_USE_PAC = "EAPFASTUsePAC";
                public static final String EAP_FAST_PROVISION_PAC = "EAPFASTProvisionPAC";
                public static final String EAP_FAST_PROVISION_PAC_ANONYMUOUSLY = "EAPFASTProvisionPACAnonymously";

                private EapConfig() {}
            }

            /**
             * These encryption strings belong to WiFi even though they follow the EapConfig class,
             * and are read as Key.Profile.WiFi.WPA2_ENCRYPTION. The values are mixed case: "None"
             * and "Any" are capitalized words, the others upper-case acronyms.
             */
            public static final String WPA2_ENCRYPTION = "WPA2";
            public static final String NO_ENCRYPTION = "None";
            public static final String ANY_ENCRYPTION = "Any";
            public static final String WPA_ENCRYPTION = "WPA";
            public static final String WEP_ENCRYPTION = "WEP";

        }
    }

    //Settings KEYS
    public static class Settings{
        /**
         * Key.Settings is distinct from the string Key.SETTINGS. Most strings here are upper camel
         * case.
         */
        public static final String BLUETOOTH = "Bluetooth";
        public static final String BACKUP_SERVICE = "BackupService";
        public static final String LOCATION_SERVICE = "LocationService";
        public static final String ALLOW_CROSS_PROFILE_DATA_MANAGEMENT = "AllowCrossProfileDataManagement";
        public static final String ALLOW_CROSS_PROFILE_CONTACT_MANAGEMENT = "AllowCrossProfileContactManagement";
        public static final String ENABLED = "Enabled";
        public static final String DATA_ROAMING = "DataRoaming";
        public static final String VOICE_ROAMING = "VoiceRoaming";
        public static final String WALLPAPER = "Wallpaper";
        public static final String APPLICATION_CONFIGURATION = "ApplicationConfiguration";
        /**
         * APPLICATION_RESTRICTIONS and START_ACTIVITY are lower camel case, unlike the rest of
         * Settings. Only their exact strings match.
         */
        public static final String APPLICATION_RESTRICTIONS = "applicationRestrictions";
        public static final String START_ACTIVITY = "startActivity";
        public static final String ITEM = "Item";

        private Settings() {}
    }

    //Application KEYS
    public static class Application {
        public static final String FULL_LIST = "FullList";
        /**
         * The six int flags are distinct single bits: 1, 2, 4, 8, 16 and 32. They can be OR-ed
         * into one int and tested with &. For example, REMOVE_APP_ON_DISENROLL | GRANT_PERMISSIONS
         * is 1 | 8 = 9. Then 9 & DISABLE_FORCE_STOP is 0, so that flag is unset, and all six
         * together give 63.
         */
        public static final int REMOVE_APP_ON_DISENROLL = 1;
        public static final int DISABLE_MANUAL_UNINSTALL = 1 << 5;
        public static final int GRANT_PERMISSIONS = 1 << 3;
        public static final int PREVENT_DATA_BACKUP = 1 << 2;
        public static final int DISABLE_DATA_DELETE = 1 << 1;
        public static final int DISABLE_FORCE_STOP = 1 << 4;
        public static final String VERSION = "Version";
        /**
         * NOT_SUPPORTED, FAILED and STATE have the same strings as their Media counterparts. Using
         * constants from both groups as labels in one string switch would be a duplicate-label
         * compile error.
         */
        public static final String NOT_SUPPORTED = "NotSupported";
        public static final String CONFIGURATION = "Configuration";
        public static final String NAME = "Name";
        public static final String APPSTORE_ID = "AppStoreID";
        public static final String ON_HOME_SCREEN = "OnHomeScreen";
        public static final String DYNAMIC_SIZE = "DynamicSize";
        public static final String BUNDLE_SIZE = "BundleSize";
        public static final String SHORT_VERSION = "ShortVersion";
        public static final String INSTALLED = "Installed";
        public static final String FAILED = "Failed";
        public static final String FEEDBACK = "Feedback";
        public static final String IDENTIFIER = "Identifier";
        /**
         * IDENTIFIER and IDENTIFIERS differ only by the trailing "s".
         */
        public static final String IDENTIFIERS = "Identifiers";
        /**
         * "ManagementFlags" is also Media.MANAGEMENT_FLAGS.
         */
        public static final String MANAGEMENT_FLAGS = "ManagementFlags";
        public static final String MANAGED_APPLICATION_FEEDBACK = "ManagedApplicationFeedback";
        public static final String REJECTION_REASON = "RejectionReason";
        public static final String SOURCE = "Source";
        public static final String TARGET = "Target";
        public static final String APP_ALREADY_INSTALLED = "AppAlreadyInstalled";
        public static final String DELETE_FEEDBACK = "DeleteFeedback";
        public static final String STATE = "State";
        public static final String INSTALLED_APPLICATION_PERMISSIONS = "InstalledApplicationPermissions";
        public static final String PERMISSIONS = "Permissions";
        public static final String INSTALLED_APPLICATION_LIST = "InstalledApplicationList";
        public static final String INSTALLED_CERTIFICATES_LIST = "CertificateList";
        public static final String MANAGED_APPLICATION_LIST = "ManagedApplicationList";
        public static final String MANAGED_APPLICATION_SHARED_PREFERENCES = "ManagedApplicationSharedPreferences";
        /**
         * These three strings end in a dot, so a suffix can be appended to make one key per item.
         * For example, MANAGED_APPLICATION_PREFS_CONFIG_KEY + "com.android.chrome" gives
         * "ManagedApplicationPrefsConfigKey.com.android.chrome". FEEDBACK_KEY_STATIC extends
         * FEEDBACK_KEY's stem, so a startsWith test on the feedback prefix must check the longer
         * one first.
         */
        public static final String MANAGED_APPLICATION_PREFS_CONFIG_KEY = "ManagedApplicationPrefsConfigKey.";
        public static final String MANAGED_APPLICATION_PREFS_FEEDBACK_KEY_STATIC = "ManagedApplicationPrefsFeedbackKeyStatic.";
        public static final String MANAGED_APPLICATION_PREFS_FEEDBACK_KEY = "ManagedApplicationPrefsFeedbackKey.";
        public static final String FILE_URL = "FileURL";
        /**
         * MANAGED_MEDIA_LIST holds "Books", a string unrelated to its Java name.
         */
        public static final String MANAGED_MEDIA_LIST = "Books";
        /**
         * OPEN_VPN_LIST is lower camel case ("openVpnList"), while Media.OPEN_VPN_CONFIG is
         * "OpenVpnConfig".
         */
        public static final String OPEN_VPN_LIST = "openVpnList";

        private Application() {}
    }

    public static class Media{
        /**
         * MEDIA_ROOT_FOLDER and MEDIA_FOLDER are plain folder names with no separators. A path
         * built from them must add its own separator.
         */
        public static final String MEDIA_ROOT_FOLDER = "Documents";
        public static final String MEDIA_FOLDER = "BrariFen";
        public static final String MEDIA_TYPE = "MediaType";
        public static final String MEDIA_URL = "MediaURL";
        public static final String PERSISTENT_ID = "PersistentID";
        public static final String MEDIA_CONTENT = "MediaContent";
        public static final String INSTALLCMD = "InstallMedia";
        public static final String MANAGEMENT_FLAGS = "ManagementFlags";
        public static final String KIND = "Kind";
        public static final String TITLE = "Title";
        public static final String MANAGED = "Managed";
        public static final String PUBLIC_FILE = "PublicFile";
        /**
         * MEDIA_EXT includes its leading dot, so a base name takes it directly. For example,
         * "report" + MEDIA_EXT gives "report.pdf".
         */
        public static final String MEDIA_EXT = ".pdf";
        public static final String STATE = "State";
        public static final String NOT_SUPPORTED = "NotSupported";
        /**
         * FAILED, STATE and NOT_SUPPORTED repeat Application's strings.
         */
        public static final String FAILED = "Failed";

        public static final String OPEN_VPN_CONFIG = "OpenVpnConfig";

        private Media() {}
    }

    /**
     * Enrollment keys mix lower snake case ("provisioning_mode", "enrollment_url") with upper
     * camel case ("OrganizationURL").
     */
    public static class Enrollment {
        public static final String PROVISIONING_MODE = "provisioning_mode";
        public static final String LOCK = "lock";
        public static final String ORGANIZATION_URL = "OrganizationURL";
        public static final String ENROLLMENT_URL = "enrollment_url";
        /**
         * The identity-provider strings are lowercase. JUMPCLOUD_LDAP and OPEN_LDAP both end in
         * "_ldap" next to plain LDAP, so an endsWith("ldap") test would match all three.
         */
        public static final String AZURE = "azure";
        public static final String ADE = "ade";
        public static final String AAIEDU = "aaiedu";
        public static final String LDAP = "ldap";
        public static final String JUMPCLOUD_LDAP = "jumpcloud_ldap";
        public static final String OPEN_LDAP = "open_ldap";
        public static final String GOOGLE = "google";
        public static final String ADFS = "adfs";
        public static final String IDENTITY_PROVIDER = "identity_provider";

        private Enrollment() {}
    }

    public static class AccessRights {
        /**
         * Each right is a distinct power of two, from 1 up to 4096. They combine with | and are
         * tested with &. For example, ALLOW_QUERY_OF_DEVICE_INFORMATION |
         * ALLOW_QUERY_OF_NETWORK_INFORMATION is 16 | 32 = 48, and (48 & ALLOW_DEVICE_ERASE) is 0.
         * All thirteen together give 8191.
         */
        public static final int ALLOW_INSPECTION_OF_INSTALLED_CONFIGURATION_PROFILES = 1;
        public static final int ALLOW_INSTALLATION_AND_REMOVAL_OF_CONFIGURATION_PROFILES = 2;
        public static final int ALLOW_DEVICE_LOCK_AND_PASSCODE_REMOVAL = 4;
        public static final int ALLOW_DEVICE_ERASE = 8;
        public static final int ALLOW_QUERY_OF_DEVICE_INFORMATION = 16;
        public static final int ALLOW_QUERY_OF_NETWORK_INFORMATION = 32;
        public static final int ALLOW_INSPECTION_OF_INSTALLED_PROVISIONING_PROFILES = 64;
        public static final int ALLOW_INSTALLATION_AND_REMOVAL_OF_PROVISIONING_PROFILES = 128;
        /**
         * From here the values are written as shifts. 1 << 8 is 256, continuing the doubling from
         * 128.
         */
        public static final int ALLOW_INSPECTION_OF_INSTALLED_APPLICATIONS = 1 << 8;
        public static final int ALLOW_RESTRICTION_RELATED_QUERIES = 1 << 9;
        public static final int ALLOW_SECURITY_RELATED_QUERIES= 1 << 10;
        public static final int ALLOW_MANIPULATION_OF_SETTINGS = 1 << 11;
        /**
         * 1 << 12 is 4096, the highest right. A mask of all rights fits in 13 bits.
         */
        public static final int ALLOW_APP_MANAGEMENT = 1 << 12;

        private AccessRights() {}
    }

    public static class AppConfig {
        /**
         * These are Android package names, compared against an app's package name. They must match
         * it exactly.
         */
        public static final String GPLAY_STORE_PACKAGE_NAME = "com.android.vending";
        public static final String CHROME_PACKAGE_NAME = "com.android.chrome";
        public static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";
        public static final String GMAIL_PACKAGE_NAME = "com.google.android.gm";

        //Browser - Chrome attributes
        public static final String FORCE_GOOGLE_SAFE_SEARCH = "ForceGoogleSafeSearch";
        /**
         * SAFE_SITES_FILTER_BEHAVIOR and the two URL list keys are upper camel case, like
         * FORCE_GOOGLE_SAFE_SEARCH above.
         */
        public static final String SAFE_SITES_FILTER_BEHAVIOR = "SafeSitesFilterBehavior";
        public static final String URL_ALLOW_LIST = "URLAllowlist";
        public static final String URL_BLOCK_LIST = "URLBlocklist";

        private AppConfig() {}
    }

    /**
     * Key holds only constants and nested groups, and the private constructor keeps it from being
     * instantiated.
     */
    private Key() {}
}
