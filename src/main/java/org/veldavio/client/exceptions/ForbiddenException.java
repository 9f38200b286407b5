package org.veldavio.client.exceptions;

/**
 * The service refused the operation to this caller (HTTP 403).
 */
public class ForbiddenException extends GSClientException {

    private static final long serialVersionUID = 1L;

    public ForbiddenException(String msg, Throwable e) {
        super(msg, e);
    }

}
