package org.veldavio.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.veldavio.standin.StandIn;

/**
 * Starts one stand-in back end for the tests of this JVM, on a free port, and points the
 * ConfigurationUrls settings, and so GsSession's default URLs, at it.
 */
final class StandInFixture {

    static final String PASSWORD = "secret";
    static final String BASE;
    private static final AtomicInteger USERS = new AtomicInteger();

    static {
        try {
            int port = new StandIn(0).getPort();
            BASE = "http://127.0.0.1:" + port;
            ConfigurationUrls.init("local");
            ConfigurationUrls.properties.replaceAll((setting, url) -> url.replace(":8089/", ":" + port + "/"));
            new GsSession(); // takes its default URLs now, before another test changes the settings
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private StandInFixture() {
    }

    static URL url(String path) throws MalformedURLException {
        return new URL(BASE + path);
    }

    /**
     * Registers a new user with PASSWORD and returns its name.
     */
    static String newUser() {
        String username = "user" + USERS.incrementAndGet();
        new GsSession().registerUser(username, PASSWORD, username + "@example.org").getUsername();
        return username;
    }
}
