/*
 * Static helpers that build the app's device-management command objects and run them at once
 * against an Android Context, plus two helpers that query the Knox account policy and the
 * device-id keystore. Each command helper creates a request with the fixed "-1" first argument,
 * the caller's device id and a property map, then calls execute(context) in the same call. The map
 * is empty, built by MockData, or parsed from an embedded plist. Some helpers log the result as
 * plist XML through Logger and others drop it. The class keeps no mutable state of its own; the
 * only shared objects are the singletons reached through getInstance(context).
 */
package com.brarifen.fort.test;

import android.content.Context;

import com.brarifen.fort.domain.command.request.ClearPasswordCommand;
import com.brarifen.fort.domain.command.request.DecryptSdCardCommand;
import com.brarifen.fort.domain.command.request.EncryptDeviceCommand;
import com.brarifen.fort.domain.command.request.EncryptSdCardCommand;
import com.brarifen.fort.domain.command.request.EraseDeviceCommand;
import com.brarifen.fort.domain.command.request.GetDeviceInfoCommand;
import com.brarifen.fort.domain.command.request.InstallProfileCommand;
import com.brarifen.fort.domain.command.request.ListProfilesCommand;
import com.brarifen.fort.domain.command.request.RemoveProfileCommand;
import com.brarifen.fort.domain.command.result.GetDeviceInfoResult;
import com.brarifen.fort.domain.command.result.ListProfilesResult;
import com.brarifen.fort.domain.xml.XmlParser;
import com.brarifen.fort.knox.command.ResetKnoxPasswordCommand;
import com.brarifen.fort.service.CertificateManager;
import com.brarifen.fort.service.appmanager.AppManager;
import com.brarifen.fort.util.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.spongycastle.util.encoders.Hex;

/**
 * Holder of static helpers that cannot be instantiated. Every method takes a Context, and those
 * that build a command also take the device id that is stamped on the request.
 */
public class TestUtil {

    /**
     * Tag used for logging and debugging
     */
    private static final String TAG = "BrariFen:TestUtil";

    /**
     * Private constructor
     */
    private TestUtil() {    }

    /**
     * Builds an erase command with an empty property map and executes it straight away, so calling
     * this runs whatever EraseDeviceCommand.execute does on the given context. The result is
     * rendered with toXmlPlist and logged at debug level. Nothing is returned and no exception is
     * caught here.
     */
    public static void wipeDeviceCommand(String deviceId, Context context) {
        EraseDeviceCommand command = new EraseDeviceCommand("-1",
                deviceId,
                new HashMap<String, Object>());

        // execute and toXmlPlist are chained, so a null result from execute throws
        // NullPointerException before anything is logged.
        String result = command.execute(context).toXmlPlist();
        Logger.d(TestUtil.class, "TEST WipeData Result: " + result);
    }

    /**
     * List of properties needed in a device info command
     */
    private static List<String> deviceInfoProperties = Arrays.asList("OSVersion", "SerialNumber", "WiFiMAC", "BluetoothMAC", "ModemFirmwareVersion", "OSVersion",
            "DataRoamingEnabled", "IsRoaming", "IMEI", "ICCID", "SIMCarrierNetwork", "BatteryLevel", "ModelName", "Model", "PhoneNumber", "BuildVersion",
            "CellularTechnology", "ProductName", "DeviceCapacity", "AvailableDeviceCapacity", "SubscriberMCC", "SubscriberMNC", "CurrentMCC", "CurrentMNC");

    /**
     * Runs a device-info request with an empty property map and logs the plist form of the result.
     * Any exception from execute or toXmlPlist propagates to the caller.
     */
    public static void deviceInfoCommand(String deviceId, Context context) {
        GetDeviceInfoCommand command = new GetDeviceInfoCommand("-1",
                deviceId,
                new HashMap<String, Object>());

        // The cast assumes execute hands back a GetDeviceInfoResult. Any other result type raises
        // ClassCastException here, before the log line.
        GetDeviceInfoResult result = (GetDeviceInfoResult) command.execute(context);
        Logger.d(TestUtil.class, "TEST DeviceInfo Result: " + result.toXmlPlist());
    }

