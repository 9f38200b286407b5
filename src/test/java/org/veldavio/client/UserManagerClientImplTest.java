package org.veldavio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.veldavio.client.StandInFixture.PASSWORD;
import static org.veldavio.client.StandInFixture.newUser;
import static org.veldavio.client.StandInFixture.url;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.ForbiddenException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.InternalServerException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.identity.model.UserProfile;

public class UserManagerClientImplTest {

    private static final String MODULE = "org.example.Module";

    /**
     * Each test has its own user, so profile counts such as the 2 below see only that test's
     * profiles.
     */
    private final String username = newUser();
    private UserManagerClientImpl users;
    private String token;

    @Before
    public void signIn() throws Exception {
        users = userManager();
        // The token is kept to compare with the user record and to drive a second client that has
        // only the token.
        token = users.login(username, PASSWORD);
    }

    private static UserManagerClientImpl userManager() throws Exception {
        return new UserManagerClientImpl(url("/identityServer"), url("/identityServer/basic"), false, false);
    }

    /**
     * Builds the optional attribute map with the three keys that profile filters match on, for
     * example module=m1.
     */
    private static Map<String, String> attributes(String module, String category, String identifier) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("module", module);
        attributes.put("dataCategory", category);
        attributes.put("dataIdentifier", identifier);
        return attributes;
    }

    /**
     * Uses a fresh GsSession so the result does not depend on the users client. The check passes
     * only if login raises AuthorizationException; fail's AssertionError is not caught.
     */
    private static void assertSignInRefused(String username, String password) {
        try {
            new GsSession().login(username, password);
            fail(username + " signed in with " + password);
        } catch (AuthorizationException expected) {
        }
    }

    @Test
    public void userRecordsAreReadAndChanged() throws Exception {
        assertTrue(users.getAllUsernames().contains(username));
        User user = users.getUser(username);
        assertEquals(username + "@example.org", user.getEmail());
        // A newly registered user has the roles string "public".
        assertEquals("public", user.getRoles());
        // The record carries the token from the most recent login, because signing in stores the
        // new token on the account.
        assertEquals(token, user.getToken());
        // The expiration is epoch milliseconds held as a string, and it must lie in the future.
        assertTrue(Long.parseLong(user.getTokenExpiration()) > System.currentTimeMillis());
        assertNotNull(user.getRegistrationDate());

        users.updateUserEmail(username, "new@example.org");
        assertEquals("new@example.org", users.getUser(username).getEmail());
        users.updateUserPassword(username, "changed");
        assertEquals(username, new GsSession().login(username, "changed").getUsername());
        assertSignInRefused(username, PASSWORD);
    }

    @Test
    public void tokensTellTheirTimeAndUser() throws Exception {
        long remaining = users.getRemainingTokenTime();
        assertTrue(remaining > 0 && remaining <= 8 * 60 * 60 * 1000L);
        assertTrue(users.getRemainingTokenTime(token) > 0);
        assertEquals(username, users.getTokenUsername(token));
        try {
            users.getTokenUsername("no-such-token");
            fail("found the user of an unknown token");
        } catch (NotFoundException expected) {
            // the message may be logged or shown: it keeps the token out
            assertFalse(expected.getMessage(), expected.getMessage().contains("no-such-token"));
        }
    }

    @Test
    public void aResetPasswordReplacesTheOldOneAndADeletedUserIsGone() throws Exception {
        // The reset sets a password the test does not know, so the old one must now be refused.
        users.resetUserPassword(username);
        assertSignInRefused(username, PASSWORD);
        // This client is authenticated only by setting the token, with no login, and can still
        // delete the user. The deletion also drops the user's tokens, so the name list must be
        // read by a client signed in as yet another new user.
        UserManagerClientImpl byToken = userManager();
        byToken.setAuthenticationToken(token);
        byToken.deleteUser(username);
        UserManagerClientImpl other = userManager();
        other.login(newUser(), PASSWORD);
        assertFalse(other.getAllUsernames().contains(username));
    }

    @Test(expected = ForbiddenException.class)
    public void anotherUsersRecordIsForbidden() {
        // Reading a different user's record must raise ForbiddenException.
        users.getUser(newUser());
    }

    @Test
    public void profilesAreCreatedFoundUpdatedAndDeleted() {
        UserProfile profile = new UserProfile();
        profile.setUsername(username);
        profile.setValue("first");
        profile.setOptionalAttributes(attributes("m1", "c", "i"));
        String uuid = users.createProfile(profile);
        assertEquals(36, uuid.length());
        profile.setOptionalAttributes(attributes("m2", "c", "i"));
        // The same profile object is sent again with other attributes, and a second profile
        // results, so the count below is 2.
        users.createProfile(profile);

        UserProfile found = users.findProfile(username, uuid);
        assertEquals(uuid, found.getUuid());
        assertEquals("first", found.getValue());
        assertEquals(attributes("m1", "c", "i"), found.getOptionalAttributes());
        // A null filter returns all of the user's profiles, while the module filter picks out only
        // the first.
        assertEquals(2, users.findProfiles(username, null).size());
        assertEquals(uuid, users.findProfiles(username, Collections.singletonMap("module", "m1")).iterator().next().getUuid());

        found.setValue("second");
        users.updateProfile(found);
        assertEquals("second", users.findProfile(username, uuid).getValue());
        users.deleteProfile(username, uuid);
        try {
            users.findProfile(username, uuid);
            fail("found a deleted profile");
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void aNullUserNameOrProfileIdIsRefused() {
        try {
            // A null user name, or a null profile id, is rejected as an InternalServerException.
            users.findProfiles(null, null);
            fail("found profiles of no user");
        } catch (InternalServerException expected) {
        }
        try {
            users.findProfile(username, null);
            fail("found a profile with no id");
        } catch (InternalServerException expected) {
        }
    }

    @Test
    public void listsAreKeptInProfiles() {
        // Saving under an existing identifier replaces the list, so set1 ends as [c]. Each
        // identifier keeps one profile, so two identifiers give a count of 2.
        users.saveListToProfiles(username, MODULE, "genes", "set1", Arrays.asList("a", "b"));
        users.saveListToProfiles(username, MODULE, "genes", "set1", Arrays.asList("c"));
        users.saveListToProfiles(username, MODULE, "genes", "set2", Arrays.asList("d"));
        assertEquals(2, users.findProfiles(username, null).size());
        assertEquals(Arrays.asList("c"), users.fetchListFromProfiles(username, MODULE, "genes", "set1"));

        // Fetching a whole category maps each identifier to its list.
        Map<String, List<String>> category = users.fetchListFromProfiles(username, MODULE, "genes");
        assertEquals(Arrays.asList("c"), category.get("set1"));
        assertEquals(Arrays.asList("d"), category.get("set2"));
        assertEquals(2, category.size());
        // An unknown identifier yields an empty list, not an exception.
        assertTrue(users.fetchListFromProfiles(username, MODULE, "genes", "set3").isEmpty());

        users.deleteListFromProfiles(username, MODULE, "genes", "set1");
        assertEquals(Collections.singleton("set2"), users.fetchListFromProfiles(username, MODULE, "genes").keySet());
    }

    @Test
    public void listsNeedAModuleACategoryAndAnIdentifier() {
        List<String> list = Arrays.asList("a");
        // Each call lacks one part of the description: a null module, an empty category or a null
        // identifier. Each must throw GSClientException; fail's AssertionError escapes the catch
        // and fails the test.
        for (Runnable call : Arrays.<Runnable>asList(
                () -> users.saveListToProfiles(username, null, "genes", "set1", list),
                () -> users.saveListToProfiles(username, MODULE, "", "set1", list),
                () -> users.fetchListFromProfiles(username, MODULE, "genes", null))) {
            try {
                call.run();
                fail("accepted an incomplete list description");
            } catch (GSClientException expected) {
            }
        }
    }
}
