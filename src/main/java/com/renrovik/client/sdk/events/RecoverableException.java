/*
 * Marks a failed fetch attempt that EventStreamImpl retries with backoff. requiresReauth is set
 * only by the three-argument constructor and makes the next attempt log in again first.
 */
package com.renrovik.client.sdk.events;

public class RecoverableException extends TeamchatException {

	private static final long serialVersionUID = 5337649282658379772L;
	public boolean requiresReauth = false;
	public RecoverableException(String string, Exception e, boolean requiresReauth) {
		super(string,e);
		this.requiresReauth = requiresReauth;
	}

	public RecoverableException(String string, Exception e) {
		super(string,e);
	}


	public RecoverableException(String string) {
		super(string);
	}

}
