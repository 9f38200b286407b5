package org.veldavio.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.client.apache.ApacheHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Logger;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.InternalServerException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.client.exceptions.PermissionException;
import org.veldavio.datamanager.core.GSFileMetadata;
import org.veldavio.model.ProtocolException;
import org.veldavio.model.descriptors.tool.WebToolDescriptor;
import org.veldavio.model.rep.json.JSONConverter;

/**
 * Client API for the VeldaVio Analysis Tool Manager, which allows remote invocation of
 * web tools that had registered with the VeldaVio Analysis Tool Manager
 */
public class AnalysisToolManagerClient implements GsAuthorizationConstants {
	static final String COPY_SOURCE_HEADER_NAME = "x-gs-copy-source";
	static final String[] DEFAULT_MEDIA_TYPES = {"application/json"};
	
	private Logger log = Logger.getLogger(AnalysisToolManagerClient.class);
	/**
	 * The web client used to invoke REST actions
	 */
	private Client webClient;
	/**
	 * The root URL for the web service
	 */
	private URL serviceURL;
	/**
	 * The URL used to get service authentication
	 */
	private URL authenticationUrl;
	
	private GsSession gsSession;

	/**
	 * 
	 * Create a new ATM client with the given endpoint URL. This version assumes
	 * that the caller will be adding authentication cookies to the associated
	 * {@link HttpState} manually.
	 * 
	 * @param serviceUrl
	 * @param authenticationUrl
	 * @param enableHttpLogging
	 * @param gsSession
	 */
	public AnalysisToolManagerClient(URL serviceUrl, URL authenticationUrl, boolean enableHttpLogging, GsSession gsSession) {
		this.serviceURL = serviceUrl;
		this.authenticationUrl = authenticationUrl;
		this.webClient = WebClientBuilder.build(enableHttpLogging);
		this.gsSession = gsSession;
	}
	
	/**
	 * Create a new ATM client with the given endpoint URL and authentication token.
	 * 
	 * @param serviceUrl
	 * @param authenticationUrl
	 * @param authTokenValue
	 * @param enableHttpLogging
	 * @param gsSession 
	 */
	public AnalysisToolManagerClient(URL serviceUrl, URL authenticationUrl, String authTokenValue, boolean enableHttpLogging, GsSession gsSession) {
		this.serviceURL = serviceUrl;
		this.authenticationUrl = authenticationUrl;
		this.webClient = WebClientBuilder.build(enableHttpLogging);
		// authenticationUrl and webClient must be assigned before this call, because
		// setAuthenticationToken reads the host from authenticationUrl and the cookie store from
		// webClient.
		setAuthenticationToken(authTokenValue);
		this.gsSession = gsSession;
	}	
	

	
	/**
	 * Call out to the user service to refresh the user's authorization token
	 * @return {@link String} the refreshed authorization token
	 */
	protected String refreshAuthorization() {
		log.trace("Executing login");
		try {
			// If no credentials are stored for the authentication host, this returns null without
			// making a request.
			if(getClientState().getCredentials(this.getAuthenticationScope())==null) {
				return null;
			}
			WebResource resource = webClient.resource(authenticationUrl.toURI());
			// The whole response body is returned as the token string.
			return appendAcceptHeaders(resource.getRequestBuilder()).get(String.class);
		} catch(URISyntaxException e) {
			throw new GSClientException("There was syntax problem with the authentication URL:" + e, e);	
		} catch(UniformInterfaceException e) {
			// wrapException always throws, so the return below is only reached through the
			// missing-credentials branch above.
			wrapException(e);
		}
		return null;
	}

	
	/**
	 * Append default headers to the builder
	 * @param builder
	 */
	protected WebResource.Builder appendDefaultHeadrs(WebResource.Builder builder) {
		return appendAcceptHeaders(builder);
	}
	
