/*
 * Starts an HTTP server on a free loopback port that answers every request with status 422 and a
 * short text body, and checks that a group lookup, a group creation and a username listing each
 * turn that status into a plain GSClientException instead of success or a more specific subclass.
 * One server serves all tests of the class and is stopped after them.
 */
package org.veldavio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.veldavio.client.exceptions.GSClientException;

import com.sun.net.httpserver.HttpServer;

/**
 * The error mapping of BaseClient's clients, against a server that answers every request with a
 * status the status enum does not list.
 */
public class BaseClientStatusTest {

    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back when the base URL is built; a
        // backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "unprocessable".getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front, then the body is written and the exchange closed
            // to finish the answer.
            exchange.sendResponseHeaders(422, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/identityServer";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void aStatusTheEnumDoesNotListBecomesAClientException() throws Exception {
        GroupManagerClientImpl groups = new GroupManagerClientImpl(new URL(base), new URL(base + "/basic"), false, false);
        UserManagerClientImpl users = new UserManagerClientImpl(new URL(base), new URL(base + "/basic"), false, false);
        // Each call runs as a Runnable so one loop checks all three against the same 422 answer.
        for (Runnable call : Arrays.<Runnable>asList(
                () -> groups.findGroupIdsForUser("someone"),
                () -> groups.createGroup("group", "", false, false, Collections.emptyList()),
                () -> users.getAllUsernames())) {
            try {
                call.run();
                fail("a 422 was taken as success");
            } catch (GSClientException expected) {
                // Comparing classes exactly makes a subclass, such as NotFoundException, fail the
                // test.
                assertEquals(GSClientException.class, expected.getClass());
            }
        }
    }
}
