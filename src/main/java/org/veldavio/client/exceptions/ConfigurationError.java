/*
 * Unchecked Error subclass for configuration failures, with a message and optional cause; catch
 * (Exception) blocks do not catch it.
 */
package org.veldavio.client.exceptions;

public class ConfigurationError extends Error {

    private static final long serialVersionUID = 1L;

    public ConfigurationError(String msg) {
        super(msg);
    }

    public ConfigurationError(String msg, Throwable e) {
        super(msg, e);
    }

}
