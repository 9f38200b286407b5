package org.veldavio.client.exceptions;

/**
 * The service did not accept the caller's credentials or token (HTTP 401).
 */
public class AuthorizationException extends GSClientException {

    private static final long serialVersionUID = 1L;

    public AuthorizationException(String msg) {
        super(msg);
    }

    public AuthorizationException(String msg, Throwable e) {
        super(msg, e);
    }

}
