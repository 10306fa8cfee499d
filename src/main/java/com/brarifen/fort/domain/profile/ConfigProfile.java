/*
 * A concrete profile that sorts each payload entry into a typed policy. Entries go to the Knox
 * family when the profile names a TargetContainer, and to the standard family otherwise. Each
 * recognised entry is assigned to its typed field and appended to the shared policy list.
 * Converters build an instance from a map or from plist XML, returning the shared EMPTY profile
 * when validation fails, and write the property map back to plist XML for storage.
 */
package com.brarifen.fort.domain.profile;

import com.brarifen.fort.domain.profile.knox.KnoxCertificatePolicy;
import com.brarifen.fort.domain.profile.knox.KnoxCredentialsPolicy;
import com.brarifen.fort.domain.profile.knox.KnoxExchangePolicy;
import com.brarifen.fort.domain.profile.knox.KnoxPasswordPolicy;
import com.brarifen.fort.domain.profile.knox.KnoxRestrictionsPolicy;
import com.brarifen.fort.domain.profile.knox.KnoxWebBookmarkPolicy;
import com.brarifen.fort.domain.profile.policy.AndroidAccountPolicy;
import com.brarifen.fort.domain.profile.policy.ApnPolicy;
import com.brarifen.fort.domain.profile.policy.CertificatePolicy;
import com.brarifen.fort.domain.profile.policy.CredentialsPolicy;
import com.brarifen.fort.domain.profile.policy.ExchangePolicy;
import com.brarifen.fort.domain.profile.policy.LockDownPolicy;
import com.brarifen.fort.domain.profile.policy.MailPolicy;
import com.brarifen.fort.domain.profile.policy.PasswordPolicy;
import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.domain.profile.policy.RenewalPolicy;
import com.brarifen.fort.domain.profile.policy.RestrictionsPolicy;
import com.brarifen.fort.domain.profile.policy.ServerPollingPolicy;
import com.brarifen.fort.domain.profile.policy.VpnPolicy;
import com.brarifen.fort.domain.profile.policy.WebClipPolicy;
import com.brarifen.fort.domain.profile.policy.WiFiPolicy;
import com.brarifen.fort.domain.xml.XmlParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

/*
* Policy can be removed from the profile by deleted the appropriate policy from your profile
* */
public class ConfigProfile extends AbstractProfile
{
	/**
	 * The shared result for invalid input; it is built from an empty map, so it holds no policies.
	 */
	public static final ConfigProfile EMPTY = new ConfigProfile(new HashMap<String, Object>());

	//private (default)
	private RestrictionsPolicy _restrictionsPolicy = RestrictionsPolicy.EMPTY;
	private PasswordPolicy _passwordPolicy = PasswordPolicy.EMPTY;
	private ExchangePolicy _exchangePolicy = ExchangePolicy.EMPTY;
	private CertificatePolicy _certificatePolicy = CertificatePolicy.EMPTY;
	private RenewalPolicy _renewalPolicy = RenewalPolicy.EMPTY;
	private WiFiPolicy _wifiPolicy = WiFiPolicy.EMPTY;
	private VpnPolicy _vpnPolicy = VpnPolicy.EMPTY;
	private WebClipPolicy _webClipPolicy = WebClipPolicy.EMPTY;
	private LockDownPolicy _LockDownPolicy = LockDownPolicy.EMPTY;
	private CredentialsPolicy _credentialsPolicy = CredentialsPolicy.EMPTY;
	private ServerPollingPolicy _serverPollingPolicy = ServerPollingPolicy.EMPTY;
	private ApnPolicy _apnPolicy = ApnPolicy.EMPTY;
	private AndroidAccountPolicy _accountPolicy = AndroidAccountPolicy.EMPTY;
	private MailPolicy _mailPolicy = MailPolicy.EMPTY;

	private KnoxExchangePolicy       knoxExchangePolicy       = KnoxExchangePolicy.EMPTY;
	private KnoxCertificatePolicy    knoxCertificatePolicy    = KnoxCertificatePolicy.EMPTY;
	private KnoxPasswordPolicy       knoxPasswordPolicy       = KnoxPasswordPolicy.EMPTY;
	private KnoxWebBookmarkPolicy    knoxWebBookmarkPolicy    = KnoxWebBookmarkPolicy.EMPTY;
	private KnoxCredentialsPolicy    knoxCredentialsPolicy    = KnoxCredentialsPolicy.EMPTY;
	private KnoxRestrictionsPolicy   knoxRestrictionsPolicy   = KnoxRestrictionsPolicy.EMPTY;

	// Constructors
	private ConfigProfile(Map<String, Object> wholeProfile)
	{
		// Private, so outside code gets instances only through Converters, which validate the map
		// first.
		super(wholeProfile);
	}

	//Public
	public RestrictionsPolicy getRestrictionsPolicy() { return _restrictionsPolicy; }

	public PasswordPolicy getPasswordPolicy() { return _passwordPolicy; }

	public ExchangePolicy getExchangePolicy() { return _exchangePolicy; }

	public MailPolicy getMailPolicy() { return _mailPolicy; }

	public CertificatePolicy getCertificatePolicy() { return _certificatePolicy; }

	public WiFiPolicy getWifiPolicy() { return _wifiPolicy; }

	public AndroidAccountPolicy getAndroidAccountPolicy() { return _accountPolicy; }

