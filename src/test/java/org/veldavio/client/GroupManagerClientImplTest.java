package org.veldavio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.veldavio.client.StandInFixture.PASSWORD;
import static org.veldavio.client.StandInFixture.newUser;
import static org.veldavio.client.StandInFixture.url;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import org.veldavio.client.exceptions.ForbiddenException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.identity.model.Group;
import org.veldavio.identity.model.GroupMember;

public class GroupManagerClientImplTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets two newly registered
     * users. The first call to newUser also loads the fixture that starts the back end.
     */
    private final String owner = newUser();
    private final String other = newUser();

    /**
     * Points the client at the identity server paths under the fixture's base URL and logs in with
     * the password every fixture user shares.
     */
    private static GroupManagerClientImpl signedIn(String username) throws Exception {
        GroupManagerClientImpl client = new GroupManagerClientImpl(url("/identityServer"), url("/identityServer/basic"), false, false);
        client.login(username, PASSWORD);
        return client;
    }

    @Test
    public void groupsAreCreatedFoundChangedAndDeleted() throws Exception {
        GroupManagerClientImpl groups = signedIn(owner);
        String name = "group of " + owner;
        Group group = groups.createGroup(name, "for tests", false, true, Collections.singletonList(new GroupMember(owner, true)));
        String id = group.toJSONObject().getString("id");
        // The id must have the 36-character length of a UUID's text form.
        assertEquals(36, id.length());
        assertEquals(name, groups.findGroup(id).toJSONObject().getString("name"));
        // findGroups keeps one entry per requested id, in request order, so the key list equals
        // the request list. An unknown id maps to null rather than failing.
        Map<String, Group> byId = groups.findGroups(Arrays.asList(id, "no-such-id"));
        assertEquals(Arrays.asList(id, "no-such-id"), new ArrayList<String>(byId.keySet()));
        assertNull(byId.get("no-such-id"));
        // findAllGroups maps each group id to the group's name.
        assertEquals(name, groups.findAllGroups().get(id));
        assertEquals(Collections.singletonList(id), groups.findGroupIdsForUser(owner));

        // addMember and deleteMember name the group by its name, not by its id.
        groups.addMember(name, other, false);
        assertEquals(Collections.singletonList(id), groups.findGroupIdsForUser(other));
        Group found = groups.findGroup(id);
        // The member is removed from the fetched copy through the iterator, so that updateGroup
        // sends the list without it. The check after the update shows that the update replaces the
        // stored membership.
        for (Iterator<GroupMember> members = found.getGroupMembers().iterator(); members.hasNext();) {
            if (members.next().getUsername().equals(other)) {
                members.remove();
            }
        }
        groups.updateGroup(found);
        assertTrue(groups.findGroupIdsForUser(other).isEmpty());
        groups.addMember(name, other, false);
        groups.deleteMember(name, other);
        assertTrue(groups.findGroupIdsForUser(other).isEmpty());
        // A second delete of the same user must fail with a GSClientException that carries the
        // server's message.
        try {
            groups.deleteMember(name, other);
            fail("deleted a user who is no member");
        } catch (GSClientException e) {
            assertEquals("Group named " + name + " does not have member " + other, e.getMessage());
        }

        groups.deleteGroup(id);
        try {
            groups.findGroup(id);
            fail("found a deleted group");
        } catch (NotFoundException expected) {
            assertEquals("Group with id:" + id + " was not found", expected.getMessage());
        }
    }

    /**
     * The only member is other, with the admin flag false, so other's attempt to delete the group
     * must raise ForbiddenException.
     */
    @Test(expected = ForbiddenException.class)
    public void aMemberWhoIsNoAdminMayNotChangeTheGroup() throws Exception {
        Group group = signedIn(owner).createGroup("group for " + other, null, false, true,
                Collections.singletonList(new GroupMember(other, false)));
        signedIn(other).deleteGroup(group.toJSONObject().getString("id"));
    }
}
