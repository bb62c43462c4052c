/*
 * Per-bot stored settings returned by TeamchatAPI.userData. It holds credentials, the stream
 * position, alias mappings in both directions, and flowlet data keyed by flow, form and room id.
 */
package com.renrovik.client.sdk;

/**
 * The bot's configuration: credentials, stream position, chatlet and room aliases and flowlets.
 */
public interface UserData {
	public String getAuthKey();
	public void updateAuthKey(String value);
	public String getToken();
	public void updateToken(String token);
	public String getUserId();
	public void updateUserId(String userId);
	public String getLastMsgId();
	public void updateLastMsgId(String value);
	public String getLastMsgTimestamp();
	/**
	 * BotDataTest expects an earlier timestamp not to replace a later stored one.
	 */
	public void updateLastMsgTimestamp(String timestamp);
	public String[] getAlias(String formId);
	/**
	 * BotDataTest expects a repeated form-alias pair to be stored once, and one alias to map to
	 * several form ids.
	 */
	public void updateAlias(String formId, String alias);
	public String[] formidsByAlias(String alias);
	public void updateRoomAlias(String roomId, String alias);
	public String[] roomidsByAlias(String alias);
	public String getFlowletData(String flowId);
	public void updateFlowletData(String flowId, String value);
	public String getFlowletForFormid(String formId);
	public void updateFlowletFormidMapping(String formId, String flowId);
	public String getFlowletForRoom(String roomId);
	public void updateFlowletRoomidMapping(String roomId, String flowId);
}
