/*
 * Declares the group operations a client offers: finding group ids for a user, fetching groups by
 * id, listing all groups as id to name, creating, updating and deleting groups, adding and
 * removing members by group name, logging in and closing. GroupManagerClientImpl implements it
 * over REST.
 */
package org.veldavio.client;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.veldavio.identity.model.Group;
import org.veldavio.identity.model.GroupMember;

public interface GroupManagerClient {

    List<String> findGroupIdsForUser(String username);

    Group findGroup(String groupId);

    Map<String, Group> findGroups(List<String> groupIds);

    Group createGroup(String groupName, String description, boolean selfAdministered, boolean nonMemberReadable, Collection<GroupMember> members);
    
    void addMember(String groupName, String username, boolean isAdmin);
    
    void deleteMember(String groupName, String username);

    void updateGroup(Group group);
    
    void deleteGroup(String groupId);
    
    /**
     * @return a Map from the group id to the group name
     */
    Map<String, String> findAllGroups();

    String login(String accessId, String accessKey);

    void close();
}
