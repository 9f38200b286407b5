package org.veldavio.client.exceptions;

/**
 * The service or the client failed in a way the caller cannot mend.
 */
public class InternalServerException extends GSClientException {

    private static final long serialVersionUID = 1L;

    public InternalServerException(String msg) {
        super(msg);
    }

    public InternalServerException(String msg, Throwable e) {
        super(msg, e);
    }

}
