/*
 * Runs a SimpleWebServer on a free port for each test, with a listener that queues the parameters
 * of each load event, and halts it afterwards. The tests send HTTP requests, then check the status
 * or body and which events reach the queue. timedGetUrl and makeLocalLoadUrl are checked as well.
 */
package org.veldavio.sws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.veldavio.client.exceptions.GSClientException;

public class SimpleWebServerTest {

    private SimpleWebServer server;
    /**
     * Events are delivered off the test thread, so a blocking queue lets the test wait for them
     * with a timeout.
     */
    private final BlockingQueue<Map<String, String>> events = new LinkedBlockingQueue<>();
    private final GSLoadEventListener listener = event -> events.add(event.getParams());

    @Before
    public void start() throws InterruptedException {
        server = new SimpleWebServer(0);
        server.registerListener(listener);
        server.start();
        // Waits until the server reports a bound port or a startup error. Without the error check,
        // a failed start would make this loop spin forever.
        while (server.getPort() == 0 && !server.hasStartupError()) {
            Thread.sleep(10);
        }
    }

    @After
    public void halt() {
        server.halt();
    }

    @Test
    public void loadRequestIsAnsweredWithItsCallbackAndReachesTheListener() throws Exception {
        // The %20 in the query must arrive decoded, and the body must echo the callback name.
        HttpURLConnection conn = request("GET", "/load?file=a%20b.txt&callback=loaded");
        assertEquals(200, conn.getResponseCode());
        assertEquals("loaded", body(conn).trim());
        Map<String, String> params = events.poll(5, TimeUnit.SECONDS);
        assertEquals("a b.txt", params.get("file"));
        assertEquals("loaded", params.get("callback"));
    }

    @Test
    public void loadRequestWithoutCallbackIsAnsweredWithNoContent() throws Exception {
        // A parameter without "=" arrives as a key with a null value. With no callback, the answer
        // is 204.
        assertEquals(204, request("GET", "/load?flag").getResponseCode());
        Map<String, String> params = events.poll(5, TimeUnit.SECONDS);
        assertTrue(params.containsKey("flag"));
        assertNull(params.get("flag"));
    }

    @Test
    public void otherRequestsAreAnsweredWithAnErrorAndRaiseNoEvent() throws Exception {
        // HttpURLConnection's getInputStream throws for a status of 400 or above, so these error
        // texts must come back in a body with a lower status.
        assertTrue(body(request("POST", "/load?file=x")).startsWith("ERROR can only process HTTP GET"));
        assertTrue(body(request("GET", "/load")).startsWith("ERROR missing query params"));
        assertTrue(body(request("GET", "/unload?file=x")).startsWith("ERROR no support for command '/unload'"));
        // requests are served one at a time, so once this one's event is in, none of the above raised one
        request("GET", "/load?file=last").getResponseCode();
        assertEquals("last", events.poll(5, TimeUnit.SECONDS).get("file"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void timedGetUrlSucceedsOnlyAgainstARunningServer() throws Exception {
        String port = String.valueOf(server.getPort());
        // With a null query, the load URL still raises an event, whose only key is "echo".
        assertTrue(SimpleWebServer.timedGetUrl(SimpleWebServer.makeLocalLoadUrl(port, null)));
        assertEquals("echo", events.poll(5, TimeUnit.SECONDS).keySet().iterator().next());
        // a port held by a socket that does not listen (a halted server's port may still answer
        // for a moment: closing a server socket takes effect when its blocked accept wakes)
        try (Socket idle = new Socket()) {
            idle.bind(new InetSocketAddress("localhost", 0));
            assertFalse(SimpleWebServer.timedGetUrl(SimpleWebServer.makeLocalLoadUrl(String.valueOf(idle.getLocalPort()), "file=x")));
        }
    }

    @Test(expected = GSClientException.class)
    public void makeLocalLoadUrlRefusesAPortThatIsNoNumber() {
        // A port that is not a number must be rejected with GSClientException.
        SimpleWebServer.makeLocalLoadUrl("http", null);
    }

    private HttpURLConnection request(String method, String path) throws IOException {
        // The connection is not opened here; nothing is sent until a response code or the body is
        // read.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + path).openConnection();
        conn.setRequestMethod(method);
        return conn;
    }

    private static String body(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
