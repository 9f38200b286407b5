/*
 * The stand-in back end: one small program that stands in, on loopback and in memory, for the
 * servers this library calls, which can't be had here. It is no part of the library: it is
 * compiled with the tests, which start it on a free port, and runs on its own by
 *   mvn -q test-compile exec:java@stand-in        (port 8089, or -Dstandin.port=P)
 * Its services: IdentityService (sign-in, registration, users, tokens, profiles),
 * GroupService (groups), DataManagerService (the data manager), S3Service (S3, for the data
 * manager's signed URLs) and ToolManagerService (the analysis tool manager).
 */
package org.veldavio.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jets3t.service.model.S3Object;

import com.sun.net.httpserver.HttpServer;

public class StandIn {

    final Accounts accounts = new Accounts();
    /** The data manager's files and directories, by key. */
    final TreeMap<String, S3Object> objects = new TreeMap<>();
    /** The bytes of the files, by key. */
    final Map<String, byte[]> contents = new HashMap<>();
    private final byte[] signingKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final HttpServer server;

    /**
     * Starts the stand-in on the loopback address; port 0 takes a free one.
     */
    public StandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/identityServer", new IdentityService(this));
        server.createContext("/identityServer/groupmanagement", new GroupService(this));
        server.createContext("/datamanager", new DataManagerService(this));
        server.createContext("/atm", new ToolManagerService(this));
        server.createContext("/", new S3Service(this));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Registers a user and makes its home directory.
     */
    Accounts.Account register(String username, String password, String email, String roles) throws Call.Refusal {
        Accounts.Account account = accounts.register(username, password, email, roles);
        store("users/" + username + "/", null, null);
        return account;
    }

    /**
     * Stores an object, a directory if its key ends in '/', modified now.
     */
    S3Object store(String key, String contentType, byte[] bytes) {
        S3Object object = new S3Object(key);
        object.setLastModifiedDate(new Date());
        if (bytes != null) {
            object.setContentType(contentType);
            object.setContentLength(bytes.length);
            contents.put(key, bytes);
        }
        objects.put(key, object);
        return object;
    }

    /**
     * The signature of a signed URL: an HMAC of what the URL allows.
     */
    String sign(String method, String contentMd5, String contentType, long expires, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA1"));
            String allowed = method + "\n" + contentMd5 + "\n" + contentType + "\n" + expires + "\n" + key;
            return Base64.getEncoder().encodeToString(mac.doFinal(allowed.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        StandIn standIn = new StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("VeldaVio stand-in back end on http://127.0.0.1:" + standIn.getPort());
    }
}
