/*
 * Part of the stand-in back end (see StandIn), not of the library: stands in for the group
 * manager under /identityServer/groupmanagement, as GroupManagerClientImpl calls it. Only a
 * group's creator or one of its admin members may change or delete it.
 */
package org.veldavio.standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.identity.model.Group;
import org.veldavio.system.identity.UserConstants;

class GroupService extends Service {

    private final Map<String, JSONObject> groups = new LinkedHashMap<>();
    private final Map<String, String> creators = new HashMap<>();

    GroupService(StandIn standIn) {
        super(standIn);
    }

    @Override
    void serve(Call call) throws Call.Refusal, JSONException, IOException {
        String caller = call.caller();
        if (call.is("POST", "group")) {
            JSONObject group = call.json();
            String id = UUID.randomUUID().toString();
            groups.put(id, group.put(UserConstants.GROUP_ID, id));
            creators.put(id, caller);
            call.setHeader("Location", call.serviceUrl() + "/group/" + id);
            call.answer(201, null, new byte[0]);
        } else if (call.is("PUT", "group")) {
            JSONObject group = call.json();
            mayChange(caller, group.getString(UserConstants.GROUP_ID));
            groups.put(group.getString(UserConstants.GROUP_ID), group);
            call.json(200, group);
        } else if (call.is("GET", "group", "*")) {
            call.json(200, find(call.segments.get(1)));
        } else if (call.is("DELETE", "group", "*")) {
            mayChange(caller, call.segments.get(1));
            groups.remove(call.segments.get(1));
            call.answer(204, null, new byte[0]);
        } else if (call.is("GET", "groups")) {
            JSONArray all = new JSONArray();
            for (JSONObject group : groups.values()) {
                all.put(new JSONObject().put(UserConstants.GROUP_ID, group.get(UserConstants.GROUP_ID))
                        .put(UserConstants.GROUP_NAME, group.get(UserConstants.GROUP_NAME)));
            }
            call.json(200, new JSONObject().put("groups", all));
        } else if (call.is("GET", "user", "*", "groupids")) {
            JSONArray ids = new JSONArray();
            for (JSONObject group : groups.values()) {
                if (member(group, call.segments.get(1)) != null) {
                    ids.put(group.get(UserConstants.GROUP_ID));
                }
            }
            call.json(200, new JSONObject().put("groupids", ids));
        } else {
            throw notFound(call.exchange.getRequestURI().getPath());
        }
    }

    private JSONObject find(String id) throws Call.Refusal {
        JSONObject group = groups.get(id);
        if (group == null) {
            throw notFound("group " + id);
        }
        return group;
    }

    private static JSONObject member(JSONObject group, String username) throws JSONException {
        JSONArray members = group.getJSONArray(Group.MEMBERS);
        for (int i = 0; i < members.length(); i++) {
            if (username.equals(members.getJSONObject(i).getString(UserConstants.GROUP_MEMBER_USERNAME))) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    private void mayChange(String caller, String id) throws Call.Refusal, JSONException {
        JSONObject member = member(find(id), caller);
        if (!caller.equals(creators.get(id)) && (member == null || !member.getBoolean(UserConstants.GROUP_MEMBER_ADMIN))) {
            throw new Call.Refusal(403, caller + " may not change group " + id);
        }
    }
}
