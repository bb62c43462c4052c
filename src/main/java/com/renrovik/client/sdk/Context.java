package com.renrovik.client.sdk;

/**
 * What a handler sees: the current message, room, reply, comment, event and flowlet, and lookups of
 * rooms and chatlets by id, alias or reference.
 */
public interface Context {
	public Room p2p(String email);
	public Room p2p(long userId);
	public Room byId(String roomid);
	public Room create();
	public Chatlet chatletById(String formid);
	public Chatlet raw(String data);
	public Chatlet[] chatletByAlias(String alias);
	public Room[] roomByAlias(String alias);
	public Chatlet chatletByRef(String ref);
	public Room currentRoom();
	public Chatlet currentChatlet();
	public Reply currentReply();
	public Comment currentComment();
	public Event currentEvent();
	public String[] currentKeywordParams();
	public String[] currentChatletAlias();
	public String currentRoomAlias();
	public Flowlet currentFlowlet();
	public Flowlet createFlowlet();
	public Room[] relatedRooms(String relation);
	public Iterable<TeamchatAPI> recursiveIterate(String relationName);
	public String currentSenderId();
	public Sender currentSender();
}
