/*
 * The stand-in back end: one small program that stands in, on loopback and in memory, for the
 * servers this library calls, which can't be had here. It is no part of the library: it is
 * compiled with the tests, which start it on a free port, and runs on its own by
 *   mvn -q test-compile exec:java@stand-in        (port 8089, or -Dstandin.port=P)
 * Its services: IdentityService (sign-in, registration, users, tokens, profiles) and
 * GroupService (groups).
 */
package org.veldavio.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class StandIn {

    final Accounts accounts = new Accounts();
    private final HttpServer server;

    /**
     * Starts the stand-in on the loopback address; port 0 takes a free one.
     */
    public StandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/identityServer", new IdentityService(this));
        server.createContext("/identityServer/groupmanagement", new GroupService(this));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Registers a user.
     */
    Accounts.Account register(String username, String password, String email, String roles) throws Call.Refusal {
        return accounts.register(username, password, email, roles);
    }

    public static void main(String[] args) throws IOException {
        StandIn standIn = new StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("VeldaVio stand-in back end on http://127.0.0.1:" + standIn.getPort());
    }
}
