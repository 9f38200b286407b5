package org.veldavio.client;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.cookie.ClientCookie;
import org.apache.log4j.Logger;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.BadRequestException;
import org.veldavio.client.exceptions.ForbiddenException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.client.utils.AuthenticationTokenManager;
import org.veldavio.client.utils.ToolIdManager;
import org.veldavio.client.utils.WebClientBuilder;

/**
 * Base for the service clients. It holds one JAX-RS client, and each credential or token call
 * changes what every later request from it sends.
 */
public abstract class BaseClient {

    private Logger log = Logger.getLogger(BaseClient.class);
    private Client webClient;
    protected URI serviceUri;
    private URI authenticationUri;
    protected boolean enableHttpLogging = true;
    /**
     * Only the constructor taking a timeout sets this. Otherwise it stays 0, and
     * setAuthenticationToken passes that 0 to the rebuilt client.
     */
    int requestTimeOutInMillis = 0;

    /**
     * Order matters: JSON is listed before plain text in the Accept header.
     */
    static final String[] DEFAULT_MEDIA_TYPES = {
        MediaType.APPLICATION_JSON,
        MediaType.TEXT_PLAIN
    };

    public abstract URI getBaseServiceUrl();
    
    /**
     *
     * Constructor that builds the web client with a request timeout.
     *
     * @param serviceUrl -- the url of the veldavio server
     * @param authenticationUrl -- the url for the basic authentication service.
     *
     */
    public BaseClient(URL serviceUrl, URL authenticationUrl, int timeOutInMillis, boolean retainCredentials, boolean enableHttpLogging) {

        try {
            this.serviceUri = serviceUrl.toURI();
            this.authenticationUri = authenticationUrl.toURI();
            this.enableHttpLogging = enableHttpLogging;
            requestTimeOutInMillis = timeOutInMillis;

            // The URIs are converted before the client is built, so a bad URL fails before any
            // client exists.
            this.webClient = WebClientBuilder.build(enableHttpLogging, requestTimeOutInMillis);
        } catch (URISyntaxException e) {
            throw new GSClientException("Invalid URL included in DataManagerClientImpl constructor",
                    e);
        }
    }

    /**
     * TODO The retainCredentials is not used or implemented right now.
     *
     * @param veldaVioUrl -- a url of a veldavio server.
     * @param authenticationUrl -- the url of the authentication service.
     * @param retainCredentials -- currently ignored.
     */
    public BaseClient(URL veldaVioUrl, URL authenticationUrl, boolean retainCredentials, boolean enableHttpLogging) {

        try {
            this.serviceUri = veldaVioUrl.toURI();
            this.authenticationUri = authenticationUrl.toURI();
            this.enableHttpLogging = enableHttpLogging;

            this.webClient = WebClientBuilder.build(enableHttpLogging, requestTimeOutInMillis);
        }
        catch (URISyntaxException e) {
            throw new GSClientException("Invalid URL included in DataManagerClientImpl constructor", e);
        }
    }

    /**
     * The client built here is replaced right away by setAuthenticationToken, which builds one
     * with the token cookies and the default timeout of 0.
     */
    public BaseClient(URL veldaVioUrl, URL authenticationUrl, String authTokenValue, boolean enableHttpLogging) {

        try {
            this.serviceUri = veldaVioUrl.toURI();
            this.authenticationUri = authenticationUrl.toURI();
            this.enableHttpLogging = enableHttpLogging;

            this.webClient = WebClientBuilder.build(this.enableHttpLogging, requestTimeOutInMillis);

            setAuthenticationToken(authTokenValue);
        }
        catch (URISyntaxException e) {
            throw new GSClientException("Invalid URL included in DataManagerClientImpl constructor", e);
        }
    }

    /**
     * Registers basic authentication with the given credentials and sends a request
     * to the authenticationUri provided in the constructor.
     *
     * @param userName the user name
     * @param password the password for the user name passed in.
     *
     */
    public String login(String userName, String password) {
        // The filter goes onto the current client. A later setAuthenticationToken builds a new
        // client, and the filter does not carry over.
        this.webClient.register(new GSBasicAuthFilter(userName, password, this.authenticationUri));
        // Returns the authentication service's response body as a String.
        return refreshAuthorizationIfPossible();
    }

    /**
     *
     * Registers basic authentication with the username and password given.
     *
     * @param userName
     * @param password
     */
    public void setCredentials(String userName, String password) {
        this.webClient.register(new GSBasicAuthFilter(userName, password, this.authenticationUri));
    }

    /**
     * Rebuilds the web client with the authentication token and tool id cookies.
     */
    public void setAuthenticationToken(String authTokenValue) {
        // Exactly two cookies: the auth token and the tool id, both built for serviceUri.
        ClientCookie[] initialCookies = new ClientCookie[2];
        initialCookies[0] = AuthenticationTokenManager.buildTokenCookie(authTokenValue, this.serviceUri);
        initialCookies[1] = ToolIdManager.buildToolIdCookie(GsSession.getGSToolName(), this.serviceUri); 
        // Replaces the client outright, closing the one it replaces. Filters added earlier by login
        // or setCredentials are not on the new one.
        close();
        webClient = WebClientBuilder.build(initialCookies, requestTimeOutInMillis, enableHttpLogging);
    }

    /**
     * Send a request to the authentication service to determine if the current credentials
     * are valid for the user making the request.
     */
    protected String refreshAuthorizationIfPossible() {
        log.trace("Executing login");
        try {
            Invocation.Builder builder = webClient.target(this.authenticationUri).request();
            appendAcceptHeaders(builder);
            return builder.buildGet().invoke(String.class);
        }
        catch (WebApplicationException e) {
            // Rethrown unchanged so callers can pass it to wrapException.
            throw e;
        }
    }

