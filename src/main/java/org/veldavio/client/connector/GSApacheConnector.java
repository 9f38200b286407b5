/*
 * Turns each Jersey request into an Apache httpclient 4 request, runs it on one client held for
 * the connector's whole life, and turns the answer back into a Jersey response whose body is
 * already buffered in memory. The constructor fixes the cookie store and timeouts once. The
 * synchronous apply does all the work, the async apply only calls it, and close shuts the shared
 * client.
 */
package org.veldavio.client.connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.HttpHeaders;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.ClientRequest;
import org.glassfish.jersey.client.ClientResponse;
import org.glassfish.jersey.client.spi.AsyncConnectorCallback;
import org.glassfish.jersey.client.spi.Connector;
import org.glassfish.jersey.message.internal.Statuses;

/**
 * A Jersey connector on Apache httpclient 4 whose cookie store starts with the given cookies, so
 * they go out with every request whose host, path and scheme they match. The connect and read
 * timeouts come from the client's configuration.
 */
public class GSApacheConnector implements Connector {

    /**
     * Built once and shared by every call. It keeps the cookie store, so cookies the server sets
     * are stored beside the given ones and sent on later matching requests.
     */
    private final CloseableHttpClient httpClient;

    public GSApacheConnector(Configuration config, Cookie[] cookies) {
        // A null array leaves the store empty, so requests go out without cookies.
        BasicCookieStore cookieStore = new BasicCookieStore();
        if (cookies != null) {
            cookieStore.addCookies(cookies);
        }
        Map<String, Object> properties = config.getProperties();
        // A timeout property missing from the configuration counts as 0, which httpclient takes as
        // no limit; for example, a CONNECT_TIMEOUT of 5000 gives up after five seconds of trying
        // to connect.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(ClientProperties.getValue(properties, ClientProperties.CONNECT_TIMEOUT, 0))
                .setSocketTimeout(ClientProperties.getValue(properties, ClientProperties.READ_TIMEOUT, 0))
                .build();
        this.httpClient = HttpClientBuilder.create().setDefaultCookieStore(cookieStore)
                .setDefaultRequestConfig(requestConfig).build();
    }

    @Override
    public ClientResponse apply(ClientRequest request) {
        RequestBuilder builder = RequestBuilder.create(request.getMethod()).setUri(request.getUri());
        if (request.hasEntity()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The entity is serialised into this in-memory buffer instead of a socket stream, and
            // the announced length is ignored, so the whole body is held in memory before sending.
            request.setStreamProvider(contentLength -> body);
            try {
                request.writeEntity();
            } catch (IOException e) {
                throw new ProcessingException("Could not write the request body", e);
            }
            builder.setEntity(new ByteArrayEntity(body.toByteArray()));
        }
        // read after the body is written, which may add headers such as Content-Type
        for (Map.Entry<String, List<String>> header : request.getStringHeaders().entrySet()) {
            // httpclient sets the length of the body itself
            if (!HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    builder.addHeader(header.getKey(), value);
                }
            }
        }

        // Try-with-resources closes the response whatever happens; a connection or protocol
        // failure reaches the caller as a ProcessingException.
        try (CloseableHttpResponse response = httpClient.execute(builder.build())) {
            // The status code and reason phrase are copied as received, e.g. 404 with the server's
            // own phrase.
            ClientResponse clientResponse = new ClientResponse(Statuses.from(response.getStatusLine().getStatusCode(),
                    response.getStatusLine().getReasonPhrase()), request);
            for (Header header : response.getAllHeaders()) {
                clientResponse.getHeaders().add(header.getName(), header.getValue());
            }
            // the body is read whole here, so the connection goes back to the pool even when the
            // caller never reads or closes the response
            HttpEntity entity = response.getEntity();
            // A response without an entity, such as a 204, becomes an empty stream rather than
            // null.
            byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            clientResponse.setEntityStream(new ByteArrayInputStream(body));
            return clientResponse;
        } catch (IOException e) {
            throw new ProcessingException(e);
        }
    }

    @Override
    public Future<?> apply(ClientRequest request, AsyncConnectorCallback callback) {
        try {
            // Runs synchronously on the caller's thread: the callback fires before this method
            // returns, and the returned future is already complete. Only ProcessingException goes
            // to failure; other runtime exceptions propagate to the caller.
            callback.response(apply(request));
        } catch (ProcessingException e) {
            callback.failure(e);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public String getName() {
        return "GS Apache HttpClient 4";
    }

    @Override
    public void close() {
        try {
            // Shuts the shared client and its connections; an IOException here is rethrown as a
            // ProcessingException.
            httpClient.close();
        } catch (IOException e) {
            throw new ProcessingException(e);
        }
    }
}
