package org.veldavio.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.datamanager.core.GSFileMetadata;

/**
 * A subclass of DataManagerClientImpl that sends the authorization token
 * provided in the constructor in the request header.
 * 
 */
class DataManagerClientWithAuthorizationToken extends DataManagerClientImpl {

	/**
	 * Per-instance logger; the tests call downloadFile on this class.
	 */
	private Logger log = Logger.getLogger(DataManagerClientWithAuthorizationToken.class);

	private String authorizationToken;

	/**
	 * The token is sent as given, without checking that it is non-null or well formed.
	 */
	public DataManagerClientWithAuthorizationToken(URL serviceUrl, URL authenticationUrl, String token, boolean enableHttpLogging) {
		super(serviceUrl, authenticationUrl, enableHttpLogging);
		this.authorizationToken = token;
	}

	/**
	 * Keeps the token obtained from the refreshed authorization so that it is
	 * sent in the header.
	 */
	@Override
	protected String refreshAuthorizationIfPossible() {
		// The refreshed token replaces the stored one, otherwise later requests would keep sending
		// the stale token.
		this.authorizationToken = super.refreshAuthorizationIfPossible();
		return this.authorizationToken;
	}

	/**
	 * This method inserts the default "authorization" header.
	 */
	@Override
	protected WebResource.Builder appendDefaultHeaders(WebResource.Builder builder) {
		// Every request built through the default headers carries the current token.
		return super.appendDefaultHeaders(builder).header("Authorization", this.authorizationToken);

	}

	/**
	 * Requests the file without following redirects and then downloads it
	 * from the redirect location the server answers with.
	 */
	@Override
	public void downloadFile(GSFileMetadata gsRemoteFile, File targetLocalFile, boolean overwriteIfExists) {
		log.trace("downloadFile(GSFileMetadata " + gsRemoteFile.getPath() + ",File " + targetLocalFile.getAbsolutePath() + "," + overwriteIfExists + ")");
		// Checked before any request so that no network call is made when the download would be
		// refused.
		if (!overwriteIfExists && targetLocalFile.exists()) {
			throw new GSClientException("File:" + targetLocalFile.getAbsolutePath() + " already exists. Cancelling download", null);
		}
		InputStream in = null;
		try {
			// Redirects are switched off so the 303 or 301 response and its Location header can be
			// read here.
			getWebClient().setFollowRedirects(false);
			ClientResponse response = builder("files", gsRemoteFile.getPath()).get(ClientResponse.class);
			// only its status and Location header are read, so its connection is released now
			response.close();
			// Only these two redirect statuses are accepted; a plain 200 with content counts as an
			// error.
			if (response.getClientResponseStatus() == ClientResponse.Status.SEE_OTHER || response.getClientResponseStatus() == ClientResponse.Status.MOVED_PERMANENTLY) {
				in = getWebClient().resource(response.getLocation()).get(InputStream.class);
			} else {
				throw new GSClientException("We expected a redirect from the server but got a response with http status:" + response.getStatus(), null);
			}
		} catch (UniformInterfaceException e) {
			wrapException(e);
		} finally {
			// Restored in finally so that the shared web client follows redirects again even after
			// a failure.
			getWebClient().setFollowRedirects(true);
		}
		saveStreamToFile(targetLocalFile, in);

	}

}
