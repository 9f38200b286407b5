package org.veldavio.identity.model;

import java.util.ArrayList;
import java.util.Collection;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.system.identity.UserConstants;

/**
 * A group of users, in the JSON form the group manager exchanges: the group keys of UserConstants
 * and a "members" array of group members.
 */
public class Group
{
	/**
	 * The key of the members array in the group's JSON.
	 */
	public static final String MEMBERS = "members";

	private String id;
	private String name;
	private String description;
	private boolean selfAdministered;
	private boolean nonMemberReadable;
	private Collection<GroupMember> groupMembers = new ArrayList<GroupMember>();

	public Group(String id, String name, String description, boolean selfAdministered, boolean nonMemberReadable,
			Collection<GroupMember> members)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.selfAdministered = selfAdministered;
		this.nonMemberReadable = nonMemberReadable;
		if (members != null)
			this.groupMembers.addAll(members);
	}

	public Group(JSONObject jobj) throws JSONException
	{
		this(jobj.getString(UserConstants.GROUP_ID), jobj.getString(UserConstants.GROUP_NAME),
				jobj.optString(UserConstants.GROUP_DESCRIPTION, null), jobj.getBoolean(UserConstants.GROUP_SELF_ADMINISTER),
				jobj.getBoolean(UserConstants.GROUP_NONMEMBER_READABLE), null);
		JSONArray members = jobj.getJSONArray(MEMBERS);
		for (int i = 0; i < members.length(); i++)
			groupMembers.add(new GroupMember(members.getJSONObject(i)));
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * The live collection: members added or removed here are sent with the group's next update.
	 */
	public Collection<GroupMember> getGroupMembers()
	{
		return groupMembers;
	}

	public JSONObject toJSONObject()
	{
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put(UserConstants.GROUP_ID, id);
			jobj.put(UserConstants.GROUP_NAME, name);
			jobj.put(UserConstants.GROUP_DESCRIPTION, description);
			jobj.put(UserConstants.GROUP_SELF_ADMINISTER, selfAdministered);
			jobj.put(UserConstants.GROUP_NONMEMBER_READABLE, nonMemberReadable);
			JSONArray members = new JSONArray();
			for (GroupMember member : groupMembers)
				members.put(member.toJSONObject());
			jobj.put(MEMBERS, members);
			return jobj;
		}
		catch (JSONException e)
		{
			// should never happen: every key is set and no value is a number
			throw new RuntimeException("Problem creating JSON for group " + name + ". Should never happen!", e);
		}
	}
}
