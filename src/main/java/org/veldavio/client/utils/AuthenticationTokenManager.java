package org.veldavio.client.utils;

import java.net.URI;
import java.net.URL;

import org.apache.commons.httpclient.Cookie;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.veldavio.client.GsAuthorizationConstants;
import org.veldavio.client.exceptions.GSClientException;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.client.apache.ApacheHttpClient;

/**
 * Puts the authentication token into the cookie the services read it from, for either kind of web
 * client.
 */
public class AuthenticationTokenManager implements GsAuthorizationConstants {

    /**
     * Adds the token cookie for the service's host to the client's state, replacing an earlier
     * token, so every later request to that host carries it.
     * @param webClient a Jersey 1 client; only an ApacheHttpClient holds cookies
     * @param serviceURL URL of the service the token is meant for
     * @param token the authentication token
     */
    public static void setAuthenticationToken(Client webClient, URL serviceURL, String token) {
        if (!(webClient instanceof ApacheHttpClient)) {
            throw new GSClientException("This operation only valid when using ApacheHttpClient", null);
        }
        // max age -1: no expiry; secure for an HTTPS service, so it never leaves it over plain HTTP
        Cookie cookie = new Cookie(serviceURL.getHost(), TOKEN_COOKIE_NAME, token, "/", -1,
                "https".equalsIgnoreCase(serviceURL.getProtocol()));
        ((ApacheHttpClient) webClient).getClientHandler().getHttpClient().getState().addCookie(cookie);
    }

    /**
     * Builds the token cookie for the service's host, for an Apache httpclient 4 connector.
     * @param token the authentication token
     * @param serviceURI URI of the service the cookie is meant for
     */
    public static ClientCookie buildTokenCookie(String token, URI serviceURI) {
        BasicClientCookie cookie = new BasicClientCookie(TOKEN_COOKIE_NAME, token);
        cookie.setDomain(serviceURI.getHost());
        cookie.setPath("/");
        cookie.setSecure("https".equalsIgnoreCase(serviceURI.getScheme()));
        cookie.setExpiryDate(null); // a session cookie
        return cookie;
    }
}
