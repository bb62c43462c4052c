package com.renrovik.client.sdk;

import com.renrovik.client.sdk.impl.ReceiveMessageErrorContext;

/**
 * Told of each error while receiving events.
 */
public interface ReceiveMessageErrorHandler {
	public void handleError(ReceiveMessageErrorContext context);
}
