/*
 * Sends chat messages through the gateway. Each method fills a fresh parameter map, posts it with
 * the caller's token to a configured URL and returns the reply body as text. Group messages go to
 * the message URL keyed by group id. Both direct-message methods share the P2P URL and differ only
 * in naming the recipient by email or by member id.
 */
package com.renrovik.server.apis.impl;

import com.renrovik.server.apis.Constants;
import com.renrovik.server.apis.GatewayAPI;
import com.renrovik.server.apis.HttpClientFactory;
import com.renrovik.server.apis.MessageAPI;

import java.util.HashMap;
import java.util.Map;

public class MessageAPIImpl extends GatewayAPI implements MessageAPI {

	public MessageAPIImpl(Constants config, HttpClientFactory hcFactory) {
		super(config, hcFactory);
	}

	@Override
	public String sendMessage(String token, String chatid, String message) throws Exception {
		Map<String,String> params = new HashMap<String,String>();
		params.put("groupid", chatid);
		params.put("message", message);
		return extractBodyAsString(getResponse(createPostRequest(getURI(this.getConfig().getGatewayMessageURL()), params,token)));
	}

	@Override
	public String sendP2PMessage(String token, String emailid, String message) throws Exception {
		Map<String,String> params = new HashMap<String,String>();
		params.put("email", emailid);
		params.put("message", message);
		return extractBodyAsString(getResponse(createPostRequest(getURI(this.getConfig().getGatewayP2PMessageURL()), params,token)));
	}

	@Override
	public String sendP2PMessageToMember(String token, long memberid, String message) throws Exception {
		Map<String,String> params = new HashMap<String,String>();
		// The numeric member id is sent as decimal text, so 42 becomes "42".
		params.put("member", String.valueOf(memberid));
		params.put("message", message);
		return extractBodyAsString(getResponse(createPostRequest(getURI(this.getConfig().getGatewayP2PMessageURL()), params,token)));
	}
}