	//Protected
	@Override
	protected void initAllPolicyObjects(List<Map<String, Object>> innerPayloadContentMapList, String targetContainer)
	{
		// Null or empty content leaves the list empty, and entries that match no policy type are
		// dropped.
		if (innerPayloadContentMapList != null && !innerPayloadContentMapList.isEmpty())
		{
			for (Map<String, Object> payloadContentMap : innerPayloadContentMapList)
			{
				Policy policy = createPolicy(payloadContentMap, targetContainer);
				// Compared by reference against the shared Policy.EMPTY that createPolicy returns
				// on no match.
				if (policy != Policy.EMPTY)
				{
					_policies.add(policy);
				}
			}
		}
	}

	//Private methods
	private Policy createPolicy(Map<String, Object> aMap, String targetContainer)
	{
		Policy result = Policy.EMPTY;
		// An empty entry cannot match any type and yields Policy.EMPTY.
		if (aMap.isEmpty())
		{
			return result;
		}

		// Checks run in order and the first match wins, so a map passing several tests becomes the
		// earliest listed type; LockDownPolicy is tried in both families.
		if (targetContainer != null)
		{
			if (KnoxExchangePolicy.Tools.isExchangePolicyMap(aMap))
				return knoxExchangePolicy = new KnoxExchangePolicy(aMap);
			else if (KnoxCertificatePolicy.Tools.isCertificatePolicyMap(aMap))
				return knoxCertificatePolicy = new KnoxCertificatePolicy(aMap);
			else if (LockDownPolicy.Tools.isLockDownPolicyMap(aMap))
				return _LockDownPolicy = new LockDownPolicy(aMap);
			else if (KnoxPasswordPolicy.Tools.isPasswordPolicyMap(aMap))
				return knoxPasswordPolicy = new KnoxPasswordPolicy(aMap);
			else if (KnoxWebBookmarkPolicy.Tools.isWebClipPolicyMap(aMap))
				return knoxWebBookmarkPolicy = new KnoxWebBookmarkPolicy(aMap);
			else if (KnoxCredentialsPolicy.Tools.isCredentialsPolicyMap(aMap))
				return knoxCredentialsPolicy = new KnoxCredentialsPolicy(aMap);
			else if (KnoxRestrictionsPolicy.Tools.isKnoxRestrictionsPolicyMap(aMap))
				return knoxRestrictionsPolicy = new KnoxRestrictionsPolicy(aMap);
		}
		else
		{
			// Without a TargetContainer, only the standard policy types are tried, in this order.
			if (RestrictionsPolicy.Tools.isRestrictionsPolicyMap(aMap))
				return _restrictionsPolicy = new RestrictionsPolicy(aMap);
			else if (PasswordPolicy.Tools.isPasswordPolicyMap(aMap))
				return _passwordPolicy = new PasswordPolicy(aMap);
			else if (ExchangePolicy.Tools.isExchangePolicyMap(aMap))
				return _exchangePolicy = new ExchangePolicy(aMap);
			else if (CertificatePolicy.Tools.isCertificatePolicyMap(aMap))
				return _certificatePolicy = new CertificatePolicy(aMap);
			else if (WiFiPolicy.Tools.isWiFiPolicyMap(aMap))
				return _wifiPolicy = new WiFiPolicy(aMap);
			else if (VpnPolicy.Tools.isVpnPolicyMap(aMap))
				return _vpnPolicy = new VpnPolicy(aMap);
			else if (RenewalPolicy.Tools.isRenewalPolicyMap(aMap))
				return _renewalPolicy = new RenewalPolicy(aMap);
			else if (WebClipPolicy.Tools.isWebClipPolicyMap(aMap))
				return _webClipPolicy = new WebClipPolicy(aMap);
			else if (CredentialsPolicy.Tools.isCredentialsPolicyMap(aMap))
				return _credentialsPolicy = new CredentialsPolicy(aMap);
			else if (ServerPollingPolicy.Tools.isServerPollingPolicyMap(aMap))
				return _serverPollingPolicy = new ServerPollingPolicy(aMap);
			else if (LockDownPolicy.Tools.isLockDownPolicyMap(aMap))
				return _LockDownPolicy = new LockDownPolicy(aMap);
			else if (ApnPolicy.Tools.isAPNPolicyMap(aMap))
				return _apnPolicy = new ApnPolicy(aMap);
			else if (AndroidAccountPolicy.Tools.isAndroidPolicyMap(aMap))
				return _accountPolicy = new AndroidAccountPolicy(aMap);
			else if(MailPolicy.Tools.isMailPolicyMap(aMap))
				return _mailPolicy = new MailPolicy(aMap);
		}

		// No match returns Policy.EMPTY, which initAllPolicyObjects skips.
		return result;

	}

	//Static converter class
	public static class Converters
	{
		public static ConfigProfile fromMap(Map<String, Object> map)
		{
			// An invalid map yields the shared EMPTY instead of a partially built profile.
			ConfigProfile result = Tools.isValidProfileMap(map) ? new ConfigProfile(map) : ConfigProfile.EMPTY;
			return result;
		}

		public static ConfigProfile fromXml(String xmlProfile)
		{
			// Parses plist XML into a map and then applies the same validation as fromMap.
			Map<String, Object> rawXmlData = XmlParser.parsePlistXml(xmlProfile);
			ConfigProfile result = Tools.isValidProfileMap(rawXmlData) ? new ConfigProfile(rawXmlData) : ConfigProfile.EMPTY;
			return result;
		}

		public static String toXmlForStorage(ConfigProfile profile)
		{
			// Serializes the property map, which after construction holds the decrypted
			// PayloadContent and IsManaged instead of the encrypted bytes.
			String out =  Plist.toXml(profile.propertyMap);
			return out;
		}
	}
}
