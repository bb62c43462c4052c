package com.renrovik.server.apis;

import com.renrovik.client.sdk.events.IrrecoverableException;

/**
 * API for login related things like auth key.
 * 
 *
 */
public interface LoginAPI {

    /**
     * @param app_id
     * 
     * @return auth key
     * @throws IrrecoverableException
     */
    public String login(final String app_id) throws IrrecoverableException;

}
