/*
 * Lifecycle contract for a connection: start, stop, running state, and its user.
 */
package com.renrovik.client.sdk.events;

import com.renrovik.client.sdk.UserData;

public interface APIConnector {
	
	public void start();
	public void stop();
	public boolean started();
	public UserData bot();
	

}
