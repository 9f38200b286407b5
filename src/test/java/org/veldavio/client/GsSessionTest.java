package org.veldavio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.veldavio.client.StandInFixture.PASSWORD;
import static org.veldavio.client.StandInFixture.newUser;

import java.net.URL;

import org.junit.Test;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.ServerNotFoundException;
import org.veldavio.standin.StandIn;

public class GsSessionTest {

    // also starts the stand-in before the first GsSession takes its default URLs
    private final String username = newUser();

    @Test
    public void loginGivesTheUserAndTheServiceClients() {
        // A successful login yields the User and makes the data manager and analysis tool clients
        // available.
        GsSession session = new GsSession();
        User user = session.login(username, PASSWORD);
        assertEquals(username, user.getUsername());
        assertTrue(session.isLoggedIn());
        assertNotNull(session.getDataManagerClient());
        assertNotNull(session.getAnalysisToolManagerClient());
        session.logout();
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void registerUserCreatesTheUserAndLogsInAsIt() {
        GsSession session = new GsSession();
        assertEquals("newcomer", session.registerUser("newcomer", "pw", "newcomer@example.org").getUsername());
        assertTrue(session.isLoggedIn());
        assertEquals("newcomer", new GsSession().login("newcomer", "pw").getUsername());
    }

    @Test
    public void aSessionRegistersOnTheIdentityServerItWasGiven() throws Exception {
        // A second back end on a free port. A user registered there proves that the session uses
        // the URLs it was given rather than the defaults. The finally block stops it even when an
        // assertion fails.
        StandIn other = new StandIn(0);
        try {
            String base = "http://127.0.0.1:" + other.getPort();
            GsSession session = new GsSession(new URL(base + "/identityServer/basic"), new URL(base + "/datamanager"),
                    new URL(base + "/atm"));
            assertEquals("elsewhere", session.registerUser("elsewhere", "pw", "elsewhere@example.org").getUsername());
        } finally {
            other.stop();
        }
    }

    @Test
    public void sessionsThatNeverLoggedInLogOut() {
        // Logging out without ever logging in must not throw, whether the session has no token or
        // was built from a token alone.
        new GsSession().logout();
        GsSession byToken = new GsSession("a-token");
        byToken.logout();
        assertFalse(byToken.isLoggedIn());
    }

    @Test(expected = AuthorizationException.class)
    public void aWrongPasswordIsRefused() {
        new GsSession().login(username, "wrong");
    }

    @Test(expected = IllegalArgumentException.class)
    public void aBlankUserNameIsRefusedBeforeAnyRequest() {
        // A name that is only whitespace must be rejected with IllegalArgumentException.
        new GsSession().login("  ", PASSWORD);
    }

    @Test(expected = ServerNotFoundException.class)
    public void anIdentityUrlTheServerDoesNotKnowGivesServerNotFound() throws Exception {
        new GsSession(StandInFixture.url("/identityServer/nothing")).login(username, PASSWORD);
    }
}
