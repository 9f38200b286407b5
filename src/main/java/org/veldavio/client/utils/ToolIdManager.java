package org.veldavio.client.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.cookie.ClientCookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.veldavio.client.GsAuthorizationConstants;
import org.veldavio.client.exceptions.GSClientException;

/**
 * Utility class to assist in generating authentication cookies being sent to the 
 * authentication server.
 *
 */

public class ToolIdManager implements GsAuthorizationConstants {

	/**
	 * This builds a tool id cookie. The cookie must be used later with the 
	 * header to send to the server;
	 * @param toolName (name of the tool)
	 * @param serviceURL URL of the service the cookie is meant for.
	 */
	public static ClientCookie buildToolCookie(String toolName, URL serviceURL) {
		try {
			return buildToolIdCookie(toolName, serviceURL.toURI());
		} catch (URISyntaxException e) {
			throw new GSClientException("Invalid URL", e);
		}
	}


	/**
	 * This builds a tool id cookie. The cookie must be used later with the 
	 * header to send to the server;
	 * @param toolName (name of the tool)
	 * @param serviceURI URI of the service the cookie is meant for.
	 */
	public static ClientCookie buildToolIdCookie(String toolName, URI serviceURI) {
		BasicClientCookie cookie = new BasicClientCookie("gs-toolname", toolName);
		cookie.setDomain(getCookieDomainPattern(serviceURI.getHost()));
		cookie.setPath("/");		
		cookie.setSecure(true);
		cookie.setExpiryDate(null); // session cookies die when browser is closed:
		return cookie;
	}

	/**
	 * The Domain attribute specifies the set of hosts to which the
	 * cookie will be presented.  The default value of Domain is the
	 * host name that generated the cookie response.  If a domain
	 * value is given, then it must domain-match the host name of
	 * the request-uri for the cookie to be accepted.
	 * @param serverName host name of the server
	 * @return the part of the host name from its first dot on, if it has at least two dots; otherwise the host name
	 */
	private static String getCookieDomainPattern(String serverName) {
		int firstDotIdx = serverName.indexOf(".");
		
		if ( firstDotIdx > 0 && firstDotIdx != serverName.lastIndexOf(".")) {
			return serverName.substring(serverName.indexOf("."));
		} else {
			return  serverName;
		}
	}

	
}