    protected Invocation.Builder appendAcceptHeaders(Invocation.Builder builder) {
        return builder.accept(DEFAULT_MEDIA_TYPES);
    }

    protected Client getWebClient() {
        // Only hit if no constructor built a client. The fallback gets no timeout and no cookies.
        if (webClient == null) {
            this.webClient = WebClientBuilder.build(enableHttpLogging, requestTimeOutInMillis);
        }
        return webClient;
    }

    /**
     * Called from a webApplicationException to see if it there is some mapping
     * to a more specific exception.
     *
     * @param wae
     * @throws AuthorizationException
     * @throws GSClientException
     * @throws ForbiddenException
     * @throws NotFoundException
     */
    protected void wrapException(WebApplicationException wae) throws NotFoundException, ForbiddenException,
            GSClientException {

        // Every path through this method throws. Callers rely on that, so code after their catch
        // block never sees a null response.
        Response response = wae.getResponse();
        String customMessage = "";
        if (response.hasEntity()) {
            // Reading the entity consumes it, so only the log line gets the server's message. The
            // mapped exceptions carry wae's own message.
            customMessage = response.readEntity(String.class);
        }

        // The error body is logged at warn level, so whatever the server returns there reaches the
        // logs.
        log.warn("Got error code:" + response.getStatus() + " and message: " + wae.getMessage() + " ;" + customMessage);

        // repackage the various exceptions to GSErrors that make more sense in the context of the Client API
        Response.Status status = Response.Status.fromStatusCode(response.getStatusInfo().getStatusCode());
        if (status == null) {
            // a status the enum does not list, such as 422
            throw new GSClientException(wae.getMessage(), wae);
        }
        switch (status) {
            case UNAUTHORIZED:
                throw new AuthorizationException(wae.getMessage(), wae);
            case FORBIDDEN:
                throw new ForbiddenException(wae.getMessage(), wae);
            case NOT_FOUND:
                throw new NotFoundException(wae.getMessage(), wae);
            case BAD_REQUEST:
                throw new BadRequestException(wae.getMessage(), wae);
            default:
                throw new GSClientException(wae.getMessage(), wae);
        }
    }

    /**
     * Unlike wrapException, the mapped exceptions get the caller's message, not the server's. For
     * example, 204 returns, 404 throws NotFoundException, and 409 throws GSClientException.
     */
    protected void throwIfFailStatus(Response response, String message) throws AuthorizationException, NotFoundException, ForbiddenException, GSClientException {

        // no need to throw exception if in the successful (2xy) range
        if (response.getStatus() >= HttpURLConnection.HTTP_OK && response.getStatus() <= 299) {
            return;
        }

        // repackage the additional information passed back in the response to GSErrors that make more sense in the context of the Client API
        Response.Status status = Response.Status.fromStatusCode(response.getStatusInfo().getStatusCode());
        if (status == null) {
            // a status the enum does not list, such as 422
            throw new GSClientException(message);
        }
        switch (status) {
            case FORBIDDEN:
                throw new ForbiddenException(message, null);
            case NOT_FOUND:
                throw new NotFoundException(message);
            case UNAUTHORIZED:
                throw new AuthorizationException(message);
            default:
                throw new GSClientException(message);
        }
    }

    /**
     *
     * Throws the WebApplicationException matching the response status, if any.
     *
     * @param response
     */
    protected void convertToException(Response response) {

        // statuses outside the client and server error families throw nothing
        Response.Status status = Response.Status.fromStatusCode(response.getStatus());
        WebApplicationException exception = null;

        if (status == null) {
            // a status the enum does not list, such as 422: its family decides, as in the default below
            exception = createExceptionForFamily(response, response.getStatusInfo().getFamily());
        } else {
            switch (status) {
                case FORBIDDEN:
                    exception = new javax.ws.rs.ForbiddenException(response);
                    break;
                case NOT_FOUND:
                    exception = new javax.ws.rs.NotFoundException(response);
                    break;
                case BAD_REQUEST:
                    exception = new javax.ws.rs.BadRequestException(response);
                    break;
                case UNAUTHORIZED:
                    exception = new NotAuthorizedException(response);
                    break;
                case METHOD_NOT_ALLOWED:
                    exception = new NotAllowedException(response);
                    break;
                case NOT_ACCEPTABLE:
                    exception = new NotAcceptableException(response);
                    break;
                case UNSUPPORTED_MEDIA_TYPE:
                    exception = new NotSupportedException(response);
                    break;
                case INTERNAL_SERVER_ERROR:
                    exception = new InternalServerErrorException(response);
                    break;
                case SERVICE_UNAVAILABLE:
                    exception = new ServiceUnavailableException(response);
                    break;
                default:
                    exception = createExceptionForFamily(response, response.getStatusInfo().getFamily());

            }
        }
        if (exception != null) {
            // Throws the unchecked WebApplicationException as is, without wrapping it.
            sneakyThrow(exception);
        }
    }

    /**
     * Returns null for any family other than client or server error, for example 3xx.
     * convertToException then throws nothing.
     */
    private WebApplicationException createExceptionForFamily(Response response, Response.Status.Family family) {

        WebApplicationException exception = null;
        switch (family) {
            case CLIENT_ERROR:
                exception = new ClientErrorException(response);
                break;
            case SERVER_ERROR:
                exception = new ServerErrorException(response);
                break;
            default:
                exception = null;
        }
        return exception;
    }

    /**
     * Call when done with this Client so resources can be cleaned up.
     *
     */
    public void close() {
        // The client can be replaced by setAuthenticationToken, so this closes whichever one is
        // current.
        if (webClient != null) {
            webClient.close();
        }
    }

    /**
     * Generic rethrow: the cast to T is unchecked, so t is thrown as is and never wrapped.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
