/*
 * Talks to a group-management REST service under the base service URI, building each request by
 * appending path segments such as groupmanagement/group/{id} and accepting JSON or plain text.
 * Lookups parse Jettison JSON into Group objects or id-to-name maps, and creation posts a Group
 * and takes its id from the Location header. Member changes fetch the group, edit its member
 * collection locally and put the whole group back, so each costs a full listing, a fetch and an
 * update in turn. Web errors go through wrapException, which throws a client-level exception on
 * every path.
 */
package org.veldavio.client;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.identity.model.Group;
import org.veldavio.identity.model.GroupMember;

public class GroupManagerClientImpl extends BaseClient implements GroupManagerClient {

    // path segment following the user portion of the url that is used to access the group ids of a user
    private static final String GROUPIDS_PATH_SEGMENT = "groupids";

    // path segment following the groupmanagement portion of the url that is going to be used to access data for a particular user
    private static final String USER_PATH_SEGMENT = "user";

    private static final String GROUP_PATH_SEGMENT = "group";

    private static final String ALL_GROUPS_PATH_SEGMENT = "groups";

    private static final String GROUPMANAGEMENT_PATH_SEGMENT = "groupmanagement";

    /**
     * Registers basic-auth credentials right after the base client is built, so requests from this
     * instance carry them without a separate login call.
     */
    public GroupManagerClientImpl(String userName, String password,
            String groupManagerUrl, String authenticationUrl,
            int timeoutInMillis, boolean retainCredentials, boolean enableHttpLogging)
            throws MalformedURLException {
        super(new URL(groupManagerUrl), new URL(authenticationUrl),
                timeoutInMillis, retainCredentials, enableHttpLogging);
        super.setCredentials(userName, password);
    }

    public GroupManagerClientImpl(String userName, String password, String groupManagerUrl, String authenticationUrl,
            boolean retainCredentials, boolean enableHttpLogging) throws MalformedURLException {
        // Without a timeout argument the base keeps requestTimeOutInMillis at its field default of
        // 0.
        super(new URL(groupManagerUrl), new URL(authenticationUrl), retainCredentials, enableHttpLogging);
        super.setCredentials(userName, password);
    }

    /**
     * Registers no credentials; callers must use login or setCredentials before calls that need
     * authorization.
     */
    public GroupManagerClientImpl(URL groupManagerUrl, URL authenticationUrl, boolean retainCredentials, boolean enableHttpLogging) {
        super(groupManagerUrl, authenticationUrl, retainCredentials, enableHttpLogging);
    }

    public GroupManagerClientImpl(URL groupManagerUrl,
            URL authenticationUrl, int timeOutInMillis,
            boolean retainCredentials, boolean enableHttpLogging) {

        super(groupManagerUrl, authenticationUrl, timeOutInMillis,
                retainCredentials, enableHttpLogging);
    }

    @Override
    public URI getBaseServiceUrl() {
        return serviceUri;
    }

    /**
    * Get the ids of the groups of the given user.
    *
    * @param userName the name the user
    */
    @Override
    public List<String> findGroupIdsForUser(String userName) {

        String response = null;
        try {
            // Targets {serviceUri}/groupmanagement/user/{userName}/groupids; any web error is
            // rethrown by wrapException, so parsing below only runs on a response.
            response = builder(GROUPMANAGEMENT_PATH_SEGMENT, USER_PATH_SEGMENT, userName, GROUPIDS_PATH_SEGMENT).
                    get(String.class);
        } catch (WebApplicationException e) {
            wrapException(e);
        }

        List<String> groupIds = new ArrayList<String>();
        try {
            // Expects a body like {"groupids":["g1","g2"]}; a missing key raises JSONException,
            // which becomes a GSClientException.
            JSONObject jsonObj = new JSONObject(response);
            Object groupIdsObj = jsonObj.get("groupids");
            if (!(groupIdsObj instanceof JSONArray)) {
                throw new GSClientException("Problem processing JSON from server (groupIds not in array)");
            }
            JSONArray groupIdsArray = (JSONArray) groupIdsObj;

            for (int i = 0; i < groupIdsArray.length(); i++) {
                String groupId = (String) groupIdsArray.get(i);
                groupIds.add(groupId);
            }
        } catch (JSONException e) {
            throw new GSClientException("Problem processing JSON from server", e);
        }
        return groupIds;
    }

