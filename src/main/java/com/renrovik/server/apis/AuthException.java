/*
 * Checked exception that carries a message and, through the second constructor, the exception that
 * caused it.
 */
package com.renrovik.server.apis;

public class AuthException extends Exception {

	private static final long serialVersionUID = -7682993628074488126L;

	public AuthException(String message) {
		super(message);
	}

	public AuthException(String message, Exception cause) {
		super(message, cause);
	}

}
