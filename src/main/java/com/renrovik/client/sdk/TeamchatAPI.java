package com.renrovik.client.sdk;

import com.renrovik.client.logging.TeamChatLoggingOptions;
import com.renrovik.client.sdk.impl.TeamchatAPIImpl;
import com.renrovik.client.sdk.pers.PersistenceLayer;

/**
 * The bot's view of the chat service, handed to every handler. perform sends what was gathered on a
 * room; context gives the current message and lookups; objects makes form fields; data and
 * userData hold the bot's state.
 */
public abstract class TeamchatAPI {

	public static TeamchatAPI withCustomPersistence(PersistenceLayer pl) {
		return TeamchatAPIImpl.withCustomPersistence(pl);
	}

	public abstract TeamchatAPI perform(Room room);

	public abstract Context context();

	public abstract Factory objects();

	public abstract BotData data();

	public abstract UserData userData();

	public abstract String getEndpoint();

	public abstract TeamchatAPI setEndPoint(String endpoint);

	public abstract TeamchatAPI setExecutor(EventExecutor ex);

	public abstract TeamchatAPI setAuthenticationKey(String key);

	public abstract TeamchatAPI setLoggingOptions(TeamChatLoggingOptions loggingOptions);

	public abstract TeamchatAPI startReceivingEvents(Object bot);

	public abstract TeamchatAPI stopReceivingEvents();

	public abstract TeamchatAPI updateFlowlet(Flowlet flowlet);

	public abstract void addAlias(String formId, String alias);

	public abstract TeamchatAPI addSendMessageErrorHandler(SendMessageErrorHandler handler);

	public abstract TeamchatAPI addReceiveMessageErrorHandler(ReceiveMessageErrorHandler handler);

	public abstract TeamchatAPI leaveRoom(Room room) throws Exception;

	public abstract TeamchatAPI closeRoom(Room room) throws Exception;

	public abstract TeamchatAPI removeMember(String email, Room room) throws Exception;

	public abstract TeamchatAPI changeAdminTo(String email, Room room) throws Exception;

	/**
	 * Posts the chatlet to the room of the message being handled.
	 */
	public TeamchatAPI performPostInCurrentRoom(Chatlet chatlet) {
		return perform(context().currentRoom().post(chatlet));
	}
}