    @Override
    public Map<String, Group> findGroups(List<String> groupIds) {

        // LinkedHashMap keeps the caller's id order, and each id is mapped to null before its
        // fetch so a 404 leaves a null entry rather than no entry.
        Map<String, Group> idToGroup = new LinkedHashMap<String, Group>();

        // Ids are fetched one request each; a duplicate id yields one map entry, fetched twice.
        // Example: ids [a, b] with b returning 404 gives {a=Group, b=null}.
        for (String groupId : groupIds) {
            idToGroup.put(groupId, null);

            JSONObject jobj = null;
            try {
                jobj = builder(GROUPMANAGEMENT_PATH_SEGMENT, GROUP_PATH_SEGMENT, groupId).get(JSONObject.class);
                Group group = new Group(jobj);
                idToGroup.put(groupId, group);

            } catch (javax.ws.rs.NotFoundException e) {
                // a 404 for this id: no action needed, the group stays mapped to null
            } catch (WebApplicationException e) {
                wrapException(e);
            } catch (JSONException e) {
                // jobj is set by the time Group parsing can fail, so the message carries the raw
                // JSON that could not be read.
                throw new GSClientException("Error unmarshalling " + jobj.toString(), e);
            }
        }
        return idToGroup;
    }

    @Override
    public Group findGroup(String groupId) {
        // Reuses findGroups for one id; a null entry means the server answered 404, turned here
        // into the client NotFoundException.
        Map<String, Group> idToGroup = findGroups(Collections.singletonList(groupId));
        Group theGroup = idToGroup.get(groupId);
        if (theGroup == null) {
            throw new NotFoundException("Group with id:" + groupId + " was not found");
        }
        return theGroup;
    }

    //TODO: should return group created in POST response
    @Override
    public Group createGroup(String groupName, String description, boolean selfAdministered, boolean nonMemberReadable,
            Collection<GroupMember> members) {
        // The empty id stands until the server assigns one from the POST below.
        Group newGroup = new Group("", groupName, description, selfAdministered, nonMemberReadable, members);

        Response response = null;
        try {
            response = builder(GROUPMANAGEMENT_PATH_SEGMENT, GROUP_PATH_SEGMENT)
                    .post(Entity.json(newGroup.toJSONObject()), Response.class);

            // throw an exception if there's a problem
            convertToException(response);

            // get the group id from the path in the URI
            URI groupUri = response.getLocation();
            // Takes the last path segment of the Location header, e.g. /groupmanagement/group/42
            // gives "42".
            String id = groupUri.getPath().substring(groupUri.getPath().lastIndexOf("/") + 1);
            newGroup.setId(id);
        } catch (WebApplicationException e) {
            wrapException(e);
        } finally {
            // Closes the response on every path, including after an error, since it was read as a
            // raw Response.
            if (response != null) {
                response.close();
            }
        }
        return newGroup;
    }

    @Override
    public void updateGroup(Group group) {
        try {
            JSONObject jobj = group.toJSONObject();
            // PUT goes to the group path without an id, so the server must find the group from the
            // id inside the JSON body; the reply is parsed but discarded.
            builder(GROUPMANAGEMENT_PATH_SEGMENT, GROUP_PATH_SEGMENT).put(Entity.json(jobj), JSONObject.class);
        } catch (WebApplicationException e) {
            wrapException(e);
        }
    }

    @Override
    public void addMember(String groupName, String username, boolean isAdmin) {
        // find the corresponding group id
        String groupId = null;
        // Resolves the name by scanning every group; if several groups share the name, the last
        // one met in HashMap iteration order wins.
        Map<String, String> map = findAllGroups();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (groupName.equals(entry.getValue())) {
                groupId = entry.getKey();
            }
        }
        if (groupId == null) {
            throw new GSClientException("Cannot find group named " + groupName);
        }
        
