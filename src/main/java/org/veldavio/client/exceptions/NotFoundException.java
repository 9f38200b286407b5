package org.veldavio.client.exceptions;

/**
 * The requested resource does not exist (HTTP 404).
 */
public class NotFoundException extends GSClientException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String msg) {
        super(msg);
    }

    public NotFoundException(String msg, Throwable e) {
        super(msg, e);
    }

}
