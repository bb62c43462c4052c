package com.renrovik.client.sdk;

import com.renrovik.client.sdk.impl.SendMessageErrorContext;

/**
 * Told of each error while sending to a room.
 */
public interface SendMessageErrorHandler {
	public void handleError(SendMessageErrorContext context);
}
