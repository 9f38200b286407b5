/*
 * Part of the stand-in back end (see StandIn), not of the library: stands in for the identity
 * service under /identityServer, as GsSession, DataManagerClientImpl, BaseClient and
 * UserManagerClientImpl call it: sign-in (a plain stand-in: a token for HTTP Basic credentials),
 * registration, user records, tokens and user profiles. A caller may read and change only its own
 * user and profiles.
 */
package org.veldavio.standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.GsAuthorizationConstants;
import org.veldavio.system.identity.UserConstants;

class IdentityService extends Service {

    private final Map<String, JSONObject> profiles = new LinkedHashMap<>();

    IdentityService(StandIn standIn) {
        super(standIn);
    }

    @Override
    void serve(Call call) throws Call.Refusal, JSONException, IOException {
        if (call.is("GET", "basic")) {
            Accounts.Account account = standIn.accounts.withPassword(call.header("Authorization"));
            if (account == null) {
                throw new Call.Refusal(401, "Wrong or missing user name and password");
            }
            String token = standIn.accounts.signIn(account);
            call.setHeader("Set-Cookie", GsAuthorizationConstants.TOKEN_COOKIE_NAME + "=" + token + "; Path=/");
            call.text(200, token);
        } else if (call.is("POST", "usermanagement", "register")) {
            JSONObject user = call.json();
            Accounts.Account account = standIn.register(user.optString(UserConstants.USERNAME, null),
                    user.optString(UserConstants.USER_PASSWORD, null), user.optString(UserConstants.USER_EMAIL, null),
                    user.optString(UserConstants.USER_ROLES, "public"));
            call.json(200, account.toJSON());
        } else if (call.is(null, "selfmanagement", "user", "*")) {
            user(call, call.caller(), call.segments.get(2));
        } else if (call.is("GET", "selfmanagement", "usernames")) {
            call.caller();
            call.json(200, new JSONObject().put("usernames", new JSONArray(standIn.accounts.usernames())));
        } else if (call.is("GET", "usermanagement", "utility", "token", "remainingTime")) {
            String caller = call.caller();
            String token = call.query.containsKey("token") ? call.query.get("token") : standIn.accounts.tokenOf(call);
            if (token == null) {
                token = standIn.accounts.get(caller).token;
            }
            if (standIn.accounts.ownerOf(token) == null) {
                throw notFound("token");
            }
            call.text(200, String.valueOf(standIn.accounts.remainingMillis(token)));
        } else if (call.is("GET", "usermanagement", "utility", "token", "username")) {
            call.caller();
            String owner = standIn.accounts.ownerOf(call.query.get("token"));
            if (owner == null) {
                throw notFound("token");
            }
            call.text(200, owner);
        } else if (call.is("PUT", "usermanagement", "resetpassword", "*")) {
            own(call.caller(), call.segments.get(2));
            Accounts.Account account = standIn.accounts.get(call.segments.get(2));
            account.password = UUID.randomUUID().toString().substring(0, 8);
            // stands in for the mail that would tell the user
            System.out.println("Temporary password of " + account.username + ": " + account.password);
            call.answer(204, null, new byte[0]);
        } else if (call.is("GET", "selfmanagement", "profile", "user", "*")) {
            own(call.caller(), call.segments.get(3));
            JSONArray found = new JSONArray();
            for (JSONObject profile : profiles.values()) {
                if (matches(profile, call.segments.get(3), call.query)) {
                    found.put(profile);
                }
            }
            call.json(200, new JSONObject().put("profiles", found));
        } else if (call.is(null, "selfmanagement", "profile") || call.is(null, "selfmanagement", "profile", "*")) {
            profile(call, call.caller());
        } else {
            throw notFound(call.exchange.getRequestURI().getPath());
        }
    }

    private void user(Call call, String caller, String username) throws Call.Refusal, JSONException, IOException {
        own(caller, username);
        Accounts.Account account = standIn.accounts.get(username);
        if (call.method.equals("GET")) {
            call.json(200, account.toJSON());
        } else if (call.method.equals("PUT")) {
            JSONObject changes = call.json();
            account.password = changes.optString(UserConstants.USER_PASSWORD, account.password);
            account.email = changes.optString(UserConstants.USER_EMAIL, account.email);
            account.version++;
            call.answer(204, null, new byte[0]);
        } else if (call.method.equals("DELETE")) {
            standIn.accounts.delete(username);
            call.answer(204, null, new byte[0]);
        } else {
            throw new Call.Refusal(405, call.method);
        }
    }

    private static boolean matches(JSONObject profile, String username, Map<String, String> attributes) {
        if (!username.equals(profile.optString(UserConstants.USERNAME))) {
            return false;
        }
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            if (!attribute.getValue().equals(profile.optString(attribute.getKey(), null))) {
                return false;
            }
        }
        return true;
    }

    private void profile(Call call, String caller) throws Call.Refusal, JSONException, IOException {
        if (call.is("POST", "selfmanagement", "profile")) {
            JSONObject profile = call.json();
            own(caller, profile.optString(UserConstants.USERNAME));
            String uuid = UUID.randomUUID().toString();
            profile.put(UserConstants.PROFILE_UUID, uuid);
            profile.put(UserConstants.PROFILE_TIMESTAMP, System.currentTimeMillis());
            profiles.put(uuid, profile);
            call.setHeader("Location", call.serviceUrl() + "/selfmanagement/profile/" + uuid);
            call.answer(201, null, new byte[0]);
            return;
        }
        JSONObject changed = call.method.equals("PUT") ? call.json() : null;
        String uuid = changed != null ? changed.optString(UserConstants.PROFILE_UUID) : call.segments.get(call.segments.size() - 1);
        JSONObject profile = profiles.get(uuid);
        if (profile == null) {
            throw notFound("profile " + uuid);
        }
        own(caller, profile.getString(UserConstants.USERNAME));
        if (call.is("GET", "selfmanagement", "profile", "*")) {
            call.json(200, profile);
        } else if (call.is("DELETE", "selfmanagement", "profile", "*")) {
            profiles.remove(uuid);
            call.answer(204, null, new byte[0]);
        } else if (call.is("PUT", "selfmanagement", "profile")) {
            changed.put(UserConstants.USERNAME, caller);
            changed.put(UserConstants.PROFILE_TIMESTAMP, System.currentTimeMillis());
            profiles.put(uuid, changed);
            call.answer(204, null, new byte[0]);
        } else {
            throw new Call.Refusal(405, call.method);
        }
    }
}
