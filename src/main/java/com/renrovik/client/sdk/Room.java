package com.renrovik.client.sdk;

/**
 * A room to act on: members to add or remove and messages to post, sent by TeamchatAPI.perform.
 */
public interface Room {

	public enum InheritanceType {
	}

	public String getId();
	public Room add(String email);
	public Room remove(String email);
	public Room post(Chatlet c);
	public Room reply(Reply c);
	public Room comment(Comment c);
	public Room welcome(String msg);
	public Room registerForEvents();
	public Room inheritParams(Room room);
	public Room addParam(String name, String value);
	public Room addParam(String name, String value, InheritanceType type, Object defaultValue);
	public String param(String name);
	public Room addRelation(String type, Room room);
	public Room setName(String roomName);
	public String getName();
	public Room addAlias(String alias);
}
