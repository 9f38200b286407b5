/*
 * Wraps a map from attribute name to text value, such as the one toMap builds from the identity
 * service's JSON, and answers each getter by looking up its UserConstants key in that map. The map
 * is kept as given, not copied, so later changes to it show through the getters, and an absent key
 * yields null.
 */
package org.veldavio.identity.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.system.identity.UserConstants;

/**
 * A user record of the identity service, keyed by the attribute names of UserConstants.
 */
public class User
{
	private final Map<String, String> attributes;

	public User(Map<String, String> attributes)
	{
		// The caller's map is stored by reference.
		this.attributes = attributes;
	}

	/**
	 * Reads a user record from its JSON form; every value is kept as text.
	 */
	public static Map<String, String> toMap(JSONObject jobj) throws JSONException
	{
		Map<String, String> map = new HashMap<String, String>();
		Iterator<?> keys = jobj.keys();
		while (keys.hasNext())
		{
			String key = (String) keys.next();
			// getString returns every value as text, so a number or boolean in the JSON comes back
			// in its string form.
			map.put(key, jobj.getString(key));
		}
		return map;
	}

	public String getUsername()
	{
		return attributes.get(UserConstants.USERNAME);
	}

	public String getEmail()
	{
		return attributes.get(UserConstants.USER_EMAIL);
	}

	public String getRegistrationDate()
	{
		return attributes.get(UserConstants.USER_REGISTRATION_DATE);
	}

	public String getRoles()
	{
		return attributes.get(UserConstants.USER_ROLES);
	}

	public String getToken()
	{
		return attributes.get(UserConstants.USER_TOKEN);
	}

	public String getTokenExpiration()
	{
		return attributes.get(UserConstants.USER_EXPIRATION);
	}

	public String getUsernameLowercase()
	{
		return attributes.get(UserConstants.USERNAME_LOWERCASE);
	}

	public String getVersion()
	{
		return attributes.get(UserConstants.USER_VERSION);
	}
}
