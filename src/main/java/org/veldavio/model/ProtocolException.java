package org.veldavio.model;

/**
 * A message from a service could not be read as the model it should hold.
 */
public class ProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
