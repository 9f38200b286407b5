package org.veldavio.client.exceptions;

/**
 * Base of the exceptions the clients throw. It is unchecked, so callers catch only the cases they can handle.
 */
public class GSClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GSClientException(String msg) {
        super(msg);
    }

    public GSClientException(String msg, Throwable e) {
        super(msg, e);
    }

}
