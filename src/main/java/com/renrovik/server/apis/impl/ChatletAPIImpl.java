package com.renrovik.server.apis.impl;

import com.renrovik.server.apis.ChatletAPI;
import com.renrovik.server.apis.ChatletManagerAPI;
import com.renrovik.server.apis.Constants;
import com.renrovik.server.apis.HttpClientFactory;

public class ChatletAPIImpl extends ChatletManagerAPI implements ChatletAPI{

	public ChatletAPIImpl(Constants config, HttpClientFactory hcFactory) {
		super(config, hcFactory);
	}

	@Override
	public String getChatletById(String chatletId, String token, String userId) throws Exception {
		// The chatlet id goes into the path after a slash, so "abc" becomes "/abc". The request
		// carries only the version parameter.
		return extractBodyAsString(getResponse(createGetRequest(getURI(this.getConfig().getGetChatletApi() + "/" + chatletId), null, token, userId)));
	}

}
