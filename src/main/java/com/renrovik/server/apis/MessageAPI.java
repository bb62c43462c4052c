/*
 * Declares message sending to a chat by id, or one-to-one by member id or email; each call returns
 * a string and may throw Exception.
 */
package com.renrovik.server.apis;

public interface MessageAPI {
	public String sendMessage(final String appId, final String chatid,
			final String message) throws Exception;

	public String sendP2PMessageToMember(final String appId, final long memberid,
			final String message) throws Exception;

	public String sendP2PMessage(final String appId, final String emailid,
			final String message) throws Exception;
}
