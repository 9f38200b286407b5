/*
 * Runs a minimal HTTP listener that serves one connection at a time, answers only GET /load
 * requests that carry a query string, and passes the parsed query parameters to registered
 * listeners as a GSLoadEvent. start launches run on its own thread. run binds the ServerSocket and
 * loops on accept until halt closes the sockets, which ends the blocked accept with an exception.
 * Listeners are held through SoftReferences in a synchronized list shared by caller threads and
 * the server thread. The static helpers build a local /load URL and probe it with a timed GET,
 * treating a non-2xx status or a body starting with "error" as failure.
 */
package org.veldavio.sws;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.veldavio.client.exceptions.GSClientException;

public class SimpleWebServer implements Runnable {
    /**
     * Milliseconds that timedGetUrl uses for each of its three HTTP client timeouts: pool lease,
     * connect and socket read.
     */
    public static final int TOOL_RELOAD_TIMEOUT = 2000;
    private static final String CRNL = "\r\n";
    private static final String CONTENT_TYPE = "Content-Type: ";
    private static final String HTTP_RESPONSE = "HTTP/1.1 200 OK";
    private static final String HTTP_NO_RESPONSE =  "HTTP/1.1 204 No Response";
    private static final String CONTENT_LENGTH = "Content-Length: ";
    private static final String CONTENT_TYPE_TEXT_HTML = "text/html";
    private static final String CONNECTION_CLOSE = "Connection: close";
    private Logger logger = Logger.getLogger(this.getClass());
    /**
     * Port to bind; 0 asks the OS for a free port, and run then replaces it with the assigned one,
     * so getPort reports 0 until the socket is bound.
     */
    private int port; 
    private ServerSocket serverSocket = null;
    /**
     * Connection currently being served; kept as a field so halt can close it from another thread.
     */
    private Socket clientSocket = null;
    /**
     * Non-null while a server thread is considered running; halt clears it so start can create a
     * new thread.
     */
    private Thread serverThread = null;
    /**
     * Checked by the accept loop; set by halt, including the halt that follows a failed bind, so
     * the loop stops or never starts.
     */
    private boolean halt = false;
    /**
     * Set only when creating the ServerSocket fails; start does not reset it.
     */
    private boolean startupError = false;
    /**
     * The SoftReferences keep this list from holding listeners reachable on its own. The
     * synchronized list's monitor is also the lock taken around iteration in removeListener and
     * broadcastGSLoadEvent.
     */
    private final List<SoftReference<GSLoadEventListener>> eventListeners = 
        Collections.synchronizedList(new ArrayList<SoftReference<GSLoadEventListener>>());

    public SimpleWebServer(int port) {
        this.port = port;
    }

    public SimpleWebServer(String port) {
        // Throws NumberFormatException if the text is not an integer.
        this.port = Integer.parseInt(port);
    }

    public int getPort(){
        return this.port;
    }

    /**
     * Synchronized with halt, so a start and a halt from different threads do not interleave their
     * updates to serverThread and halt.
     */
    public synchronized void start() {
        if (serverThread == null) {
            halt = false; // a halted instance starts again
            serverThread = new Thread(this);
            serverThread.start();
            Thread.yield(); // gives the thread a good chance to run before return
        } else {
            logger.warn("Cannot start an already running instance.");
        }
    }

    /**
     * Closing the server socket makes the accept blocked in run throw a SocketException, which run
     * logs as a halt because this flag is already set.
     */
    public synchronized void halt() {
        halt = true;
        serverThread = null;
        closeSockets();
    }

