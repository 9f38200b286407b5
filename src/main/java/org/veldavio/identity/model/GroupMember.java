/*
 * Holds one user's name and admin flag within a group, and turns them to and from the JSON object
 * that Group reads and writes for each entry of its members array, using the member keys of
 * UserConstants.
 */
package org.veldavio.identity.model;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.system.identity.UserConstants;

/**
 * A user's membership in a group; an admin member may change the group.
 */
public class GroupMember
{
	private final String username;
	private final boolean isAdmin;

	public GroupMember(String username, boolean isAdmin)
	{
		this.username = username;
		this.isAdmin = isAdmin;
	}

	/**
	 * Used by Group's JSON constructor; getString and getBoolean throw JSONException when either
	 * key is missing.
	 */
	GroupMember(JSONObject jobj) throws JSONException
	{
		this(jobj.getString(UserConstants.GROUP_MEMBER_USERNAME), jobj.getBoolean(UserConstants.GROUP_MEMBER_ADMIN));
	}

	public String getUsername()
	{
		return username;
	}

	JSONObject toJSONObject() throws JSONException
	{
		JSONObject jobj = new JSONObject();
		jobj.put(UserConstants.GROUP_MEMBER_USERNAME, username);
		jobj.put(UserConstants.GROUP_MEMBER_ADMIN, isAdmin);
		return jobj;
	}
}
