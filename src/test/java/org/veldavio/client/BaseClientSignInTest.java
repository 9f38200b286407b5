/*
 * Checks the ways the user and group clients built on BaseClient sign in: login answering a token,
 * credentials given to a constructor, a token set on its own, and a wrong password being refused.
 * Each test uses a newly created user.
 */
package org.veldavio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.veldavio.client.StandInFixture.BASE;
import static org.veldavio.client.StandInFixture.PASSWORD;
import static org.veldavio.client.StandInFixture.newUser;
import static org.veldavio.client.StandInFixture.url;

import java.net.MalformedURLException;

import org.junit.Test;
import org.veldavio.client.exceptions.AuthorizationException;

/**
 * Signing in the JAX-RS 2 clients that BaseClient holds.
 */
public class BaseClientSignInTest {

    private final String username = newUser();

    private static UserManagerClientImpl userManager() throws MalformedURLException {
        return new UserManagerClientImpl(url("/identityServer"), url("/identityServer/basic"), false, false);
    }

    @Test
    public void loginAnswersTheToken() throws Exception {
        UserManagerClientImpl client = userManager();
        String token = client.login(username, PASSWORD);
        // getTokenUsername reads which user the token belongs to, so a match shows the token is
        // this user's.
        assertEquals(username, client.getTokenUsername(token));
    }

    @Test
    public void credentialsGivenToTheConstructorSignIn() throws Exception {
        GroupManagerClientImpl client = new GroupManagerClientImpl(username, PASSWORD, BASE + "/identityServer",
                BASE + "/identityServer/basic", 5000, false, false);
        // A new user belongs to no groups, so an empty answer shows the call was signed in rather
        // than refused.
        assertTrue(client.findGroupIdsForUser(username).isEmpty());
    }

    @Test
    public void aTokenAloneSignsInThroughItsCookie() throws Exception {
        String token = userManager().login(username, PASSWORD);
        // This second client never gets the credentials; only the token set next can sign its
        // requests.
        UserManagerClientImpl client = userManager();
        client.setAuthenticationToken(token);
        assertEquals(username, client.getUser(username).getUsername());
        // the caller's own token is the one its cookie carries
        assertTrue(client.getRemainingTokenTime() > 0);
    }

    @Test(expected = AuthorizationException.class)
    public void aWrongPasswordIsRefused() throws Exception {
        // The expected AuthorizationException may come from the constructor's sign-in or from
        // findAllGroups; the test accepts either.
        new GroupManagerClientImpl(username, "wrong", BASE + "/identityServer", BASE + "/identityServer/basic", false, false)
                .findAllGroups();
    }
}