    private static String encdata="MIIOIAYJKoZIhvcNAQcDoIIOETCCDg0CAQAxggL1MIIBdQIBADBdMEkxEzARBgoJkiaJ" +
            "k/IsZAEZFgNuZXQxFjAUBgoJkiaJk/IsZAEZFgZwcm9tZG0xGjAYBgNVBAMTEVByb21k" +
            "bU5FVFJvb3RDQXYxAhBEszodSMrZnUKm2qfFVDjdMA0GCSqGSIb3DQEBAQUABIIBAFIX" +
            "5uescEXj7YyxY26GrYgEh78p+0Or2Vq8wo39bA4coyTplLZq8z3/1h8keP/z0CT+PkHG" +
            "I7xJGaUXz8C4S+1cijJEFXRqJaWvZoxfG8XlB7rUuneI+MO7Vag64JPmwtDeLQ0h8P0R" +
            "o+dXYxV6hqeU7YXgHmz5pDXbA7FmOFxSGNDE6KSvxuHAfs+EUvdzwzksCvu28YYvBbDm" +
            "6zKUY6NlzzNUTqwXhrr9DLoI5tcpFN2xOBJw4iLVM53OmW30Bj4d+9M8SwD9VGlbfeHK" +
            "+WSjQhIQBR1hMWb7cTI5FH7gRkJ40Y/cELHmLqiqepmGDT5kIujG5Z+MwJM5rpPqX14w" +
            "ggF4AgEAMGAwSTETMBEGCgmSJomT8ixkARkWA25ldDEWMBQGCgmSJomT8ixkARkWBnBy" +
            "b21kbTEaMBgGA1UEAxMRUHJvbWRtTkVUUm9vdENBdjECE1IAAAZzWm8KPfFFL8gAAAAA" +
            "BnMwDQYJKoZIhvcNAQEBBQAEggEAHAl+/qINswvTbD6fSDFQS3o51gIc6OMd06g7O2gY" +
            "yQdT/kq3ZJtWtc031rJPUtkxBRSOZxJDw+sNG1snoqqoFUzUXbm62/kTaf4RfZ2y1YuT" +
            "lsWmBG3GBI6QIAxQhMvioGlO0Ldh0PwKII6JNsndrjX5FLO2Fw2BReRhHe7hUfc++45Q" +
            "oql5XcXRcGKDvfNrGiUaZsDtPfUJmHggzmu9QUvnAGuLjN6SyK3wSzrXmru2M79KRooQ" +
            "2YdvGw/Zry7eHdbK/t4l2l0kFwg0ejGg3iTjfvQTkNwcf+k45h7o7ELC7GX7Fg+gUEDD" +
            "60OBS3p4salNYhHxFwOV/xewkSg+xjCCCw0GCSqGSIb3DQEHATAUBggqhkiG9w0DBwQI" +
            "A3JsCUT7GtOAggro6v5YJo8KsJsLUE0chO18RHrGsw5F1wiolfkIIDR+PQ5UitUEWHV6" +
            "TiZgVz9PHwKes8keGfhPRET4c2ygIJveSPNLpjXDdvdbFnNO1C5fQ8S7riheuQI6iqd4" +
            "RUdY5mtCJ1Dm1uGB0DJC5z7ItzlJKaW0wxWJ+uVy4XcSQUgrOwN24kYEQ3izi67befB+" +
            "V/I63M1FZvRPfSfp+pGtEOb50fR4/43k88E1ktWVH5EUKeiAhax3JuoOeCFYFXHMu8+s" +
            "VXdVwBC4qSskudziAzYzp/SyKP7gbziBZyz10y9k3XaBbXa1S3NMGnRskD1MVJRN6cYx" +
            "esc/LYGfNzqVmaDC7HcQnzoWvm7/40+s/buASVs0X3tdg+2PldWcKM3+g6ajFX8CcZuv" +
            "lQKjKY30jrBW6zfMu42jEgunwniV9OzUmXZljYlzAgonVXNhmKdQ0q74akTF5YkcYDfx" +
            "QdFggR54WBVHwLNW2GqdOE7Vla9/qs7gcQ6h+uXwh1YcxTNdo7PgG/O+8impa+RvxYFi" +
            "mhata+QyS8pW4+Wa9u/GQTM9/HQsql/dgTn9JN/EeED8rmVQq92BMrcVGCsHAYbwWoOB" +
            "xICDH2bh8e5ymfH7rv/h/HnoReJWG8c2nmkJqOemVF/OPuLrltMmStahBIVOGFii2UtP" +
            "+YBP9FaM7WwtToxDwpihYSKBXyI5qycHJ+53dYoEoHjpcGeDZRZrKHUl2OEI4eUvnSLx" +
            "kt+rmEeUMRQJsg+P/j0dlbVdPRhrZJoCxHAsRuzOvTvlZb2sPo2Ae3MXHJaBBut7uy1J" +
            "IkKfHmzh9MuYPB2VUk5Cnq3iPnyojCvEPqGMJJJPI4qqhSFTWSeAXa5l607qsVQQ9/Ro" +
            "vkHiCH8r925jgJu7U6T/SflZqzl/MHMcV7Sv61uNzGZ1uH4wkUWc9F+uBZ1FXwEzpWBm" +
            "tNRLBENzPWqSgEscWazATLe83KB+8HU8dUYAMKbaJfZnAJWglkQcNMrhe2Gv/+ZDdqML" +
            "oCgjmdP1DssYI8G8TGMcYZStYv7fD3b7TbtsHjqind9KmUmVeUUzAi3NZqRdQDmXAKmH" +
            "RAxcVME7hHD5La0Ye8oXD0quUmeSveJEHLHLHOAv9vAprpcEAFoar+l1x1TucBFXxk9m" +
            "giYhdTqsJn4IfXwZX7YR2hCxztPBOkaV9StDZsOL5QMXaUXDW0w0dyfdH5B86XR9wVeo" +
            "2IgWsV1LwvkFxmBkbOiZHKn3VgQR6hb7Xw0d43B+czi0WxNzgzVvwEo9h/1nyzp9cj9v" +
            "muXUIzYnBYzme67jmTl++aDU2py3oQ7+w7mzoGE2aEjlUU0QMbdrI1D/ZAJIcogoZbeT" +
            "ZXwetGtcrYtbtgk+fIQHfpA1MvlOB3i+AF8qNr2kLN56HZkwj+2E5HWJyF3Epnx9PfSk" +
            "alASGHhUY+eBY2VVxTch3BuBThfdClar5j1EPG/c79yraQLh63hGWnQLXnBYjR1ppeAO" +
            "jpBJ0diZcq4GZgpdVbfrfUZj8Nqc4jh+LOH8eDtCAZ1+sMdPOWDQvVv1RnsoquzPTvGT" +
            "b+MbOjYXXX5F0hYmfN7FvBjwaBYvNKYCfSkXxSY+yLg0hm57k8VpQWsC3tcxNKNmmcum" +
            "+pcJFQ2oYxO6BDCQqcEpoHS/c7NqXB2m9VNveZRIvDOY2QqAG2DplhYQALVtvyXcgcNc" +
            "f5DaJCfFt11Q65qnNHpZREeshQCAi6FbvvaY+t/gB4Sf9y2StL5aeEGhWD/xdFt43qf8" +
            "V24y/cOaVbYaOOaMG5jl9M0gcojpKtWLB59qXjoiA0sBAuCXnyGuCMR51ol/UwL+v7HN" +
            "TW22B1wQFmtZgX7OE6sUk901sEGR0U5AifNbo1b4/ADVlI/nb0cWj7jnI07UK/smoJ37" +
            "6ODCCYasFeouNvEhN9zBIxnFXMVuZbTJJz6EmXH1Cl7U4pI5nRTKZ3iul9ykhKtuDsfD" +
            "HEU2cU/Jg72gqNOA5ivw4HbC7tlP8dQ1yCLYYxNiLEezlKg9VWHUqef8krh9l8uBCSfM" +
            "F5noEn4xhWUSL2LeeIlscMaCDdaOtyX19T1gXZr8Gdv9txym9aQYwUaTfJKlf0ZjMSm6" +
            "/zCGR7aDcRKgAWg5/m57ALhupJ9kin0BRQjlV/G+rmSzzDIbGqHhEdI87pHIf61WKzIw" +
            "15vlFL1MigH9sc2XnmMhbzqDH56bJndYRik3v9XNTDspLOdfoQHVJ8E/OcV/8UUOmWI3" +
            "h+TJOTINISK/OGMV0e/WsuLXsa7LkMqkjiNLSeVYQFaIc6Zyeoj1mYc33copyRI0Iyrj" +
            "Ffs72il68Fv1zbs3wdxuq3C5E+o6KPc8XhBstyYfWVTEpLdpCuPN4cF1QUTezK4/IvKg" +
            "bpHIAFpZJX5Q6CUIppFWgmzWhZ5fQ1OQ+ZWGgh5ahZgK3HWZr0KSUjHsmlTW40utuGYo" +
            "S/UhXFkPwOJwPI+gN+vkXPUmLQdKVYPPNNkyERaDeuMt3P3Wjl4/z/FWBYM2e4AKb2i0" +
            "zEOY3Nvq11bZWUIc+LEnyO3TpLFbmSLz4vK86EyaqsNTtJffwBDaZTp5zlGzbpx9O6Vt" +
            "2fFc8iH6UoWSw8aLtLZhaN5JiSWvN1kIctN/PsWfsry96+pI1PA8wLovmnWetJL/pqAD" +
            "Adobk+VBk2OTb33iqOjHH3Jvo5o99fOGiM58yThufdWkQNPjaTApbnC9ZkR4WBJE3pOs" +
            "ZL7VnggS7GKLaEO4plG4AiVJy5miHxJ109RBVtL7ISFAb2FfTpI9EsatmmaYsipoeERz" +
            "Ll7zkQdp4HTFmXVtAmWZa38oSOOmtsCzHkzr+2etMck/mgdM+R7wRY9AHt9fmvhJs2yV" +
            "Sp89OMhweFVjVm6uvCCCqVsTiFdcUmbZ85CGAa0oNzIynv9VP2kwbClY8gYtBKrfAjNV" +
            "qYoZthq/A8SpwcSGp5d5Ty0cnSbnlOW7LBeGVz+h8jypbd0JbwUth8SpSpro0J/qS3a/" +
            "UojMpxqWF6DRScZyCSGUKbQmu7y1JwXUmZaJ6vmPcEZYt4B2COpObKUTp315bHoDuDI0" +
            "OqoXqepre+bfm0ONahZTxAo8XHP8MwEiP/aTTDCWrInDI3ffHqAc0ojllXs0wsUgZCHk" +
            "9BPkwpRv87S2Er5AYyoqkoR4qnubycsaIt8u6+lm9s1/KRRBZcriVoRyhiHdtt1T1vvM" +
            "lqUBXCj0NAALmNgfd/GYA535jFLzAsX6evR7I7KoNzJBMSdQ+T3vskBV/iKuqEbCeVFb" +
            "wmPR0lWlGS9WVsdZOvXL8ao+pc6pZd0iqKGU4zviCyBhm7vEzW7Aa3p5gFy489QFy8mp" +
            "1vRR5LadI35EO8/kfOtnbGwqg38yn4doOzId2P6MmOj+FiP993dvTMHXwxZLtmTcMpqg" +
            "jHZ6cnZPGYVwy5lPufbWLCMs77bL+OiNWSKUo72qoQYCnNgdDUIvUi2yEW+iyRw5oq9Q" +
            "ZO5B7T1LzF/yYXSDJhJmMuITPOZgMOL3D//sKkUVCUkz7X1Yho9rZr+olqS9PH9cBqHt" +
            "hCk6gCD/CNXryzR9uRX0qORnHNM0a3wo78zDaN665MDbHi1+nIb+mt4cgNx1BN+Wwvu3" +
            "WHRYsHOypwszdw33VhTK9rGXyHLaHqK5ZR9sjpRwIMSgEIML2zjVmdwvWz1XcN3uU1Sy" +
            "ylrdA64HH7cXfwNV7Dl1GiVe93sBYz+n5ZG7ScKMWxV1vmH1kZzMgGxto5o6Riz27rg=";