	/**
	 * Set the media types this client will accept.
	 */
	private WebResource.Builder appendAcceptHeaders(WebResource.Builder builder) {
		return builder.accept(DEFAULT_MEDIA_TYPES);
	}
	
	/**
	 * Wrap a {@link UniformInterfaceException} in a {@link GSClientException}. This never returns normally.
	 * @param e
	 * @throws NotFoundException
	 * @throws PermissionException
	 * @throws GSClientException
	 */
	protected void wrapException(UniformInterfaceException e) throws NotFoundException, PermissionException, GSClientException {
		ClientResponse response = e.getResponse();
		String customMessage = "";
		// The body is read only when present so that any server message can be added to the log
		// line.
		if(response.hasEntity()) {
			customMessage = response.getEntity(String.class);
		}
		log.error("Got error executing a DataManager request with status:" + response.getStatus() + " and message: " + e.getMessage() + " ;"+customMessage);
		// A 401 surfaces as a GSClientException whose cause is an AuthorizationException. A 403 or
		// 404 becomes its own subclass, and every other status becomes a plain GSClientException.
		if(response.getClientResponseStatus() == null) {
			// a status the enum does not list, such as 429
			throw new GSClientException(e.getMessage(), e);
		}
		switch(response.getClientResponseStatus()) {
			case UNAUTHORIZED:
				throw new GSClientException(e.getMessage(), new AuthorizationException(e.getMessage(), e));
			case FORBIDDEN:
				throw new PermissionException(e.getMessage(), e);
			case NOT_FOUND:
				throw new NotFoundException(e.getMessage(), e);
			default:
				throw new GSClientException(e.getMessage(), e);
		}
	}

	/**
	 * Retrieve the list of all {@link WebToolDescriptor}s known to the ATM
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<WebToolDescriptor> getWebTools() throws InternalServerException {
		WebResource resource;
		try {
			resource = webClient.resource(serviceURL.toURI());
		} catch (URISyntaxException e) {
			log.error(e);
			throw new InternalServerException("Syntax error in Analysis Tool Manager URL", e);
		} 
		WebResource.Builder builder = resource.path("webtools").accept("application/json");
		String response = builder.get(String.class);
		ByteArrayInputStream bs = new ByteArrayInputStream(response.getBytes());
		JSONConverter c = new JSONConverter();
		List<WebToolDescriptor> tools = null;
		try {
			// The result of unmarshall is assumed to be a list of WebToolDescriptor. The cast is
			// not checked, so a different element type fails only when the list is used.
			tools = (List<WebToolDescriptor>) c.unmarshall(bs);
		} catch (IOException e) {
			String message = "IOException while unmarshalling webtools response from ATM";
			log.error(message, e);
			throw new InternalServerException(message, e);
		} catch (ProtocolException e) {
			String message = "ProtocolExeption while unmarshalling webtools response from ATM";
			log.error(message, e);
			throw new InternalServerException(message, e);
		}
		return tools; 
	}

	/**
	 * Retrieve the launch-url for a web-tool from the ATM. 
	 * @param tool {@link WebToolDescriptor} the tool to be invoked
	 * @param fileParameters the file parameters to pass to the tool
	 * @return {@link URL} the launch URL for the tool
	 */
	public URL getWebToolLaunchUrl(WebToolDescriptor tool, List<FileParameterWrapper> fileParameters) throws InternalServerException {
		if(null==tool) {
			String message = "tool must not be null";
			log.error(message);
			// A null tool is reported as GSClientException, not InternalServerException.
			throw new GSClientException(message, null);
		}
		log.debug("tool-name is: " + tool.getToolName());
		WebResource resource;
		try {
			resource = webClient.resource(serviceURL.toURI());
			resource = addUrlParameters(resource, fileParameters);  // adds list of file parameters to access url
		} catch (URISyntaxException e) {
			log.error(e);
			throw new InternalServerException("Syntax error in Analysis Tool Manager URL", e);
		} catch (UnsupportedEncodingException e) {
			log.error(e);
			throw new InternalServerException("URL encoding error in Analysis Tool Manager client", e);
		}
		String path = "webtools/" + tool.getToolName();
		log.debug("path is: " + path);
		WebResource.Builder builder = resource.path(path).accept("text/plain");
		String response = builder.get(String.class);
		URL urlResponse = null;
		try {
			// The body must be an absolute URL. Anything else becomes an InternalServerException
			// that carries the returned text.
			urlResponse = new URL(response);
		} catch (MalformedURLException e) {
			String message = "Analysis Tool Manager returned an invalid URL: " + response; 
			log.error(message, e);
			throw new InternalServerException(message, e);
		}
		return urlResponse;
	}
	// passes each file parameter as its own http query parameter, valued with the file's download URL
	private WebResource addUrlParameters(WebResource resource,
			List<FileParameterWrapper> fileParameters)
			throws UnsupportedEncodingException {
		// A null or empty list leaves the resource unchanged.
		if(null!=fileParameters && fileParameters.size()!=0) {
			for(FileParameterWrapper fileParameter : fileParameters) {
				// Each wrapper must hold at least one file, or get(0) throws.
				GSFileMetadata fileMetadata = fileParameter.getFileMetadataList().get(0);  // only the first file of each parameter is used
				log.debug("adding parameter: " + fileParameter.getParameter().getParameterName());
				// This needs a non-null gsSession and costs one data manager call per parameter.
				URL downloadUrl = gsSession.getDataManagerClient().getTemporaryDownloadUrl(fileMetadata);
				String parameterValue = downloadUrl.toString();
				log.debug("parameter value: " + parameterValue);
				String encodedPath =  URLEncoder.encode(parameterValue, "UTF-8");  
				resource = resource.queryParam(fileParameter.getParameter().getParameterName(), encodedPath);
			}
		} 
	    return resource;
	}

