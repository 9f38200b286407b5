package org.veldavio.identity.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.system.identity.UserConstants;

/**
 * A value a user keeps on the identity service, with optional attributes (such as module,
 * dataCategory and dataIdentifier) that profiles are found by. In JSON the optional attributes
 * stand beside the profile's own keys.
 */
public class UserProfile
{
	private String uuid;
	private String username;
	private String value;
	private String timestamp;
	private Map<String, String> optionalAttributes = new HashMap<String, String>();

	public UserProfile()
	{
	}

	public UserProfile(JSONObject jobj) throws JSONException
	{
		Iterator<?> keys = jobj.keys();
		while (keys.hasNext())
		{
			String key = (String) keys.next();
			String keyValue = jobj.getString(key);
			switch (key)
			{
				case UserConstants.PROFILE_UUID: uuid = keyValue; break;
				case UserConstants.USERNAME: username = keyValue; break;
				case UserConstants.PROFILE_VALUE: value = keyValue; break;
				case UserConstants.PROFILE_TIMESTAMP: timestamp = keyValue; break;
				default: optionalAttributes.put(key, keyValue);
			}
		}
	}

	/**
	 * The profile's keys and optional attributes; keys without a value are left out.
	 */
	public Map<String, String> toMap()
	{
		Map<String, String> map = new HashMap<String, String>(optionalAttributes);
		putIfSet(map, UserConstants.PROFILE_UUID, uuid);
		putIfSet(map, UserConstants.USERNAME, username);
		putIfSet(map, UserConstants.PROFILE_VALUE, value);
		putIfSet(map, UserConstants.PROFILE_TIMESTAMP, timestamp);
		return map;
	}

	private static void putIfSet(Map<String, String> map, String key, String keyValue)
	{
		if (keyValue != null)
			map.put(key, keyValue);
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public Map<String, String> getOptionalAttributes()
	{
		return optionalAttributes;
	}

	public void setOptionalAttributes(Map<String, String> optionalAttributes)
	{
		this.optionalAttributes = optionalAttributes;
	}
}
