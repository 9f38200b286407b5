/*
 * Exercises GsSession end to end against the live services at the default URLs, so every test
 * needs network access and the expected accounts and data on those servers. The login tests check
 * the token-based logged-in state and how identity server replies map to AuthorizationException or
 * ServerNotFoundException, while bad arguments fail with IllegalArgumentException before any
 * request is sent. The tool tests log in first, because the analysis tool and data manager clients
 * exist only after a successful login. They then list the web tools and build a launch URL for one
 * tool with a data manager file.
 */
package org.veldavio.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.InternalServerException;
import org.veldavio.client.exceptions.ServerNotFoundException;
import org.veldavio.datamanager.core.GSFileMetadata;
import org.veldavio.model.descriptors.tool.DataSourceParameter;
import org.veldavio.model.descriptors.tool.ToolParameter;
import org.veldavio.model.descriptors.tool.WebToolDescriptor;
import org.junit.Assert;
import org.junit.Test;

/**
 * 
 * 
 *         Test class for the VeldaVio client API. Tests login/logout API
 *         calls against the default server URLs
 */
public class TestVeldaVioClient implements ClientTestConstants {

	/**
	 * 
	 * Test properly formed VeldaVio login
	 * 
	 * @throws AuthorizationException
	 * @throws ServerNotFoundException
	 * @throws InternalServerException 
	 */
	@Test
	public void testGoodLogin() throws AuthorizationException,
			ServerNotFoundException, InternalServerException {
		GsSession client = new GsSession();
		String username = "sampleuser";
		// Succeeds only if the identity server answers 200; login then stores the response body as
		// the token that isLoggedIn checks.
		User user = client.login(username, "sampleuser");
		Assert.assertNotNull("user client should not be null", user);
		Assert.assertEquals("found incorrect username", user.getUsername(), username);
		Assert.assertTrue("should be logged in", client.isLoggedIn());
		client.logout();
		// logout clears the token, so isLoggedIn turns false.
		Assert.assertFalse("should be logged out",client.isLoggedIn());
	}

	/**
	 * 
	 * Test improper VeldaVio login
	 * 
	 * @throws AuthorizationException
	 * @throws ServerNotFoundException
	 * @throws InternalServerException 
	 */
	@Test(expected = AuthorizationException.class)
	public void testBadLogin() throws AuthorizationException,
			ServerNotFoundException, InternalServerException {
		GsSession client = new GsSession();
		// Relies on the identity server answering 401 for unknown credentials, which login turns
		// into AuthorizationException.
		client.login("foo", "bar");
	}

	/**
	 * Test null username for client.login throws correct exception
	 * @throws ServerNotFoundException 
	 * @throws AuthorizationException 
	 * @throws InternalServerException 
	 */
	@Test(expected=IllegalArgumentException.class)
	public void testNullUsername() throws AuthorizationException, ServerNotFoundException, InternalServerException {
		GsSession client = new GsSession();
		// login trims the name to null and validateUserCreds throws before any request, so a blank
		// name would fail the same way.
		client.login(null, "bar");
	}

	/**
	 * Test null password for client.login throws expected exception
	 * @throws ServerNotFoundException 
	 * @throws AuthorizationException 
	 * @throws InternalServerException 
	 */
	@Test(expected=IllegalArgumentException.class)
	public void testNullPassword() throws AuthorizationException, ServerNotFoundException, InternalServerException {
		GsSession client = new GsSession();
		client.login("foo", null);
	}
	
	@Test(expected=ServerNotFoundException.class)
	public void testBadIdentityServiceUrl() throws AuthorizationException, ServerNotFoundException, InternalServerException, MalformedURLException {
		// The data manager and tool URLs still come from the defaults set by this(); the test
		// expects a 404 from this path, which login maps to ServerNotFoundException.
		GsSession client = new GsSession(new URL("https://identity.veldavio.org/foobar"));
		client.login("foo", "bar");
	}
	
