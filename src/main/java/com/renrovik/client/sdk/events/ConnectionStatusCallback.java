/*
 * Receives a connector's lifecycle notices: EventStreamConnector reports starting, welcome,
 * stopping, loop end, and recoverable or terminating errors here.
 */
package com.renrovik.client.sdk.events;

public interface  ConnectionStatusCallback {

	public void start();
	public void notifyBeginStarting(APIConnector connector);
	public void notifyBeginStopping(APIConnector connector);
	public void notifySuccessfulConnection(APIConnector connector);
	public void notifyCleanShutdown(APIConnector connector);
    public void notifyErrorTerminate(APIConnector connector,  Exception e);
    public void notifyRecoverableError(APIConnector connector, Exception e);
}
