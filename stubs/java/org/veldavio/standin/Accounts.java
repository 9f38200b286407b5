/*
 * Part of the stand-in back end (see StandIn), not of the library: a plain stand-in for the
 * sign-in service. It keeps the users and their tokens in memory and tells who makes a call.
 */
package org.veldavio.standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.GsAuthorizationConstants;
import org.veldavio.system.identity.UserConstants;

class Accounts {

    static final long TOKEN_LIFETIME_MILLIS = 8 * 60 * 60 * 1000L;

    static class Account {
        final String username;
        String password;
        String email;
        final String roles;
        final String registrationDate = UserConstants.registrationDateSDF.get().format(new Date());
        int version = 1;
        String token;
        long tokenExpiration;

        Account(String username, String password, String email, String roles) {
            this.username = username;
            this.password = password;
            this.email = email;
            this.roles = roles;
        }

        JSONObject toJSON() throws JSONException {
            JSONObject jobj = new JSONObject();
            jobj.put(UserConstants.USERNAME, username);
            jobj.put(UserConstants.USERNAME_LOWERCASE, username.toLowerCase());
            jobj.put(UserConstants.USER_EMAIL, email);
            jobj.put(UserConstants.USER_ROLES, roles);
            jobj.put(UserConstants.USER_REGISTRATION_DATE, registrationDate);
            jobj.put(UserConstants.USER_VERSION, version);
            jobj.put(UserConstants.USER_TOKEN, token);
            jobj.put(UserConstants.USER_EXPIRATION, tokenExpiration);
            return jobj;
        }
    }

    private final Map<String, Account> accounts = new TreeMap<>();
    private final Map<String, String> tokenOwners = new HashMap<>();
    private final Map<String, Long> tokenExpirations = new HashMap<>();

    Account register(String username, String password, String email, String roles) throws Call.Refusal {
        if (username == null || password == null) {
            throw new Call.Refusal(400, "A user needs a name and a password");
        }
        if (accounts.containsKey(username)) {
            throw new Call.Refusal(409, "User " + username + " exists");
        }
        Account account = new Account(username, password, email, roles);
        accounts.put(username, account);
        return account;
    }

    Account get(String username) throws Call.Refusal {
        Account account = accounts.get(username);
        if (account == null) {
            throw Service.notFound("user " + username);
        }
        return account;
    }

    Collection<String> usernames() {
        return accounts.keySet();
    }

    void delete(String username) {
        accounts.remove(username);
        tokenOwners.values().removeIf(username::equals);
    }

    /**
     * Issues a new token to the user; earlier ones stay valid until they expire.
     */
    String signIn(Account account) {
        account.token = UUID.randomUUID().toString();
        account.tokenExpiration = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
        tokenOwners.put(account.token, account.username);
        tokenExpirations.put(account.token, account.tokenExpiration);
        return account.token;
    }

    /**
     * The user of a valid token, or null.
     */
    String ownerOf(String token) {
        Long expiration = tokenExpirations.get(token);
        return expiration != null && expiration > System.currentTimeMillis() ? tokenOwners.get(token) : null;
    }

    long remainingMillis(String token) {
        return tokenExpirations.get(token) - System.currentTimeMillis();
    }

    /**
     * The account whose name and password an HTTP Basic Authorization header holds, or null.
     */
    Account withPassword(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        Account account = colon < 0 ? null : accounts.get(credentials.substring(0, colon));
        return account != null && account.password.equals(credentials.substring(colon + 1)) ? account : null;
    }

    /**
     * The valid token a call carries, in a gs-token cookie or as the Authorization header, or null.
     */
    String tokenOf(Call call) {
        String authorization = call.header("Authorization");
        if (authorization != null && ownerOf(authorization) != null) {
            return authorization;
        }
        for (String cookies : call.exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split("[;,]")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(GsAuthorizationConstants.TOKEN_COOKIE_NAME)
                        && ownerOf(nameValue[1]) != null) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    /**
     * Who makes a call: the owner of the token it carries, or the user of its HTTP Basic
     * credentials; null if neither is valid.
     */
    String caller(Call call) {
        String token = tokenOf(call);
        if (token != null) {
            return ownerOf(token);
        }
        Account account = withPassword(call.header("Authorization"));
        return account == null ? null : account.username;
    }
}
