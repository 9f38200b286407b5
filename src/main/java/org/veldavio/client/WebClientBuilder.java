/*
 * Builds Jersey clients backed by Apache Commons HttpClient in three forms: plain, with basic-auth
 * credentials, or with one preset secure cookie. All three share the same base: circular redirects
 * allowed, redirects followed, cookie handling on, preemptive authentication off, and request
 * logging only when asked for.
 */
package org.veldavio.client;

import com.sun.jersey.api.client.filter.LoggingFilter;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.ApacheHttpClientHandler;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;

class WebClientBuilder {

	/**
	 * @param userName
	 * @param password
	 * @return ApacheHttpClient configured with basic authorization
	 */
	public static ApacheHttpClient build(String userName, String password, boolean enableHttpLogging) {
		HttpClient httpClient = buildBasicHttpClient();
		ApacheHttpClientConfig config = buildApacheClientConfig();
		// A null realm and host with port -1 scope the credentials to any server; with preemptive
		// authentication off, they are sent only after the server challenges.
		config.getState().setCredentials(null, null, -1, userName, password);
		return buildApacheHttpClient(httpClient, config, enableHttpLogging);
	}

	/**
	 * @param cookieName
	 * @param cookieValue
	 * @param cookiePath
	 * @param cookieDomain
	 * @param cookieMaxAge
	 * @return ApacheHttpClient carrying the given cookie
	 */
	public static ApacheHttpClient build(String cookieName, String cookieValue,
			String cookiePath, String cookieDomain, int cookieMaxAge, boolean enableHttpLogging) {
		HttpClient httpClient = buildBasicHttpClient();
		ApacheHttpClientConfig config = buildApacheClientConfig();
		// The final true marks the cookie secure, so it goes over HTTPS only. The max age is in seconds.
		Cookie cookie = new Cookie(cookieDomain, cookieName,
				cookieValue, cookiePath, cookieMaxAge, true);
		ApacheHttpClient apacheClient = buildApacheHttpClient(httpClient, config, enableHttpLogging);
		// The cookie goes into the state of the HttpClient the handler wraps, after building, so
		// the client sends it with matching requests.
		apacheClient.getClientHandler().getHttpClient().getState()
				.addCookie(cookie);
		return apacheClient;
	}
	
	/**
	 * @return basic ApacheHttpClient
	 */
	public static ApacheHttpClient build(boolean enableHttpLogging) {
		HttpClient httpClient = buildBasicHttpClient();
		ApacheHttpClientConfig config = buildApacheClientConfig();
		return buildApacheHttpClient(httpClient, config, enableHttpLogging);
	}

	/**
	 * @param httpClient
	 * @param config
	 * @return ApacheHttpClient
	 */
	private static ApacheHttpClient buildApacheHttpClient(
			HttpClient httpClient, ApacheHttpClientConfig config, boolean enableHttpLogging) {
		ApacheHttpClientHandler handler = new ApacheHttpClientHandler(
				httpClient, config);
		ApacheHttpClient webClient = new ApacheHttpClient(handler);
		// Redirects are followed automatically, and with the circular-redirect setting a chain
		// that returns to an earlier URL is not treated as an error.
		webClient.setFollowRedirects(true);
		if (enableHttpLogging) {
			// LoggingFilter writes out each request and response, so it is added only when asked
			// for.
			webClient.addFilter(new LoggingFilter());
		}
		return webClient;
	}

	private static HttpClient buildBasicHttpClient() {
		HttpClient httpClient = new HttpClient();
		httpClient.getParams().setParameter(
				"http.protocol.allow-circular-redirects", true);
		return httpClient;
	}

	private static ApacheHttpClientConfig buildApacheClientConfig() {
		ApacheHttpClientConfig config = new DefaultApacheHttpClientConfig();
		// With cookie handling on, cookies set by a response are kept and sent on later requests
		// from the same client.
		config.getProperties().put(
				"com.sun.jersey.impl.client.httpclient.handleCookies", true);
		config.getProperties().put(
				"com.sun.jersey.impl.client.httpclient.preemptiveAuthentication", false);
		return config;
	}

}