	/**
	 * Set an authentication token that should be used by this client
	 * @param token
	 */
	public void setAuthenticationToken(String token) {
		// The domain is cut at the host's first dot, e.g. "auth.example.org" gives ".example.org",
		// so the cookie covers sibling hosts. A max age of -1 leaves it without an expiry, and it
		// is secure for an HTTPS service, so it never leaves it over plain HTTP.
		Cookie cookie = new Cookie(getCookieDomainPattern(authenticationUrl.getHost()), TOKEN_COOKIE_NAME,
				token, "/", -1, "https".equalsIgnoreCase(serviceURL.getProtocol()));
		getClientState().addCookie(cookie);
	}
	
	/**
	 * Get the domain pattern to be used for setting cookies. This looks for the first '.'
	 * in the server name and sets the cookie resource scope accordingly
	 * @param serverName
	 * @return
	 */
	private String getCookieDomainPattern(String serverName) {
		int index = serverName.indexOf(".");
		// A host with no dot, or whose only dot is the first character, yields a null domain.
		if(index>0) {
			return serverName.substring(index);
		} 
		return null;
	}
	
	/**
	 * Get the {@link HttpState} associated with the {@link #webClient}
	 * @return
	 */
	private HttpState getClientState() {
		// Cookie and credential access only works when the web client is an ApacheHttpClient. Any
		// other client type makes setAuthenticationToken and refreshAuthorization throw
		// GSClientException.
		if(this.webClient instanceof ApacheHttpClient) {
			return ((ApacheHttpClient)webClient).getClientHandler().getHttpClient().getState();
		} else {
			throw new GSClientException("This operation only valid when using ApacheHttpClient", null);
		}
	}
	
	/**
	 * Get the {@link AuthScope} to be used for authentication
	 * @return
	 */
	private AuthScope getAuthenticationScope() {
		// This matches the authentication host on any port, and the null realm matches any realm.
		return new AuthScope(authenticationUrl.getHost(), AuthScope.ANY_PORT, null);
	} 

}
