/*
 * Checked base type for the events package's AuthException, RecoverableException and
 * IrrecoverableException.
 */
package com.renrovik.client.sdk.events;

public class TeamchatException extends Exception {

	private static final long serialVersionUID = -3446674411447053835L;

	public TeamchatException(String s, Exception e) {
		super(s, e);
	}
	
	public TeamchatException(String s) {
		super(s);
	}

}
