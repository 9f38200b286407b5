package org.veldavio.client.exceptions;

/**
 * The data manager refused the operation (HTTP 403).
 */
public class PermissionException extends GSClientException {

    private static final long serialVersionUID = 1L;

    public PermissionException(String msg, Throwable e) {
        super(msg, e);
    }

}
