/*
 * Provides a Context for code running outside any incoming message: each current-item lookup
 * returns null, while rooms, chatlets and flowlets are made locally. Rooms are new RoomImpl
 * objects that hold only an id, a user id or an email. chatletByRef is the one method here that
 * calls the server, using the endpoint and user token of the TeamchatAPI passed in.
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
import com.renrovik.client.sdk.chatlets.IncomingChatlet;
import com.renrovik.client.sdk.chatlets.ReferencedChatlet;
import com.renrovik.client.utils.DependencyResolver;
import com.renrovik.server.apis.ChatletAPI;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class NoContextImpl implements Context {

    /**
     * Seeded with the clock in milliseconds at construction. createFlowlet increments before use,
     * so a seed of 1000 gives ids 1001, 1002 and so on, distinct within this instance even across
     * threads.
     */
    AtomicLong flowletId = new AtomicLong(System.currentTimeMillis());
    private TeamchatAPI api;
    private DependencyResolver dependencyResolver = new DependencyResolver();

    public NoContextImpl(TeamchatAPI api){
        this.api = api;
    }

    @Override
    public Room p2p(String email) {
        return new RoomImpl(email, true);
    }

    @Override
    public Room byId(String roomid) {
        return new RoomImpl(roomid);
    }

    @Override
    public Room create() {
        // A null id gives a non-p2p room with no id yet; RoomImpl.setId can fill it in later.
        return new RoomImpl(null);
    }

    @Override
    public Chatlet chatletById(String formid) {
        // Wraps only the form id, so the resulting chatlet carries no other fields.
        JSONObject job = new JSONObject();
        job.put("formid", formid);
        return new IncomingChatlet(job.toString());
    }

    @Override
    public Chatlet raw(String data) {
        return new IncomingChatlet(data);
    }

    @Override
    public Room currentRoom() {
        return null;
    }

    @Override
    public Chatlet currentChatlet() {
        return null;
    }

    @Override
    public Reply currentReply() {
        return null;
    }

    @Override
    public Event currentEvent() {
        return null;
    }

    @Override
    public String[] currentKeywordParams() {
        return null;
    }

    @Override
    public String[] currentChatletAlias() {
        return null;
    }

    @Override
    public String currentRoomAlias() {
        return null;
    }

    @Override
    public Chatlet chatletByRef(String formid) {
        // Expects the server reply at response.success.<formid>.params; any failure in the call or
        // along that path is printed and yields null.
        ChatletAPI chatletAPI = dependencyResolver.getServerAPIFactory(api.getEndpoint()).createChatletAPI();
        try {
            String rs = chatletAPI.getChatletById(formid, api.userData().getToken(), api.userData().getUserId());
            JSONObject job = new JSONObject(rs);
            return new ReferencedChatlet(
                    job.getJSONObject("response")
                    .getJSONObject("success")
                    .getJSONObject(formid)
                    .getJSONObject("params")
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Flowlet currentFlowlet() {
        return null;
    }

    @Override
    public Flowlet createFlowlet() {
        // Uses the same data and chatlets shape that the FlowletImpl constructor reads, with both
        // empty.
        JSONObject data = new JSONObject();
        data.put("data", new JSONObject());
        data.put("chatlets", new JSONObject());
        return new FlowletImpl(String.valueOf(flowletId.incrementAndGet()), data);
    }

    @Override
    public Room[] relatedRooms(String relation) {
        return null;
    }

    @Override
    public Iterable<TeamchatAPI> recursiveIterate(String relationName) {
        return null;
    }

    @Override
    public Chatlet[] chatletByAlias(String alias) {
        return null;
    }

    @Override
    public Room[] roomByAlias(String alias) {
        return null;
    }

    @Override
    public String currentSenderId() {
        return null;
    }

    @Override
    public Sender currentSender() {
        return null;
    }

    @Override
    public Comment currentComment() {
        return null;
    }

    @Override
    public Room p2p(long userId) {
        // Makes a p2p room keyed by user id, with no room id.
        return new RoomImpl(userId);
    }

}
