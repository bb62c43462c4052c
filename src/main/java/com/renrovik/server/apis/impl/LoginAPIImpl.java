/*
 * Logs in to the gateway by posting an empty parameter map and the given token to the configured
 * login URL, then returns the reply body as text.
 */
package com.renrovik.server.apis.impl;

import com.renrovik.client.logging.TeamChatLogManager;
import com.renrovik.client.sdk.events.IrrecoverableException;
import com.renrovik.server.apis.Constants;
import com.renrovik.server.apis.GatewayAPI;
import com.renrovik.server.apis.HttpClientFactory;
import com.renrovik.server.apis.LoginAPI;

import java.util.HashMap;
import java.util.Map;

public class LoginAPIImpl extends GatewayAPI implements LoginAPI {

	public LoginAPIImpl(Constants config, HttpClientFactory hcFactory) {
		super(config, hcFactory);
	}

	@Override
	public String login(String token) throws IrrecoverableException {
		Map<String,String> params = new HashMap<String,String>();
		try {
			String data = extractBodyAsString(getResponse(createPostRequest(getURI(this.getConfig().getGatewayLoginURL()), params,token)));
			// The reply carries the auth token, so it is not written to the log.
			TeamChatLogManager.getLogger().info("LOGIN Login succeeded");
			return data;
		} catch (Exception e) {
			throw new IrrecoverableException("Unable to login",e);
		}
	}

}