    /**
     * Constructs the SD-card encryption command with an empty property map and executes it. The
     * returned result is dropped, so the caller learns nothing of the outcome unless execute
     * throws.
     */
    public static void testEncryptSdCardCommand(String deviceId, Context context) {
        EncryptSdCardCommand command = new EncryptSdCardCommand("-1",
                deviceId,
                new HashMap<String, Object>());
        command.execute(context);
    }

    /**
     * Counterpart of testEncryptSdCardCommand: the same "-1" first argument, the caller's device
     * id and an empty map, with the result likewise discarded.
     */
    public static void testDecryptSdCardCommand(String deviceId, Context context) {
        DecryptSdCardCommand command = new DecryptSdCardCommand("-1",
                deviceId,
                new HashMap<String, Object>());
        command.execute(context);
    }

    /**
     * Runs the whole-device encryption command with an empty property map. Like the SD-card
     * helpers, it ignores the returned result.
     */
    public static void testEncryptDeviceCommand(String deviceId, Context context) {
        EncryptDeviceCommand command = new EncryptDeviceCommand("-1",
                deviceId,
                new HashMap<String, Object>());
        command.execute(context);
    }

    /**
     * Executes the password reset command from the knox command package with no properties. The
     * result is discarded, so only an exception from execute reaches the caller.
     */
    public static void testKnoxResetPasswordCommand(String deviceId, Context context) {
        ResetKnoxPasswordCommand command = new ResetKnoxPasswordCommand("-1",
                deviceId,
                new HashMap<String, Object>());
        command.execute(context);
    }

