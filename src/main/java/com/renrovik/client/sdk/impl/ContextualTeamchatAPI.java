/*
 * Presents another TeamchatAPIImpl with a different Context. Each operation is forwarded to the
 * wrapped api, but context() returns the context given here. The chaining methods return this
 * wrapper, so later calls in a chain keep that context.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.BotData;
import com.renrovik.client.sdk.Context;
import com.renrovik.client.sdk.Factory;
import com.renrovik.client.sdk.Flowlet;
import com.renrovik.client.sdk.Room;
import com.renrovik.client.sdk.TeamchatAPI;

public class ContextualTeamchatAPI extends TeamchatAPIImpl {

	private Context context;
	private TeamchatAPIImpl api;




	/**
	 * base receives every forwarded call, and context is returned by context() in place of the
	 * base's own.
	 */
	public ContextualTeamchatAPI(Context context, TeamchatAPIImpl base) {
		super();
		this.context = context;
		this.api = base;
	}




	/**
	 * Returns this wrapper rather than the result of the wrapped call, so a chain such as
	 * startReceivingEvents(...).context() still sees the wrapped context.
	 */
	@Override
	public TeamchatAPIImpl startReceivingEvents(Object callback) {
		api.startReceivingEvents(callback);
		return this;
	}

	@Override
	public TeamchatAPIImpl stopReceivingEvents() {
		api.stopReceivingEvents();
		return this;
	}

	@Override
	public TeamchatAPIImpl perform(Room room) {
		api.perform(room);
		return this;
	}

	@Override
	public Factory objects() {
		return api.objects();
	}

	@Override
	public Context context() {
		return this.context;
	}

	@Override
	public BotData data() {
		return api.data();
	}

	@Override
	public void addAlias(String group, String alias) {
		api.addAlias(group, alias);
	}
	
	@Override
	public TeamchatAPI updateFlowlet(Flowlet flowlet) {
		api.updateFlowlet(flowlet);
		return this;
	}

	@Override
	public TeamchatAPI leaveRoom(Room room) throws Exception {
		api.leaveRoom(room);
		return this;
	}
	
	@Override
	public TeamchatAPI closeRoom(Room room) throws Exception {
		api.closeRoom(room);
		return this;
	}

	@Override
	public TeamchatAPI removeMember(String email, Room room) throws Exception {
		api.removeMember(email,room);
		return this;
	}

	@Override
	public TeamchatAPI changeAdminTo(String email, Room room) throws Exception {
		api.changeAdminTo(email,room);
		return this;
	}




}