	@Test(expected=IllegalArgumentException.class)
	public void testNullIdentityServiceUrl() throws AuthorizationException, ServerNotFoundException, InternalServerException {
		// The cast selects the URL constructor rather than the token one; it rejects null with
		// IllegalArgumentException after the defaults are set, so login is never reached.
		GsSession client = new GsSession((URL) null);
		client.login("foo", "bar");
	}
	
	/**
	 * The millisecond timestamp gives each run a new name, so registration does not meet a name
	 * left by an earlier run.
	 */
	static String defaultUserToRegister = "registrationTestUser_"+System.currentTimeMillis();
	
	@Test
	public void testRegisterUser() throws InternalServerException {
		GsSession session = new GsSession();
		// registerUser posts the new account and then logs in with the same name and password, so
		// success also needs that login to pass.
		User u = session.registerUser(defaultUserToRegister, "test", defaultUserToRegister+"@"+defaultUserToRegister+".com");
		Assert.assertNotNull(u);
		Assert.assertEquals(u.getUsername(), defaultUserToRegister);
	}
	
	/**
	 * Tests the analysis tool manager client portion.
	 * @throws InternalServerException 
	 * @throws AuthorizationException 
	 * @throws ServerNotFoundException 
	 * @throws MalformedURLException 
	 */
	@Test
	public void testGetWebTools() throws InternalServerException, AuthorizationException, ServerNotFoundException, MalformedURLException {
		GsSession gsSession = new GsSession();
		User user = gsSession.login("test", "password");
		// This getter throws GSClientException unless a login has succeeded, which is why login
		// runs first.
		AnalysisToolManagerClient client = gsSession.getAnalysisToolManagerClient();
		Assert.assertNotNull("user should not be null", user);
		List<WebToolDescriptor> webTools = client.getWebTools();
		Assert.assertNotNull("webtools should not be null", webTools);
		// The count of seven depends on the tools the server offers to this account.
		Assert.assertEquals("found incorrect number of webtools", 7, webTools.size());
	}
	
	/**
	 * Tests building a web tool launch URL with a data manager file
	 * @throws MalformedURLException 
	 * @throws ServerNotFoundException 
	 * @throws AuthorizationException 
	 * @throws InternalServerException 
	 */
	@Test
	public void testLaunchWebTools() throws InternalServerException, AuthorizationException, ServerNotFoundException, MalformedURLException {
		GsSession gsSession = new GsSession();
		User user = gsSession.login("test", "password");
		AnalysisToolManagerClient client = gsSession.getAnalysisToolManagerClient();
		Assert.assertNotNull("user should not be null", user);
		List<WebToolDescriptor> webTools = client.getWebTools();
		Assert.assertNotNull("webtools should not be null", webTools);
		Assert.assertEquals("found incorrect number of webtools", 7, webTools.size());
		DataManagerClient dmClient = gsSession.getDataManagerClient();
		GSFileMetadata metadata = dmClient.getMetadata("/users/test/atm-test/atm_test.gct");
		boolean foundConvertLineEndings = false;
		for (WebToolDescriptor desc : webTools) {
			if ("GenePattern-ConvertLineEndings".equals(desc.getToolName())) {
				foundConvertLineEndings = true;
				List<ToolParameter> params = desc.getParams();
				FileParameterWrapper wrapper = null;
				List<FileParameterWrapper> wrappers = new ArrayList<FileParameterWrapper>();
				for (ToolParameter param : params) {
					// Only the DataSourceParameter named input.filename is wrapped, each time with
					// the single file fetched above.
					if (param instanceof DataSourceParameter && "input.filename".equals(param.getParameterName())) {
						DataSourceParameter dsParam = (DataSourceParameter) param;
						wrapper = new FileParameterWrapper(dsParam, metadata);
						wrappers.add(wrapper);
					}
				}
				// The returned URL is not inspected; the test passes as long as the call does not
				// throw.
				client.getWebToolLaunchUrl(desc, wrappers);
			}
		}
		Assert.assertTrue("should have found convert line endings",foundConvertLineEndings);
	}	
}
