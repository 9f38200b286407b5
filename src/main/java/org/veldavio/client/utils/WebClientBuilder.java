package org.veldavio.client.utils;

import com.sun.jersey.api.client.filter.LoggingFilter;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.ApacheHttpClientHandler;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.ext.ContextResolver;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.http.cookie.ClientCookie;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jettison.JettisonFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.veldavio.client.connector.GSApacheConnectorProvider;

/**
 * Encapsulates the building of Jersey web clients with helper methods.
 */
public class WebClientBuilder {

    /**
     * Builds a Jersey web client that supports username/password authentication.
     * @param userName login name to authenticate with
     * @param password password to authenticate with
     * @param enableHttpLogging if true, the web client will log all HTTP requests and responses via the Java logging
     * framework (may slow performance)
     * @return a client instance
     */
    public static ApacheHttpClient build(String userName, String password, boolean enableHttpLogging) {
        HttpClient httpClient = buildBasicHttpClient();
        ApacheHttpClientConfig config = buildApacheClientConfig();
        // set the credentials for any realm and host
        config.getState().setCredentials(null, null, -1, userName, password);
        return buildApacheHttpClient(httpClient, config, enableHttpLogging);
    }

    /**
     * Builds a Jersey web client that supports cookie authentication
     * @param cookieName name of the cookie
     * @param cookieValue value of the cookie
     * @param cookiePath path of the cookie
     * @param cookieDomain domain of the cookie
     * @param cookieMaxAge max age of the cookie
     * @param enableHttpLogging if true, the web client will log all HTTP requests and responses via the Java logging
     * framework (may slow performance)
     * @return a client instance
     */
    public static ApacheHttpClient build(String cookieName, String cookieValue, String cookiePath,
            String cookieDomain, int cookieMaxAge, boolean enableHttpLogging) {
        HttpClient httpClient = buildBasicHttpClient();
        ApacheHttpClientConfig config = buildApacheClientConfig();
        // The final true marks the cookie as secure, so it is sent over HTTPS only.
        Cookie cookie = new Cookie(cookieDomain, cookieName, cookieValue, cookiePath, cookieMaxAge, true);
        ApacheHttpClient apacheClient = buildApacheHttpClient(httpClient, config, enableHttpLogging);
        // The cookie goes into the state of the client the handler actually uses. With cookie
        // handling enabled, Jersey then sends it on every request.
        HttpClient client = apacheClient.getClientHandler().getHttpClient();
        client.getState().addCookie(cookie);
        return apacheClient;
    }

    /**
     * Builds a Jersey web client for unsecured access (no authentication necessary).
     * @param enableHttpLogging if true, the web client will log all HTTP requests and responses via the Java logging
     * framework (may slow performance)
     * @return a client instance
     */
    public static ApacheHttpClient build(boolean enableHttpLogging) {
        HttpClient httpClient = buildBasicHttpClient();
        ApacheHttpClientConfig config = buildApacheClientConfig();
        return buildApacheHttpClient(httpClient, config, enableHttpLogging);
    }

    /**
     * Builds a Jersey web client that uses a custom context resolver.
     * @param resolver context resolver class to register
     * @param enableHttpLogging if true, the web client will log all HTTP requests and responses
     * @return a client instance
     */
    public static ApacheHttpClient build(Class<? extends ContextResolver<?>> resolver, boolean enableHttpLogging) {
        HttpClient httpClient = buildBasicHttpClient();
        ApacheHttpClientConfig config = buildApacheClientConfig();
        // The resolver is registered as a class, so Jersey instantiates it and consults it when
        // building providers for this client.
        config.getClasses().add(resolver);
        return buildApacheHttpClient(httpClient, config, enableHttpLogging);
    }

    /**
     * Builds a JAX-RS 2 web client for unsecured access, whose requests time out after the given
     * milliseconds (0 waits forever).
     * @param enableHttpLogging if true, the web client will log all HTTP requests and responses
     * @param timeOutInMillis connect and read timeout
     * @return a client instance
     */
    public static javax.ws.rs.client.Client build(boolean enableHttpLogging, int timeOutInMillis) {
        return ClientBuilder.newClient(buildClientConfig(enableHttpLogging, timeOutInMillis));
    }

    /**
     * Builds a JAX-RS 2 web client that sends the given cookies with its requests, through an
     * Apache httpclient connector.
     * @param cookies cookies to send, e.g. the authentication token
     * @param timeOutInMillis connect and read timeout (0 waits forever)
     * @param enableHttpLogging if true, the web client will log all HTTP requests and responses
     * @return a client instance
     */
    public static javax.ws.rs.client.Client build(ClientCookie[] cookies, int timeOutInMillis, boolean enableHttpLogging) {
        ClientConfig config = buildClientConfig(enableHttpLogging, timeOutInMillis);
        config.connectorProvider(new GSApacheConnectorProvider(cookies));
        return ClientBuilder.newClient(config);
    }

    private static ClientConfig buildClientConfig(boolean enableHttpLogging, int timeOutInMillis) {
        ClientConfig config = new ClientConfig();
        config.property(ClientProperties.CONNECT_TIMEOUT, timeOutInMillis);
        config.property(ClientProperties.READ_TIMEOUT, timeOutInMillis);
        // reads and writes the JSONObject bodies the services exchange
        config.register(JettisonFeature.class);
        if (enableHttpLogging) {
            // logs through java.util.logging at INFO, like the Jersey 1 LoggingFilter
            config.register(new LoggingFeature(Logger.getLogger(WebClientBuilder.class.getName()), Level.INFO,
                    LoggingFeature.Verbosity.PAYLOAD_ANY, null));
        }
        return config;
    }

    private static ApacheHttpClient buildApacheHttpClient(HttpClient httpClient, ApacheHttpClientConfig config,
            boolean enableHttpLogging) {
        ApacheHttpClientHandler handler = new ApacheHttpClientHandler(httpClient, config);
        ApacheHttpClient webClient = new ApacheHttpClient(handler);
        // Redirects are followed by the client. Together with circular redirects being allowed, a
        // chain that revisits a URL does not fail.
        webClient.setFollowRedirects(true);
        if (enableHttpLogging) {
            // The logging filter is added only on request, because it logs every request and
            // response.
            webClient.addFilter(new LoggingFilter());
        }
        return webClient;
    }

    private static HttpClient buildBasicHttpClient() {
        HttpClient httpClient = new HttpClient();
        // Commons HttpClient otherwise rejects a redirect chain that returns to an earlier URL.
        httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
        return httpClient;
    }

    private static ApacheHttpClientConfig buildApacheClientConfig() {
        ApacheHttpClientConfig config = new DefaultApacheHttpClientConfig();
        // this property instructs Jersey to manage cookies with the AHC
        config.getProperties().put("com.sun.jersey.impl.client.httpclient.handleCookies", true);
        // this property turns off Jersey's preemptive authentication
        config.getProperties().put("com.sun.jersey.impl.client.httpclient.preemptiveAuthentication", false);
        return config;
    }
}
