package org.veldavio.client;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

/**
 * Sends HTTP Basic credentials with every request to the authentication host, on any port. Requests
 * to other hosts go out without them.
 */
public class GSBasicAuthFilter implements ClientRequestFilter {

    private final String authorization;
    private final String authenticationHost;

    public GSBasicAuthFilter(String userName, String password, URI authenticationUri) {
        String credentials = userName + ":" + password;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        this.authenticationHost = authenticationUri.getHost();
    }

    @Override
    public void filter(ClientRequestContext requestContext) {
        if (authenticationHost.equalsIgnoreCase(requestContext.getUri().getHost())) {
            requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, authorization);
        }
    }
}
