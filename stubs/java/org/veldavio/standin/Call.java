/*
 * Part of the stand-in back end (see StandIn), not of the library: one HTTP request to a stand-in
 * service and its answer.
 */
package org.veldavio.standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class Call {

    /**
     * Ends a call with an error status and a text message.
     */
    static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final HttpExchange exchange;
    final String method;
    /** The path below the service's context, split at '/'. */
    final List<String> segments = new ArrayList<>();
    final Map<String, String> query = new HashMap<>();
    final byte[] body;
    private final Accounts accounts;

    Call(HttpExchange exchange, Accounts accounts) throws IOException {
        this.exchange = exchange;
        this.accounts = accounts;
        this.method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        this.body = exchange.getRequestBody().readAllBytes();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /**
     * True for this method (null: any) and a path of these segments; "*" stands for any one segment.
     */
    boolean is(String method, String... pattern) {
        if ((method != null && !method.equals(this.method)) || pattern.length != segments.size()) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(segments.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The path from the given segment on, with a leading '/'.
     */
    String path(int from) {
        return "/" + String.join("/", segments.subList(from, segments.size()));
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /**
     * The service's URL as the caller reached it, e.g. http://127.0.0.1:8089/identityServer
     */
    String serviceUrl() {
        return "http://" + header("Host") + exchange.getHttpContext().getPath();
    }

    JSONObject json() throws Refusal {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Refusal(400, "The body is no JSON object: " + e.getMessage());
        }
    }

    /**
     * The signed-in user making the call.
     */
    String caller() throws Refusal {
        String user = accounts.caller(this);
        if (user == null) {
            throw new Refusal(401, "Sign in first");
        }
        return user;
    }

    void setHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    void answer(int status, String contentType, byte[] content) throws IOException {
        if (contentType != null) {
            setHeader("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        exchange.getResponseBody().write(content);
        exchange.close();
    }

    void text(int status, String text) throws IOException {
        answer(status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    void json(int status, Object json) throws IOException {
        answer(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
