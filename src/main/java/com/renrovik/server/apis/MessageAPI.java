package com.renrovik.server.apis;

public interface MessageAPI {
	public String sendMessage(final String appId, final String messageBody,
			final String userId) throws Exception;

	public String sendP2PMessageToMember(final String appId, final long memberId,
			final String userId) throws Exception;

	public String sendP2PMessage(final String appId, final String messageBody,
			final String userId) throws Exception;
}
