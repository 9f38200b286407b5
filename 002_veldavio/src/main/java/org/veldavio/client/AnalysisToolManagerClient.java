/*
 * Wraps a Jersey client to call the analysis tool manager REST service: it lists web tools as JSON
 * and fetches launch URLs for web tools and sub tools, with each wrapper's file path passed as a
 * query parameter. Every service request is built from serviceURL, and any HTTP error response
 * goes through wrapException, which turns the status into a client exception. The token is
 * attached to the shared webClient through AuthenticationTokenManager. refreshAuthorization reads
 * credentials from the Apache HttpClient state, so it only works when WebClientBuilder produced an
 * ApacheHttpClient.
 */
package org.veldavio.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.WebResource.Builder;
import com.sun.jersey.client.apache.ApacheHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.veldavio.atm.model.SubToolDescriptor;
import org.veldavio.atm.model.ToolDescriptor;
import org.veldavio.atm.model.WebToolDescriptor;
import org.veldavio.atm.utility.JsonUtilities;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.InternalServerException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.client.exceptions.PermissionException;
import org.veldavio.client.utils.AuthenticationTokenManager;
import org.veldavio.client.utils.WebClientBuilder;
import org.veldavio.datamanager.core.GSFileMetadata;

/**
 * Low-level client used to access analysis tool manager
 */
public class AnalysisToolManagerClient implements GsAuthorizationConstants {
	static final String COPY_SOURCE_HEADER_NAME = "x-gs-copy-source";

	/**
	 * Accept types sent by appendAcceptHeaders, so the login request asks only for JSON.
	 */
	static final String DEFAULT_MEDIA_TYPES[] = new String[] { MediaType.APPLICATION_JSON };

	private Logger logger = Logger.getLogger(AnalysisToolManagerClient.class);
	/**
	 * Shared by every request; it also carries the token set through setAuthenticationToken and
	 * the credentials read by getClientState.
	 */
	private Client webClient;
	private URL serviceURL;
	private URL authenticationURL;

	/**
	 * This constructor does not call setAuthenticationToken, so a token has to be set separately
	 * before requests that need one.
	 */
	public AnalysisToolManagerClient(URL serviceURL, URL authenticationURL, boolean isLog) {
		this.serviceURL = serviceURL;
		this.authenticationURL = authenticationURL;
		this.webClient = WebClientBuilder.build(isLog);
	}

	/**
	 * 
	 * @param serviceURL
	 * @param authenticationURL
	 *            used to get the authentication token
	 * @param authToken
	 * @param isLogEnabled
	 */
	public AnalysisToolManagerClient(URL serviceURL, URL authenticationURL, String authToken,
			boolean isLogEnabled) {
		this.serviceURL = serviceURL;
		this.authenticationURL = authenticationURL;
		this.webClient = WebClientBuilder.build(isLogEnabled);
		// Must run after webClient is built, because the token is attached to that client instance
		// for serviceURL.
		setAuthenticationToken(authToken);
	}

	/**
	 * Fetches an authentication token using the credentials stored for the
	 * authentication scope. Returns null when no credentials are set.
	 */
	protected String refreshAuthorization() {
		logger.trace("Executing login");
		try {
			// Credentials are looked up by the authentication host with any port; getClientState
			// throws GSClientException if the client is not an ApacheHttpClient.
			Credentials credentials = getClientState().getCredentials(getAuthenticationScope());
			if (null == credentials) {
				return null;
			}
			WebResource target = webClient.resource(authenticationURL.toURI());
			WebResource.Builder builder = target.getRequestBuilder();
			builder = appendAcceptHeaders(builder);
			// The credentials above are only checked for presence here; the GET itself goes
			// through the shared client, and its body is returned as the token string.
			String result = builder.get(String.class);
			return result;
		} catch (URISyntaxException ex) {
			throw new GSClientException("There was syntax problem with the authentication URL:" + ex, ex);
		} catch (UniformInterfaceException ex) {
			// wrapException throws in every branch, so this return is never reached and only
			// satisfies the compiler.
			wrapException(ex);
			return null;
		}
	}

	protected Builder appendDefaultHeadrs(Builder builder) {
		return appendAcceptHeaders(builder);
	}

	private Builder appendAcceptHeaders(Builder builder) {
		return builder.accept(DEFAULT_MEDIA_TYPES);
	}

