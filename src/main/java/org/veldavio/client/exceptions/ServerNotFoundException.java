package org.veldavio.client.exceptions;

/**
 * No service answers at the configured URL.
 */
public class ServerNotFoundException extends GSClientException {

    private static final long serialVersionUID = 1L;

    public ServerNotFoundException(String msg) {
        super(msg);
    }

}
