package com.renrovik.client.sdk.events;

/**
 * Not the exception used for 4xx /events responses; that one is
 * com.renrovik.server.apis.AuthException.
 */
public class AuthException extends TeamchatException {

	private static final long serialVersionUID = -2958955595765529126L;

	public AuthException(String s, Exception e) {
		super(s, e);
	}
	
	public AuthException(String s) {
		super(s);
	}

}