	protected void wrapException(UniformInterfaceException ex) throws NotFoundException, PermissionException,
			GSClientException {
		ClientResponse response = ex.getResponse();
		String customMessage = "";
		// A response body is preferred as the message because it carries the server's own error
		// text; without one, the exception message is used.
		if (response.hasEntity()) {
			customMessage = response.getEntity(String.class);
		} else {
			customMessage = ex.getMessage();
		}
		logger.error("Got error executing an AnalysisToolManager request with status:" + response.getStatus() + " and message: "
				+ ex.getMessage() + " ;" + customMessage);
		// getClientResponseStatus returns null for codes its enum does not list, and switching on
		// null would throw NullPointerException, so those codes get a plain GSClientException.
		if (response.getClientResponseStatus() == null) {
			// a status the enum does not list, such as 422
			throw new GSClientException(customMessage, ex);
		}
		switch (response.getClientResponseStatus()) {
		case UNAUTHORIZED:
			// A 401 is not thrown directly; callers see a GSClientException whose cause is the
			// AuthorizationException.
			throw new GSClientException(customMessage, new AuthorizationException(ex.getMessage(), ex));
		case FORBIDDEN:
			throw new PermissionException(customMessage, ex);
		case NOT_FOUND:
			throw new NotFoundException(customMessage, ex);
		default:
			throw new GSClientException(customMessage, ex);
		}
	}

	/**
	 * 
	 * @param webTool
	 *            the web tool being operated upon
	 * @param wrappers
	 *            list of file/parameter wrappers
	 * @return launch URL of the web tool
	 * @throws InternalServerException
	 */
	public URL getWebToolLaunchUrl(WebToolDescriptor webTool, List<FileParameterWrapper> wrappers)
			throws InternalServerException {

		// Checked before any request is built, so a blank name fails without network traffic.
		String webToolName = validateToolName(webTool);
		logger.debug("tool-name is: " + webToolName);
		WebResource target = null;
		try {
			target = webClient.resource(serviceURL.toURI());
			// Adds one query parameter per wrapper, for example parameter "input" with file path
			// "/a b.txt" becomes input=%2Fa+b.txt.
			target = addFileUrlParameters(target, wrappers);
		} catch (URISyntaxException ex) {
			logger.error(ex);
			throw new InternalServerException("Syntax error in Analysis Tool Manager URL", ex);

		} catch (UnsupportedEncodingException ex) {
			logger.error(ex);
			throw new InternalServerException("URL encoding error in Analysis Tool Manager client", ex);
		}

		String path = "webtools/" + webToolName;
		logger.debug("path is: " + path);
		// The service is expected to answer with a plain text body holding the launch URL.
		Builder builder = target.path(path).accept(MediaType.TEXT_PLAIN);

		String response = null;
		try {
			response = builder.get(String.class);
		} catch (UniformInterfaceException ex) {
			logger.error("get webtool threw exception: ", ex);
			wrapException(ex);
		}

		URL urlResponse = null;
		try {
			// The body must parse as an absolute URL; anything else becomes an
			// InternalServerException that includes the raw response.
			urlResponse = new URL(response);
		} catch (MalformedURLException ex) {
			String message = "Analysis Tool Manager returned an invalid URL: " + response;
			logger.error(message, ex);
			throw new InternalServerException(message, ex);
		}
		return urlResponse;
	}

	/**
	 * 
	 * @param webTool
	 *            parent of the sub tool, required and must not be null or empty string
	 * @param subTool
	 *            sub tool to launch, required and must not be null or empty string
	 * @param wrappers
	 *            list of file/parameter wrappers
	 * @return launch URL of the sub tool
	 * @throws InternalServerException
	 */
	public URL getSubToolLaunchUrl(WebToolDescriptor webTool, SubToolDescriptor subTool,
			List<FileParameterWrapper> wrappers) throws InternalServerException {

		// Both names are validated before the request, so either one being blank stops the call.
		String webToolName = validateToolName(webTool);
		String subToolName = validateToolName(subTool);

		logger.debug("tool-name is: " + webToolName);
		WebResource target = null;
		try {
			target = webClient.resource(serviceURL.toURI());
			target = addFileUrlParameters(target, wrappers);
		} catch (URISyntaxException ex) {
			logger.error(ex);
			throw new InternalServerException("Syntax error in Analysis Tool Manager URL", ex);

		} catch (UnsupportedEncodingException ex) {
			logger.error(ex);
			throw new InternalServerException("URL encoding error in Analysis Tool Manager client", ex);
		}

		// For web tool "viewer" and sub tool "heatmap" the path is "webtools/viewer/heatmap".
		String path = "webtools/" + webToolName + "/" + subToolName;
		logger.debug("path is: " + path);
		Builder builder = target.path(path).accept(MediaType.TEXT_PLAIN);

		String response = null;
		try {
			response = builder.get(String.class);
		} catch (UniformInterfaceException ex) {
			logger.error("get webtool threw exception: ", ex);
			wrapException(ex);
		}

		URL urlResponse = null;
		try {
			urlResponse = new URL(response);
		} catch (MalformedURLException ex) {
			String message = "Analysis Tool Manager returned an invalid URL: " + response;
			logger.error(message, ex);
			throw new InternalServerException(message, ex);
		}
		return urlResponse;
	}

