package org.veldavio.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.InternalServerException;
import org.veldavio.client.exceptions.ServerNotFoundException;

/**
 * 
 * Gateway to the various sessions and services available to the VeldaVio
 * user.
 * 
 */

public class GsSession {
	private Logger log = Logger.getLogger(GsSession.class);	

	private static final String GS_TOOL_NAME = "veldavio-cdk";
	/**
	 * Default GS service URLs, from the environment ConfigurationUrls loads (production unless
	 * the system property org.veldavio.env names another)
	 */
	private static String DEFAULT_IDENTITY_SERVICE_URL = ConfigurationUrls.identityServerUrl.getUrlString(); 

	private static String DEFAULT_IDENTITY_USERREGISTRATION_URL = ConfigurationUrls.identityServerRegistrationUrl.getUrlString();
		

	private static String DEFAULT_ATM_SERVICE_URL = ConfigurationUrls.atmServer.getUrlString();

	private static String DEFAULT_DATAMANAGER_SERVICE_URL = ConfigurationUrls.dmServer.getUrlString(); 
	

	private URL identityServiceUrl;

	private URL dataManagerServiceUrl;

	private URL analysisToolManagerUrl;

	private String token = null;

	private Client webClient;

	private DataManagerClient dataManagerClient;

	private AnalysisToolManagerClient analysisToolManagerClient;

	/**
	 * Only builds the URLs and a plain web client. The data manager and analysis tool clients stay
	 * null until a login succeeds.
	 */
	public GsSession() throws InternalServerException {
		try {
			identityServiceUrl = new URL(DEFAULT_IDENTITY_SERVICE_URL);
		} catch (MalformedURLException e) {
			String message = "Default identity service url was malformed: "
					+ identityServiceUrl;
			log.error(message, e);
			throw new InternalServerException(message, e);			
		}
		try {
			dataManagerServiceUrl = new URL(DEFAULT_DATAMANAGER_SERVICE_URL);
		} catch (MalformedURLException e) {
			String message = "Default dataManager service url was malformed: "
					+ dataManagerServiceUrl;
			log.error(message, e);
			throw new InternalServerException(message, e);			
		}
		try {
			analysisToolManagerUrl = new URL(DEFAULT_ATM_SERVICE_URL);
		} catch (MalformedURLException e) {
			String message = "Default analysis tool manager service url was malformed: "
					+ analysisToolManagerUrl;
			log.error(message, e);
			throw new InternalServerException(message, e);
		}

		initializeClients();
	}

	public GsSession(URL identityServiceUrl) throws InternalServerException {
		// Sets the defaults first and then overrides them. This works because the service clients
		// are only built at login, from whatever URLs the fields hold then.
		this();
		if (identityServiceUrl == null) {
			String message = "Identity Service URL must not be null";
			log.error(message);
			throw new IllegalArgumentException(message);
		}
		this.identityServiceUrl = identityServiceUrl;
	}

	public GsSession(URL identityServiceUrl, URL dataManagerUrl)
			throws InternalServerException {
		this(identityServiceUrl);
		if (dataManagerUrl == null) {
			String message = "DataManager URL must not be null";
			log.error(message);
			throw new IllegalArgumentException(message);
		}
		this.dataManagerServiceUrl = dataManagerUrl;
	}

	public GsSession(URL identityServiceUrl, URL dataManagerUrl,
			URL analysisToolManagerUrl) throws InternalServerException {
		this(identityServiceUrl, dataManagerUrl);
		if (analysisToolManagerUrl == null) {
			String message = "AnalysisToolManager URL must not be null";
			log.error(message);
			throw new IllegalArgumentException(message);
		}
		this.analysisToolManagerUrl = analysisToolManagerUrl;
	}

	private void initializeClients() {
		this.webClient = WebClientBuilder.build(false);
	}

	/**
	 * @return DataManagerClient for operating on resources on the DataManager
	 *         service
	 */
	public DataManagerClient getDataManagerClient() {
		if (dataManagerClient == null) {
			throw new GSClientException(
					"You must login in before using DataManager client", null);
		}
		return dataManagerClient;
	}

	/**
	 * @return AnalysisToolManagerClient for operating on the AnalysisToolManger
	 *         service.
	 */
	public AnalysisToolManagerClient getAnalysisToolManagerClient() {
		if (analysisToolManagerClient == null) {
			throw new GSClientException(
					"You must login before using the AnalysisToolManager client", null);
		}
		return analysisToolManagerClient;
	}

	/**
	 * The client is created once per session, from the URLs current at first login. Later logins
	 * reuse it and only swap in the new token.
	 */
	private void initializeDataManagerClient(String token) {
		if (this.dataManagerClient == null) {
			this.dataManagerClient = new DataManagerClientImpl(this.dataManagerServiceUrl, identityServiceUrl, true);
		}
		this.dataManagerClient.setAuthenticationToken(token);
	}

	private void initializeAnalysisToolManagerClient(String token) {
		if (this.analysisToolManagerClient == null) {
			this.analysisToolManagerClient = new AnalysisToolManagerClient(
					this.analysisToolManagerUrl, this.identityServiceUrl,true, this);
		}
		this.analysisToolManagerClient.setAuthenticationToken(token);
	}

	/**
	 * Construct a session using an existing token. This only stores the
	 * token; it does not log in or set up any clients.
	 * 
	 * @param token
	 */
	public GsSession(String token) {
		this.token = token;
	}

	String getToken() {
		return this.token;
	}

