/*
 * Base for profiles built from a parsed property map. The constructor decrypts an encrypted
 * payload in place and then asks the subclass to turn each payload entry into Policy objects in
 * _policies. Accessors read the standard Payload keys directly from that same map. Tools checks
 * that a map has the keys and values a Configuration profile needs before one is built.
 */
package com.brarifen.fort.domain.profile;

import android.content.Context;

import com.brarifen.fort.domain.profile.policy.Policy;
import com.brarifen.fort.util.DataUtil;
import com.brarifen.fort.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractProfile implements Payload, Profile
{
	public static final String CONFIGURATION = "Configuration";
	/**
	 * The caller's map, mutated by the constructor during decryption and later serialized as-is by
	 * ConfigProfile for storage.
	 */
	protected Map<String, Object> propertyMap;
	protected List<Policy> _policies = new ArrayList<>();

	public AbstractProfile(Map<String, Object> wholeProfile)
	{
		propertyMap = wholeProfile;

		// An empty map skips both decryption and policy creation, leaving _policies empty.
		if (!propertyMap.isEmpty())
		{
			final byte[] encryptedPayloadContent = getEncryptedPayloadContent();
			if(encryptedPayloadContent != null)
			{
				Logger.d(this, "Encrypted content recieved, decrypting...");
				final List<Map<String, Object>> decryptedContent = DataUtil.decryptProfilePayload(encryptedPayloadContent);
				// The decrypted list replaces the encrypted bytes and is flagged IsManaged, so
				// getPayloadContent and any stored copy see plain content.
				propertyMap.put("PayloadContent", decryptedContent);
				propertyMap.put("IsManaged", true);
				propertyMap.remove("EncryptedPayloadContent");
			}

			// Called from this constructor, so it runs before the subclass's own field
			// initializers.
			initAllPolicyObjects(getPayloadContent(), (String)propertyMap.get("TargetContainer"));
		}
	}

	@Override
	public boolean isKnoxProfile()
	{
		// Any non-null TargetContainer marks the profile as Knox; the value itself is not checked.
		return ( (String)propertyMap.get("TargetContainer") ) != null;
	}

	public List<Map<String, Object>> getPayloadContent()
	{
		return (List<Map<String,Object>>)propertyMap.get("PayloadContent");
	}

	public byte[] getEncryptedPayloadContent()
	{
		return (byte[]) propertyMap.get("EncryptedPayloadContent");
	}

	//Interface methods
	@Override
	public void uninstallAllPolicies(Context context)
	{
		// Each policy is undone independently; a failure is logged and the loop moves on to the
		// next policy.
		for(Policy policy : _policies)
		{
			try
			{
				policy.undoPolicyAndRevertDeviceToDefaults(context);
			}
			catch(Exception e)
			{
				Logger.e(this, "Failed to uninstall policy:" + e.getMessage(), e);
			}
		}
	}

	@Override
	public List<Policy> getAllPolicies() { return _policies; }

	@Override
	public String getDescription() { return (String)propertyMap.get("PayloadDescription"); }

	@Override
	public String getDisplayName() { return (String)propertyMap.get("PayloadDisplayName"); }

	@Override
	public String getIdentifier() { return (String)propertyMap.get("PayloadIdentifier"); }

	@Override
	public String getOrganization() { return (String)propertyMap.get("PayloadOrganization"); }

	@Override
	public String getType() { return (String)propertyMap.get("PayloadType"); }

	@Override
	public String getUuId() { return (String)propertyMap.get("PayloadUUID"); }

	@Override
	public Integer getVersion()
	{
		Integer version = (Integer)propertyMap.get("PayloadVersion");
		// fails fast on a missing version
		version.intValue();
		return version;
	}

	public static class Tools
	{
		public static boolean isValidProfileMap(Map<String, Object> map)
		{
			boolean result = false;

			if(!map.isEmpty())
			{
				boolean hasPayloadContentOrEncrypted = map.containsKey("PayloadContent") || map.containsKey("EncryptedPayloadContent");

				// True only for a non-empty map with content (plain or encrypted), all six header
				// keys, and a non-empty type, identifier and display name. PayloadType must equal
				// "Configuration". A non-String value under a checked key throws
				// ClassCastException.
				result = hasPayloadContentOrEncrypted &&
						(map.containsKey("PayloadType") && map.containsKey("PayloadDisplayName")) &&
						(map.containsKey("PayloadIdentifier") && map.containsKey("PayloadOrganization")) &&
						(map.containsKey("PayloadUUID") && map.containsKey("PayloadVersion")) &&
						(isValidStringValue(map, "PayloadType") && isValidStringValue(map, "PayloadIdentifier") && isValidStringValue(map, "PayloadDisplayName")) &&
						( ((String)map.get("PayloadType")).equals(AbstractProfile.CONFIGURATION) );
			}

			return result;
		}

		private static boolean isValidStringValue(Map<String,Object> map, String key)
		{
			String value = (String)map.get(key);
			// Null and zero-length strings both fail.
			return value != null && value.length() > 0;
		}
	}

	//Abstract methods
	protected abstract void initAllPolicyObjects(List<Map<String, Object>> payloadContent, String targetContainer);
}
