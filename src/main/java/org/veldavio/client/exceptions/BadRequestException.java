package org.veldavio.client.exceptions;

/**
 * The service rejected the request as malformed (HTTP 400).
 */
public class BadRequestException extends GSClientException {

    private static final long serialVersionUID = 1L;

    public BadRequestException(String msg, Throwable e) {
        super(msg, e);
    }

}