	/**
	 * 
	 * Registers a new VeldaVio user and logs in as that user
	 * @param username
	 *            Name of the VeldaVio user
	 * @param password
	 *            Password of the VeldaVio user
	 * @param email
	 *            Email address of the VeldaVio user
	 * @return
	 *            The logged in user
	 */
	public User registerUser(String username, String password, String email) 
	throws InternalServerException {

		// Blank or whitespace-only values become null here.
		username = StringUtils.trimToNull(username);
		password = StringUtils.trimToNull(password);
		
		try { 
			JSONObject user = new JSONObject();
			user.accumulate("username", username);
			user.accumulate("email",email);
			user.accumulate("roles", "public");
			user.accumulate("password", password);

			// the registration path of the settings, on the identity server this session logs in to
			WebResource resource = webClient.resource(new URL(identityServiceUrl,
					new URL(DEFAULT_IDENTITY_USERREGISTRATION_URL).getPath()).toURI());
			WebResource.Builder builder = resource.accept("application/json");
			builder.entity(user, "application/json");

			builder.post(JSONObject.class);
			// Logging in right after a successful post also stores the token and sets up both
			// service clients.
			return login(username, password);
		} catch (Exception e) {
			String message = "exception while trying to register user: "+e.getMessage();
			log.error(message, e);
			throw new InternalServerException(e.getMessage(), e);			
		}		
	}	
	
	/**
	 * 
	 * Logs a VeldaVio user in to the datamanager and analysis
	 * tool services
	 * @param username
	 *            Name of the VeldaVio user
	 * @param password
	 *            VeldaVio user password
	 * @return A User object for interacting with the services
	 * @throws AuthorizationException
	 *             If system could not authenticate user credentials
	 * @throws ServerNotFoundException
	 *             If system could not find service
	 * @throws InternalServerException
	 *             If system generated an internal error
	 */
	public User login(String username, String password) throws AuthorizationException,
			ServerNotFoundException, InternalServerException {
		// Turning blanks into null lets validateUserCreds reject empty or whitespace-only
		// credentials with IllegalArgumentException before any request is sent.
		username = StringUtils.trimToNull(username);
		password = StringUtils.trimToNull(password);
		
		validateUserCreds(username, password);
		WebResource resource;
		try {
			// Each login gets a fresh web client, so cookies or state from an earlier login are
			// not carried over. The one it replaces is destroyed.
			if (this.webClient != null) {
				this.webClient.destroy();
			}
			this.webClient = WebClientBuilder.build(false);
			resource = webClient.resource(identityServiceUrl.toURI());
		} catch (URISyntaxException e) {
			throw new InternalServerException("IdentityServer URL is malformed", e);
		}

		WebResource.Builder builder = resource.header("Authorization",
				"Basic " + encode(username, password));

		try {
			log.trace("trying to login for user: "+username);
			ClientResponse response = builder.get(ClientResponse.class);
			log.trace("identity system returned status: "+response.getStatus());

			ClientResponse.Status status = ClientResponse.Status.fromStatusCode(response.getStatus());
			if (status == null) {
				// a status the enum does not list, such as 429
				String message = "Internal exception in Identity Server: " + response.getStatus();
				log.error(message);
				throw new InternalServerException(message);
			}
			switch (status) {
			case UNAUTHORIZED:
				String message = "Authorization failed for username: "+username;
				log.warn(message);
				throw new AuthorizationException(message);
			case NOT_FOUND:
				message = "Identity server not found at: "+this.identityServiceUrl;
				log.error(message);
				throw new ServerNotFoundException(message);
			case OK:
				log.trace("logged in OK for user: "+username);
				// The token is the raw response body. It is stored before the clients are set up,
				// because both are handed the stored value.
				this.token = response.getEntity(String.class);
				initializeDataManagerClient(this.token);
				initializeAnalysisToolManagerClient(this.token);
				// Only the username is carried into the returned User; the second argument is
				// always null here.
				return new User(username, null);
			default:
				message = "Internal exception in Identity Server: "+status.toString();
				log.error(message);
				throw new InternalServerException(message);
			}
		} catch (UniformInterfaceException e) {
			String message = "Received exception from Jersey while trying to login";
			log.error(message, e);
			throw new InternalServerException(message, e);
		}
	}

	/**
	 * Terminates the current VeldaVio
	 * session and performs any necessary cleanup
	 */
	public void logout() {
		this.token = null;
		// a session built from a token has no web client, and one never logged in no data manager client
		if (this.webClient != null) {
			this.webClient.destroy();
		}
		if (this.dataManagerClient != null) {
			this.dataManagerClient.close();
		}
	}

	/**
	 * Returns true if a user has been logged in; otherwise false
	 * @return indicates if there is currently a logged in user
	 */
	public boolean isLoggedIn() {
		return null != this.token;
	}

	/**
	 * 
	 * @param username
	 *            name of VeldaVio user
	 * @param password
	 *            password for VeldaVio user
	 */
	private void validateUserCreds(String username, String password) {
		validateNotNull(username, "username");
		validateNotNull(password, "password");
	}

	private void validateNotNull(String arg, String argName) {
		if (null == arg) {
			String message = argName + " must not be null";
			log.warn(message);
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * @param username
	 * @param password
	 * @return Base64 Encoded Authorization string for HTTP Basic
	 */
	private static String encode(String username, String password) {
		String credentials = username + ":" + password;
		return Base64.getEncoder().encodeToString(credentials.getBytes());
	}

	/**
	 * @return the name this client gives itself to the services, in the gs-toolname cookie
	 */
	public static String getGSToolName() {
		return GS_TOOL_NAME;
	}
}