    @Override
    public void run() {
        // try to create server socket
        try {
            serverSocket = new ServerSocket(port);
            if (port == 0) {
                // extract the port number assigned by the OS
                port = serverSocket.getLocalPort();
            }
            logger.info("Server started on port " + port);
        } catch (Exception e) {
            startupError = true;
            logger.error(e);
            // After a failed bind (port in use, no permission), halt sets the flag so the accept
            // loop below is skipped instead of calling accept on a null socket.
            halt();
        }

        // process client sessions until we are halted
        try {
            while (!halt) {
                // One client at a time: the next accept happens only after processClientSession
                // and its listener callbacks return and the socket is closed.
                clientSocket = serverSocket.accept(); // blocked
                // only interested in processing GET requests
                processClientSession();
                if (clientSocket != null) {
                    try {
                        clientSocket.close();
                        clientSocket = null;
                    } catch (IOException e) {
                        logger.error("Error closing client socket: " + e);
                    }
                }
            }
        } catch (SocketException e) {
            // Closing the server socket will trigger an exception on the blocked accept socket.
            if (halt) {
                logger.info("Server was halted.");
            } else {
                logger.error(e);
            }
        } catch (ClosedByInterruptException e) {
            logger.info("Server was interrupted.");
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void processClientSession() throws IOException {
        PrintWriter out = null;
        BufferedReader in = null;
        try {
            out = new PrintWriter(clientSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            // Only the request line is used; the loop below reads and discards header lines up to
            // the blank line that ends them, or to end of stream.
            String inputLine = in.readLine();
            String nextLine = in.readLine();
            while (nextLine != null && nextLine.length() > 0) {
                nextLine = in.readLine();
            }
            // Example: "GET /load?callback=cb&id=7 HTTP/1.1" gives command "/load" and params
            // {callback=cb, id=7}. The client receives 200 with body "cb", and then the event is
            // broadcast.
            if (inputLine != null && inputLine.startsWith("GET")) {
                // extract the request url
                String[] tokens = inputLine.split(" ");
                if (tokens.length < 2) {
                    // Errors are still sent with status 200; timedGetUrl detects them by the
                    // "ERROR" prefix of the body.
                    sendHTTPResponse(out, "ERROR missing url in command line: " + inputLine);
                    return;
                }
                // split the url and params;
                String[] parts = tokens[1].split("\\?");
                if (parts.length < 2 || parts[1].length() == 0) {
                    sendHTTPResponse(out, "ERROR missing query params in command line: " + inputLine);
                    return;
                }

                // match up the command
                String command = parts[0];
                if (command.length() == 0) {
                    sendHTTPResponse(out, "ERROR missing command in command line: " + inputLine);
                    return;
                }
                if (!validateCommand(command)) {
                    sendHTTPResponse(out, "ERROR no support for command '" + command + "' in command line: " + inputLine);
                    return;
                }

                // extract the parameter map
                Map<String, String> params;
                // Also catches the IllegalArgumentException that URLDecoder throws for a malformed
                // percent escape, such as "a=%zz".
                try {
                    params = parseParameters(parts[1]);
                } catch (Exception e) {
                    sendHTTPResponse(out, "ERROR cannot parse query params in command line: " + inputLine);
                    return;
                }

                // The response goes out before processGet, so the client does not wait for
                // listeners. Without a callback parameter the value is null and a bare 204 is
                // sent.
                String callback = params.get("callback");
                sendHTTPResponse(out, callback);

                // process the get request
                processGet(command, params);
            } else {
                sendHTTPResponse(out, "ERROR can only process HTTP GET requests.");
            }
        } catch (IOException e) {
            logger.error("Error processing client session", e);
            return;
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Only the exact path "/load" is accepted; case and a trailing slash matter.
     */
    private boolean validateCommand(String command) {
        if (!command.equals("/load")) {
            return false;
        }
        return true;
    }

    private void processGet(String command, Map<String, String> params) throws IOException {
        // The event gets the full parameter map, including the callback entry.
        GSLoadEvent event = new GSLoadEvent(params);
        broadcastGSLoadEvent(event);
    }

    /**
     * Splits on "&" and then on "=", keeping keys raw and URL-decoding only values as UTF-8. Both
     * "a" and "a=" map a to null, because split drops the trailing empty value. "a=b=c" maps a to
     * b, and a repeated key keeps its last value.
     */
    private Map<String, String> parseParameters(String parameterString) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        String[] kvPairs = parameterString.split("&");
        for (String kvString : kvPairs) {
            String[] kv = kvString.split("=");
            if (kv.length == 1) {
                // special case of only key with no value
                params.put(kv[0], null);
            } else {
                // generic case
                String key = kv[0];
                String value = URLDecoder.decode(kv[1], "UTF-8");
                params.put(key, value);
            }
        }
        return params;
    }

    /**
     * A null result yields only a 204 status line; any other result yields a 200 with text/html
     * headers and the result as body. Closing the writer here also closes the socket, as closing a
     * socket's stream does, so each session sends exactly one response.
     */
    private void sendHTTPResponse(PrintWriter out, String result) {
        // generate the result
        out.println((result == null) ? HTTP_NO_RESPONSE : HTTP_RESPONSE );
        if (result != null) {
            out.print(CONTENT_TYPE + CONTENT_TYPE_TEXT_HTML);
            out.print(CRNL);
            out.print(CONTENT_LENGTH + result.getBytes().length); // the bytes the writer sends
            out.print(CRNL);
            out.print(CONNECTION_CLOSE);
            out.print(CRNL);
            out.print(CRNL);
            out.print(result);
            out.print(CRNL);
        }
        out.close();
    }

    /**
     * Called from halt, possibly on a thread other than the one running run. Each socket field is
     * cleared only if its close succeeds.
     */
    private void closeSockets() {
        if (clientSocket != null) {
            // make sure the current client socket is closed
            try {
                clientSocket.close();
                clientSocket = null;
            } catch (IOException e) {
                logger.error("Error closing clientSocket", e);
            }
        }

        if (serverSocket != null) {
            // make sure the server socket is closed
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
                logger.error("Error closing server socket", e);
            }
        }
    }

    public boolean hasStartupError() {
        return startupError;
    }

    /**
     * No duplicate check, so a listener registered twice is notified twice per event.
     */
    public void registerListener(GSLoadEventListener listener) {
        // Note: be sure to SoftReference to the listener so that we don't get a memory
        // leak from incomplete program shutdowns.
        SoftReference<GSLoadEventListener> ref = new SoftReference<GSLoadEventListener>(listener);
        eventListeners.add(ref);
    }

    /**
     * Matches by identity and removes every entry that refers to the listener; passing null
     * removes entries whose listeners were already garbage collected.
     */
    public void removeListener(GSLoadEventListener listener) {
        // does not use softref, must handle internally.
        synchronized (eventListeners) {
            Iterator<SoftReference<GSLoadEventListener>> iter = eventListeners.iterator();
            while (iter.hasNext()) {
                SoftReference<GSLoadEventListener> ref = iter.next();
                GSLoadEventListener eventListener = ref.get();
                if (listener == eventListener) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Listeners run on the server thread while the list lock is held, so registerListener and
     * removeListener calls from other threads wait until the broadcast finishes.
     */
    private void broadcastGSLoadEvent(GSLoadEvent event) {
        // use eventListeners as a lock since both registerListener and removeListener access it.
        synchronized (eventListeners) {
            Iterator<SoftReference<GSLoadEventListener>> iter = eventListeners.iterator();
            while (iter.hasNext()) {
                SoftReference<GSLoadEventListener> ref = iter.next();
                GSLoadEventListener eventListener = ref.get();
                if (eventListener != null)
                    eventListener.onLoadEvent(event);
                // references to collected listeners are left in the list
            }
        }
    }
    
    

    /**
     * Convenience method constructs a well formated local GET request.
     * @param port local port number
     * @param queryParams query string appended to the path; should NOT have leading '?'. Defaults to "echo".
     * @return null if port is null or empty. Returns null if the port is less than 1.
     */
    public static String makeLocalLoadUrl(String port, String queryParams) throws GSClientException {
        try {   // disallow invalid port numbers
            if (port == null || port.length() == 0 || Integer.parseInt(port) < 1) {
                return null;
            }
        } catch (NumberFormatException e) {
            throw new GSClientException("Reload port number '" + port + "' is not a number.");
        }
        String params = (queryParams != null && queryParams.length() > 0) ? queryParams : "echo";
        return "http://localhost:" + port + "/load?" + params;
    }

    /**
     * Tries to connect to a URL with a timeout. Returns true if request succeeded.
     * @param url
     */

    public static boolean timedGetUrl(String url) {
        // Returns false for a null URL, for any exception such as a timeout or a refused
        // connection, for a non-2xx status, or for a first body line starting with "error". A new
        // HTTP client is built on each call and closed in the finally block.
        if (url == null) {
            return false;
        }
        
        long start = System.currentTimeMillis();
        System.out.println("Trying URL " + url + " ...");
        boolean retval = false;

        // With these three timeouts, a server that never accepts or never answers makes the call
        // fail instead of blocking indefinitely on the connect or on a silent read.
        RequestConfig config = RequestConfig.custom()
                .setConnectionRequestTimeout(SimpleWebServer.TOOL_RELOAD_TIMEOUT)
                .setConnectTimeout(SimpleWebServer.TOOL_RELOAD_TIMEOUT)
                .setSocketTimeout(SimpleWebServer.TOOL_RELOAD_TIMEOUT).build();
        
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        clientBuilder.setDefaultRequestConfig(config);
        CloseableHttpClient httpClient = clientBuilder.build();
        HttpUriRequest request = RequestBuilder.create("GET").setUri(url).build();
        
        CloseableHttpResponse response = null;

        try {
            
            response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            
            String responseLine = null; // check only first line
            BufferedReader in = null;
            
            try {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream is = entity.getContent();
                    if (is != null) {
                        in = new BufferedReader(new InputStreamReader(is));
                        // Only this first line is examined; the rest is read and discarded up to a
                        // blank line or end of stream.
                        responseLine = in.readLine();
                        String nextLine = in.readLine();
                        while (nextLine != null && nextLine.length() > 0) {
                            // just suck in all the response
                            nextLine = in.readLine();
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("Error reading HTTP response body");
                e.printStackTrace();
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            // Example: a 200 whose body is "ERROR no support..." from this class's server fails. A
            // 204 with no body leaves responseLine null and succeeds. A 404 gives 404/100 = 4 and
            // fails.
            if (statusCode / 100 != 2 || (responseLine != null && responseLine.toLowerCase().trim().startsWith("error"))) {
                // any code other than 2xx, or a response starting with "error", indicates failure
                System.out.println("...fail after " + (System.currentTimeMillis() - start) +
                        " mSec with status code " + statusCode + " and response '" + responseLine + "'");
            } else {
                retval = true;
            }

        } catch (SocketTimeoutException e) {
            System.out.println("HTTP GET " + url + " fail after " + (System.currentTimeMillis() - start) + " mSec with " + e);

        } catch (ConnectException e) {
            System.out.println("HTTP GET " + url + " fail after " + (System.currentTimeMillis() - start) + " mSec with " + e);

        } catch (Exception e) {
            System.out.println("HTTP GET " + url + " fail after " + (System.currentTimeMillis() - start) + " mSec with " + e);
            e.printStackTrace();

        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return retval;
    }
    
}
