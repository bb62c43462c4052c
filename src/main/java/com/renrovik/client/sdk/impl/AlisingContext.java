/*
 * Wraps another Context so that chatlet and room aliases are resolved through UserData, while all
 * other lookups and current-message values are passed straight to the wrapped context. Alias
 * lookups turn each stored id into a chatlet or room, in the order UserData returns the ids; every
 * other method returns whatever base returns.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Context;
import com.renrovik.client.sdk.Event;
import com.renrovik.client.sdk.Flowlet;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.Room;
import com.renrovik.client.sdk.Sender;
import com.renrovik.client.sdk.TeamchatAPI;
import com.renrovik.client.sdk.UserData;
import com.renrovik.client.sdk.chatlets.IncomingChatlet;

import org.json.JSONObject;

public class AlisingContext implements Context {

	/**
	 * Wrapped context that receives every call not about aliases.
	 */
	private Context base;
	private UserData data;

	public AlisingContext(Context base, UserData data) {
		this.base = base;
		this.data = data;
	}

	/**
	 * Builds one IncomingChatlet per form id, from a JSON text that holds only that id. The same
	 * JSONObject is reused, but toString(0) takes a snapshot on each pass, so an alias mapped to
	 * ids "f1" and "f2" yields chatlets built from {"formid":"f1"} and {"formid":"f2"}; an alias
	 * with no ids gives an empty array.
	 */
	@Override
	public Chatlet[] chatletByAlias(String alias) {
		String formids[] = data.formidsByAlias(alias);
		Chatlet chatlets[] = new Chatlet[formids.length];
		JSONObject obj = new JSONObject();
		for (int i = 0; i < chatlets.length; i++) {
			obj.put("formid", formids[i]);
			chatlets[i] = new IncomingChatlet(obj.toString(0));
		}
		return chatlets;
	}

	/**
	 * Resolves each room id through base.byId and keeps the order of the ids, so the result has
	 * one entry per id stored for the alias.
	 */
	@Override
	public Room[] roomByAlias(String alias) {
		String roomids[] = data.roomidsByAlias(alias);
		Room rooms[] = new Room[roomids.length];
		for (int i = 0; i < rooms.length; i++)
			rooms[i] = base.byId(roomids[i]);
		return rooms;
	}

	@Override
	public Room currentRoom() {
		return base.currentRoom();
	}

	@Override
	public Room p2p(String email) {
		return base.p2p(email);
	}

	@Override
	public Room byId(String roomid) {
		return base.byId(roomid);
	}

	@Override
	public Room create() {
		return base.create();
	}

	@Override
	public Chatlet currentChatlet() {
		return base.currentChatlet();
	}

	@Override
	public Chatlet chatletById(String formid) {
		return base.chatletById(formid);
	}

	@Override
	public Chatlet raw(String data) {
		return base.raw(data);
	}

	@Override
	public Reply currentReply() {
		return base.currentReply();
	}

	@Override
	public Event currentEvent() {
		return base.currentEvent();
	}

	@Override
	public String[] currentKeywordParams() {
		return base.currentKeywordParams();
	}

	@Override
	public String[] currentChatletAlias() {
		return base.currentChatletAlias();
	}

	@Override
	public String currentRoomAlias() {
		return base.currentRoomAlias();
	}

	@Override
	public Chatlet chatletByRef(String ref) {
		return base.chatletByRef(ref);
	}

	@Override
	public Flowlet currentFlowlet() {
		return base.currentFlowlet();
	}

	@Override
	public Flowlet createFlowlet() {
		return base.createFlowlet();
	}

	@Override
	public Room[] relatedRooms(String relation) {
		return base.relatedRooms(relation);
	}

	@Override
	public Iterable<TeamchatAPI> recursiveIterate(String relationName) {
		return base.recursiveIterate(relationName);
	}

	@Override
	public String currentSenderId() {
		return base.currentSenderId();
	}

	@Override
	public Sender currentSender() {
		return base.currentSender();
	}

	@Override
	public Comment currentComment() {
		return base.currentComment();
	}

	@Override
	public Room p2p(long userID) {
		return base.p2p(userID);
	}
	
}