	private String validateToolName(ToolDescriptor toolDescriptor) {
		// trimToNull turns null, "" and "  " into null, so all three are rejected; " viewer " is
		// trimmed to "viewer".
		String webToolName = StringUtils.trimToNull(toolDescriptor.getName());
		if (null == webToolName) {
			String message = "tool name must not be null";
			logger.error(message);
			throw new GSClientException(message, null);
		}
		return webToolName;
	}

	private WebResource addFileUrlParameters(WebResource target, List<FileParameterWrapper> wrappers)
			throws UnsupportedEncodingException {

		// a target exists with possibly other query params
		if (null == wrappers || 0 == wrappers.size()) {
			// A null or empty list leaves the target and any query parameters it already has
			// unchanged.
			return target;
		}

		for (FileParameterWrapper wrapper : wrappers) {
			// only the first file of each wrapper is passed on
			GSFileMetadata fileMetadata = wrapper.getFileMetadataList().get(0);
			logger.debug("adding parameter: " + wrapper.getParameter().getName());

			String parameterValue = fileMetadata.getPath();
			logger.debug("parameter value: " + parameterValue);
			// The path is URL-encoded as UTF-8, so "/" becomes %2F and a space becomes "+".
			String encodedPath = URLEncoder.encode(parameterValue, "UTF-8");
			String paramName = wrapper.getParameter().getName();
			// queryParam returns a new WebResource rather than changing the old one, so the result
			// has to be reassigned.
			target = target.queryParam(paramName, encodedPath);
		}
		return target;
	}

	public void setAuthenticationToken(String authenticationToken) {
		AuthenticationTokenManager.setAuthenticationToken(webClient, serviceURL, authenticationToken);
	}

	private HttpState getClientState() {
		if (webClient instanceof ApacheHttpClient) {
			ApacheHttpClient httpClient = (ApacheHttpClient) webClient;
			// Reaches through the Jersey handler to the Commons HttpClient state where the
			// credentials are stored.
			return httpClient.getClientHandler().getHttpClient().getState();
		} else {
			throw new GSClientException("This operation only valid when using ApacheHttpClient", null);
		}
	}

	private AuthScope getAuthenticationScope() {
		// The scope matches the authentication host on any port, and the null realm matches any
		// realm.
		AuthScope scope = new AuthScope(authenticationURL.getHost(), AuthScope.ANY_PORT, null);
		return scope;
	}

	/**
	 * 
	 * @return List of Web tool Descriptors
	 */
	public List<WebToolDescriptor> getWebTools() throws InternalServerException {

		WebResource target;
		try {
			target = webClient.resource(serviceURL.toURI());
		} catch (URISyntaxException ex) {
			logger.error(ex);
			throw new InternalServerException("Syntax error in Analysis Tool Manager URL", ex);
		}

		Builder builder = target.path("webtools").accept(MediaType.APPLICATION_JSON);
		String response = null;
		try {
			response = builder.get(String.class);
		} catch (UniformInterfaceException ex) {
			logger.error("Received server exception from atm while calling webtools", ex);
			wrapException(ex);
		}

		logger.trace("response: " + response);
		ObjectMapper objectMapper = JsonUtilities.getObjectMapper();
		List<WebToolDescriptor> webTools;
		// JsonParseException and JsonMappingException are subclasses of IOException, so they are
		// caught before it to keep their distinct messages.
		try {
			// The anonymous TypeReference keeps the generic element type, so Jackson builds
			// WebToolDescriptor objects instead of plain maps.
			webTools = objectMapper.readValue(response, new TypeReference<ArrayList<WebToolDescriptor>>() {
			});
		} catch (JsonParseException ex) {
			String message = "JsonParsingException while trying to read response from ATM";
			// The raw response is only written at trace level, while the thrown exception carries
			// only the short message.
			logger.trace(message + ": " + response, ex);
			throw new InternalServerException(message, ex);
		} catch (JsonMappingException ex) {
			String message = "JsonMappingException while trying to read response from ATM";
			logger.trace(message + ": " + response, ex);
			throw new InternalServerException(message, ex);
		} catch (IOException ex) {
			String message = "IOException while trying to read response from ATM";
			logger.trace(message + ": " + response, ex);
			throw new InternalServerException(message, ex);
		}

		WebToolDescriptor.fixSubToolBackReferences(webTools);

		return webTools;
	}
}
