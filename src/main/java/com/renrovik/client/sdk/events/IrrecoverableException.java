/*
 * Ends the event loop: thrown after too many retries, and the connector then reports termination.
 */
package com.renrovik.client.sdk.events;

public class IrrecoverableException extends TeamchatException {

	private static final long serialVersionUID = 1895200242795479780L;

	public IrrecoverableException(String string, Exception e) {
		super(string,e);
	}
	
	public IrrecoverableException(String string) {
		super(string);
	}

}