    public static void testExchangePolicy(Context context) {

    }

    /**
     * Asks EnterpriseDeviceManager for its Exchange account policy under this context and logs the
     * id and email address of each EAS account it reports. With zero accounts the loop body never
     * runs and nothing is logged.
     */
    public static void newTest(Context context) {
        // The enhanced for statement dereferences what getAllEASAccounts returns, so a null return
        // throws NullPointerException instead of logging nothing. No catch exists in this method.
        for (Account account : EnterpriseDeviceManager.getInstance(context).getExchangeAccountPolicy()
                .getAllEASAccounts()) {
            int id = account.id;
            Logger.d(TestUtil.class, "Account id: " + id);
            String email = account.emailAddress;
            Logger.d(TestUtil.class, "Account email: " + email);
        }
    }



    /**
     * Lists the keys held in the device-id keystore. The keystore password comes from the app
     * configuration and is used twice: first to load the keystore, then to recover each key entry.
     * An entry protected by a different password therefore throws during recovery and ends the
     * listing. Every exception, from loading to recovery, lands in the single catch at the bottom.
     */
    public static void listCertificatesCommand(String deviceId, Context context) {
        try {
            String keystorePassword = AppManager.getInstance(context).getAppConfig().getKeystorePassword();
            // The load call on the CertificateManager singleton is made before the getter on the
            // next line, which then hands back the KeyStore that this method walks.
            CertificateManager.getInstance(context).loadDeviceIdCertificate(keystorePassword);
            KeyStore deviceKeyStore = CertificateManager.getInstance(context).getDeviceIdCertificate();

            // KeyStore.aliases throws KeyStoreException if the store was never initialised. The
            // catch below turns that into a printed stack trace with nothing listed.
            Enumeration<String> aliases = deviceKeyStore.aliases();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // getKey returns null for an alias that is not a key entry, for example a
                // certificate-only entry. Such aliases are skipped and the listing goes on.
                Key key = deviceKeyStore.getKey(alias, keystorePassword.toCharArray());
                if (key == null) {
                    continue;
                }

                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                Hex.encode(key.getEncoded(), bOut);

                // The reported key size is the byte length of the encoded form, not a bit length.
                // For example, a 256-bit AES secret key encodes to 32 bytes and is logged as 32.
                // Key.getEncoded may return null for a key that does not support encoding; then
                // this line or the hex step above throws, and the catch abandons the remaining
                // aliases.
                Logger.d("BrariFen", "Alias: " + alias + "; Key alg: " + key.getAlgorithm() + "; key format: " + key.getFormat() + "; key size: " + key.getEncoded().length);
            }

        } catch (Exception e) {
            // One catch covers the whole method, so the first failure abandons every alias not yet
            // visited. Such failures include a null password from the configuration, a load error
            // or an unrecoverable key. The error goes to standard error through printStackTrace,
            // not to Logger.
            e.printStackTrace();
        }
    }

    public static void removeDeviceCert(Context context) {

    }

    public static void addDeviceCert(Context context) {

    }

    /**
     * Unlike most helpers here, the property map comes from MockData instead of being a fresh
     * empty HashMap. That map is handed to RemoveProfileCommand as its property map. The result of
     * execute is discarded.
     */
    public static void removeProfileCommand(String deviceId, Context context) {
        Map<String, Object> map = MockData.getRemoveProfilePropertyMap("");
        RemoveProfileCommand command = new RemoveProfileCommand("-1",
                deviceId,
                map);

        command.execute(context);
    }

    /**
     * Besides the usual three arguments, ClearPasswordCommand's constructor also receives the
     * Context, and the same context is passed again to execute. The properties are empty and the
     * result is ignored.
     */
    public static void resetPasswordCommand(String deviceId, Context context) {
        ClearPasswordCommand command = new ClearPasswordCommand("-1",
                deviceId,
                new HashMap<String, Object>(),
                context);

        command.execute(context);
    }

    /**
     * Runs the profile-listing command with an empty property map. Casting the result to
     * ListProfilesResult throws ClassCastException if execute returns any other result type.
     */
    public static void listProfilesCommand(String deviceId, Context context) {
        ListProfilesCommand command = new ListProfilesCommand("-1",
                deviceId,
                new HashMap<String, Object>());

        ListProfilesResult result = (ListProfilesResult) command.execute(context);
    }

    /**
     * Exercises the install path with a complete request instead of an empty map. An embedded
     * plist string is parsed into a map, and that map becomes the command's property map. The
     * outer plist holds a Command dictionary, with a Payload data element and RequestType set to
     * InstallProfile, and a top-level CommandUUID string.
     */
    public static void installProfileCommand(String deviceId, Context context) {
        // Each element is joined with leading spaces and tabs. The Payload data text also carries
        // spaces and tabs between its chunks, so the result depends on how XmlParser and the
        // command treat whitespace inside a data element.
        String payloadData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                " <!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
                " <plist version=\"1.0\">" +
                " <dict>" +
                " \t<key>Command</key>" +
                " \t<dict>" +
                " \t\t<key>Payload</key>" +
                " \t\t<data>" +
                " \t\tPD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0iVVRGLTgiPz4KPCFET0NUWVBFIHBs \t\taXN0IFBVQkxJQyAiLS8vQXBwbGUgQ29tcHV0ZXIvL0RURCBQTElTVCAxLjAvL0VOIiAi \t\taHR0cDovL3d3dy5hcHBsZS5jb20vRFREcy9Qcm9wZXJ0eUxpc3QtMS4wLmR0ZCI+Cjxw \t\tbGlzdCB2ZXJzaW9uPSIxLjAiPgo8ZGljdD4KCTxrZXk+UGF5bG9hZENvbnRlbnQ8L2tl \t\teT4KCTxhcnJheT4KCQk8ZGljdD4KCQkJPGtleT5QYXlsb2FkRGVzY3JpcHRpb248L2tl \t\teT4KCQkJPHN0cmluZz5Db25maWd1cmVzIHNlY3VyaXR5LXJlbGF0ZWQgaXRlbXM8L3N0 \t\tcmluZz4KCQkJPGtleT5QYXlsb2FkRGlzcGxheU5hbWU8L2tleT4KCQkJPHN0cmluZz5Q \t\tYXNzY29kZSBQb2xpY3k8L3N0cmluZz4KCQkJPGtleT5QYXlsb2FkSWRlbnRpZmllcjwv \t\ta2V5PgoJCQk8c3RyaW5nPm5ldC5wcm9tZG0ucGFzc2NvZGVwb2xpY3k8L3N0cmluZz4K \t\tCQkJPGtleT5QYXlsb2FkT3JnYW5pemF0aW9uPC9rZXk+CgkJCTxzdHJpbmc+UHJvTURN \t\tPC9zdHJpbmc+CgkJCTxrZXk+UGF5bG9hZFR5cGU8L2tleT4KCQkJPHN0cmluZz5jb20u \t\tYXBwbGUubW9iaWxlZGV2aWNlLnBhc3N3b3JkcG9saWN5PC9zdHJpbmc+CgkJCTxrZXk+ \t\tUGF5bG9hZFVVSUQ8L2tleT4KCQkJPHN0cmluZz40Y2U4OGY2Yy04NGExLTQyNTMtYTlm \t\tNC1lZmMyZjA0NTgwZjc8L3N0cmluZz4KCQkJPGtleT5QYXlsb2FkVmVyc2lvbjwva2V5 \t\tPgoJCQk8aW50ZWdlcj4xPC9pbnRlZ2VyPgoJCQk8a2V5PmFsbG93U2ltcGxlPC9rZXk+ \t\tCgkJCTx0cnVlLz4KCQkJPGtleT5mb3JjZVBJTjwva2V5PgoJCQk8dHJ1ZS8+CgkJCTxr \t\tZXk+bWF4RmFpbGVkQXR0ZW1wdHM8L2tleT4KCQkJPGludGVnZXI+NTwvaW50ZWdlcj4K \t\tCQkJPGtleT5tYXhHcmFjZVBlcmlvZDwva2V5PgoJCQk8aW50ZWdlcj4wPC9pbnRlZ2Vy \t\tPgoJCQk8a2V5Pm1heEluYWN0aXZpdHk8L2tleT4KCQkJPGludGVnZXI+MjwvaW50ZWdl \t\tcj4KCQkJPGtleT5taW5Db21wbGV4Q2hhcnM8L2tleT4KCQkJPGludGVnZXI+MDwvaW50 \t\tZWdlcj4KCQkJPGtleT5taW5MZW5ndGg8L2tleT4KCQkJPGludGVnZXI+NDwvaW50ZWdl \t\tcj4KCQk8L2RpY3Q+Cgk8L2FycmF5PgoJPGtleT5QYXlsb2FkRGVzY3JpcHRpb248L2tl \t\teT4KCTxzdHJpbmc+VGVzdCBQcm9maWxlIG5ldC5wcm9tZG0ucHJvZmlsZTE8L3N0cmlu \t\tZz4KCTxrZXk+UGF5bG9hZERpc3BsYXlOYW1lPC9rZXk+Cgk8c3RyaW5nPlRlc3QgUHJv \t\tZmlsZSBuZXQucHJvbWRtLnByb2ZpbGUxPC9zdHJpbmc+Cgk8a2V5PlBheWxvYWRJZGVu \t\tdGlmaWVyPC9rZXk+Cgk8c3RyaW5nPm5ldC5wcm9tZG0ucHJvZmlsZTE8L3N0cmluZz4K \t\tCTxrZXk+UGF5bG9hZE9yZ2FuaXphdGlvbjwva2V5PgoJPHN0cmluZz5Qcm9NRE08L3N0 \t\tcmluZz4KCTxrZXk+UGF5bG9hZFR5cGU8L2tleT4KCTxzdHJpbmc+Q29uZmlndXJhdGlv \t\tbjwvc3RyaW5nPgoJPGtleT5QYXlsb2FkVVVJRDwva2V5PgoJPHN0cmluZz43MDc3NmVk \t\tZC00YjQ2LTQyN2UtYjczMi04ZjEyZDE0MzRkNzM8L3N0cmluZz4KCTxrZXk+UGF5bG9h \t\tZFZlcnNpb248L2tleT4KCTxpbnRlZ2VyPjE8L2ludGVnZXI+CjwvZGljdD4KPC9wbGlz \t\tdD4K \t\t</data>" +
                " \t\t<key>RequestType</key>" +
                " \t\t<string>InstallProfile</string>" +
                " \t</dict>" +
                " \t<key>CommandUUID</key>" +
                " \t<string>8c6e3c9b-cedf-44e2-9d85-7a694b980a6a</string>" +
                " </dict>" +
                " </plist> ";

        // The map produced by XmlParser for the entire plist is passed on as the command's
        // properties. Nothing here catches an unchecked exception from parsing, so a malformed
        // string fails before any command is built.
        Map<String, Object> commandMap = XmlParser.parsePlistXml(payloadData);
        // The fourth constructor argument is left null here, whereas ClearPasswordCommand receives
        // the Context in that extra position. The context reaches this command only through
        // execute.
        InstallProfileCommand command = new InstallProfileCommand("-1",
                deviceId,
                commandMap,
                null);

        command.execute(context);
    }

    /**
     * Marked deprecated. It builds the same plist string, parses it and executes an
     * InstallProfileCommand by the same steps as installProfileCommand. An edit to one embedded
     * request must be repeated in the other to keep the two in step.
     */
    @Deprecated
    public static void installProfileParser(String deviceId, Context context) {

        String payloadData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                " <!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
                " <plist version=\"1.0\">" +
                " <dict>" +
                " \t<key>Command</key>" +
                " \t<dict>" +
                " \t\t<key>Payload</key>" +
                " \t\t<data>" +
                " \t\tPD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0iVVRGLTgiPz4KPCFET0NUWVBFIHBs \t\taXN0IFBVQkxJQyAiLS8vQXBwbGUgQ29tcHV0ZXIvL0RURCBQTElTVCAxLjAvL0VOIiAi \t\taHR0cDovL3d3dy5hcHBsZS5jb20vRFREcy9Qcm9wZXJ0eUxpc3QtMS4wLmR0ZCI+Cjxw \t\tbGlzdCB2ZXJzaW9uPSIxLjAiPgo8ZGljdD4KCTxrZXk+UGF5bG9hZENvbnRlbnQ8L2tl \t\teT4KCTxhcnJheT4KCQk8ZGljdD4KCQkJPGtleT5QYXlsb2FkRGVzY3JpcHRpb248L2tl \t\teT4KCQkJPHN0cmluZz5Db25maWd1cmVzIHNlY3VyaXR5LXJlbGF0ZWQgaXRlbXM8L3N0 \t\tcmluZz4KCQkJPGtleT5QYXlsb2FkRGlzcGxheU5hbWU8L2tleT4KCQkJPHN0cmluZz5Q \t\tYXNzY29kZSBQb2xpY3k8L3N0cmluZz4KCQkJPGtleT5QYXlsb2FkSWRlbnRpZmllcjwv \t\ta2V5PgoJCQk8c3RyaW5nPm5ldC5wcm9tZG0ucGFzc2NvZGVwb2xpY3k8L3N0cmluZz4K \t\tCQkJPGtleT5QYXlsb2FkT3JnYW5pemF0aW9uPC9rZXk+CgkJCTxzdHJpbmc+UHJvTURN \t\tPC9zdHJpbmc+CgkJCTxrZXk+UGF5bG9hZFR5cGU8L2tleT4KCQkJPHN0cmluZz5jb20u \t\tYXBwbGUubW9iaWxlZGV2aWNlLnBhc3N3b3JkcG9saWN5PC9zdHJpbmc+CgkJCTxrZXk+ \t\tUGF5bG9hZFVVSUQ8L2tleT4KCQkJPHN0cmluZz40Y2U4OGY2Yy04NGExLTQyNTMtYTlm \t\tNC1lZmMyZjA0NTgwZjc8L3N0cmluZz4KCQkJPGtleT5QYXlsb2FkVmVyc2lvbjwva2V5 \t\tPgoJCQk8aW50ZWdlcj4xPC9pbnRlZ2VyPgoJCQk8a2V5PmFsbG93U2ltcGxlPC9rZXk+ \t\tCgkJCTx0cnVlLz4KCQkJPGtleT5mb3JjZVBJTjwva2V5PgoJCQk8dHJ1ZS8+CgkJCTxr \t\tZXk+bWF4RmFpbGVkQXR0ZW1wdHM8L2tleT4KCQkJPGludGVnZXI+NTwvaW50ZWdlcj4K \t\tCQkJPGtleT5tYXhHcmFjZVBlcmlvZDwva2V5PgoJCQk8aW50ZWdlcj4wPC9pbnRlZ2Vy \t\tPgoJCQk8a2V5Pm1heEluYWN0aXZpdHk8L2tleT4KCQkJPGludGVnZXI+MjwvaW50ZWdl \t\tcj4KCQkJPGtleT5taW5Db21wbGV4Q2hhcnM8L2tleT4KCQkJPGludGVnZXI+MDwvaW50 \t\tZWdlcj4KCQkJPGtleT5taW5MZW5ndGg8L2tleT4KCQkJPGludGVnZXI+NDwvaW50ZWdl \t\tcj4KCQk8L2RpY3Q+Cgk8L2FycmF5PgoJPGtleT5QYXlsb2FkRGVzY3JpcHRpb248L2tl \t\teT4KCTxzdHJpbmc+VGVzdCBQcm9maWxlIG5ldC5wcm9tZG0ucHJvZmlsZTE8L3N0cmlu \t\tZz4KCTxrZXk+UGF5bG9hZERpc3BsYXlOYW1lPC9rZXk+Cgk8c3RyaW5nPlRlc3QgUHJv \t\tZmlsZSBuZXQucHJvbWRtLnByb2ZpbGUxPC9zdHJpbmc+Cgk8a2V5PlBheWxvYWRJZGVu \t\tdGlmaWVyPC9rZXk+Cgk8c3RyaW5nPm5ldC5wcm9tZG0ucHJvZmlsZTE8L3N0cmluZz4K \t\tCTxrZXk+UGF5bG9hZE9yZ2FuaXphdGlvbjwva2V5PgoJPHN0cmluZz5Qcm9NRE08L3N0 \t\tcmluZz4KCTxrZXk+UGF5bG9hZFR5cGU8L2tleT4KCTxzdHJpbmc+Q29uZmlndXJhdGlv \t\tbjwvc3RyaW5nPgoJPGtleT5QYXlsb2FkVVVJRDwva2V5PgoJPHN0cmluZz43MDc3NmVk \t\tZC00YjQ2LTQyN2UtYjczMi04ZjEyZDE0MzRkNzM8L3N0cmluZz4KCTxrZXk+UGF5bG9h \t\tZFZlcnNpb248L2tleT4KCTxpbnRlZ2VyPjE8L2ludGVnZXI+CjwvZGljdD4KPC9wbGlz \t\tdD4K \t\t</data>" +
                " \t\t<key>RequestType</key>" +
                " \t\t<string>InstallProfile</string>" +
                " \t</dict>" +
                " \t<key>CommandUUID</key>" +
                " \t<string>8c6e3c9b-cedf-44e2-9d85-7a694b980a6a</string>" +
                " </dict>" +
                " </plist> ";

        // Parsing and command construction mirror installProfileCommand: the parsed map goes in
        // whole, the fourth argument is null, and any exception from parsing or execute propagates
        // to the caller.
        Map<String, Object> commandMap = XmlParser.parsePlistXml(payloadData);
        InstallProfileCommand command = new InstallProfileCommand("-1",
                deviceId,
                commandMap,
                null);

        command.execute(context);
    }
}