        Group group = findGroup(groupId);
        // Edits the fetched group's member collection in place, then sends the whole group back
        // with updateGroup.
        group.getGroupMembers().add(new GroupMember(username, isAdmin));
        updateGroup(group);
    }
    
    @Override
    public void deleteMember(String groupName, String username) {
        // find the corresponding group id
        String groupId = null;
        Map<String, String> map = findAllGroups();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (groupName.equals(entry.getValue())) {
                groupId = entry.getKey();
            }
        }
        if (groupId == null) {
            throw new GSClientException("Cannot find group named " + groupName);
        }
        
        Group group = findGroup(groupId);
        Collection<GroupMember> members = group.getGroupMembers();
        boolean found = false;
        // The loop keeps going after a match, so every member with that username is removed, not
        // just the first.
        for (Iterator<GroupMember> iter = members.iterator(); iter.hasNext();) {
            GroupMember member = iter.next();
            if (member.getUsername().equals(username)) {
                found = true;
                iter.remove();
            }
        }
        // Throwing here means no PUT is sent when nothing was removed.
        if (!found) {
            throw new GSClientException("Group named " + groupName + " does not have member " + username);
        }
        
        updateGroup(group);
    }
    
    @Override
    public void deleteGroup(String groupId) {
        try {
            // The DELETE reply body is read as a String and dropped; only errors matter.
            builder(GROUPMANAGEMENT_PATH_SEGMENT, GROUP_PATH_SEGMENT, groupId).delete(String.class);
        } catch (WebApplicationException e) {
            wrapException(e);
        }
    }

    /**
     * Single hook that builder uses for headers, currently just the accept list.
     */
    protected Invocation.Builder appendDefaultHeaders(Invocation.Builder builder) {
        return appendAcceptHeaders(builder);
    }

    @Override
    protected Invocation.Builder appendAcceptHeaders(Invocation.Builder builder) {
        // Same two media types as the base class defaults, given as MediaType objects rather than
        // strings.
        return builder.accept(MediaType.APPLICATION_JSON_TYPE, MediaType.TEXT_PLAIN_TYPE);
    }

    /**
     * Appends each element as a path segment in order, e.g. builder("groupmanagement", "group",
     * "7") targets {serviceUri}/groupmanagement/group/7; a null array adds nothing. getWebClient
     * rebuilds the client if it is null.
     */
    private Invocation.Builder builder(String... pathElements) {
        WebTarget resource = getWebClient().target(getBaseServiceUrl());
        if (pathElements != null) {
            for (String currElement : pathElements) {
                resource = resource.path(currElement);
            }
        }

        return appendDefaultHeaders(resource.request());
    }

    @Override 
    public Map<String, String> findAllGroups() {
        String response = null;
        try {
            response = builder(GROUPMANAGEMENT_PATH_SEGMENT, ALL_GROUPS_PATH_SEGMENT).get(String.class);
        } catch (WebApplicationException e) {
            wrapException(e);
        }

        Map<String, String> groups = new HashMap<>();
        try {
            JSONObject jsonObj = new JSONObject(response);
            // Expects {"groups":[{"id":"...","name":"..."}]}; a missing id or name raises
            // JSONException, wrapped as GSClientException.
            JSONArray groupsArray = (JSONArray) jsonObj.get("groups");
            for (int i = 0; i < groupsArray.length(); i++) {
                JSONObject groupIdName = groupsArray.getJSONObject(i);
                String groupId = groupIdName.getString("id");
                String groupName = groupIdName.getString("name");

                // HashMap gives no order, and a repeated id keeps the name seen last.
                groups.put(groupId, groupName);
            }
        } catch (JSONException e) {
            throw new GSClientException("Problem processing JSON from server", e);
        }
        return groups;
    }
}
