package com.renrovik.client.service;

import static com.renrovik.client.service.ServiceFixture.ann;
import static com.renrovik.client.service.ServiceFixture.bot;
import static com.renrovik.client.service.ServiceFixture.handlers;
import static org.junit.Assert.assertTrue;

import com.renrovik.client.sdk.Room;
import com.renrovik.client.sdk.TeamchatAPI;
import com.renrovik.client.sdk.chatlets.SimpleJsonChatlet;
import com.renrovik.client.sdk.impl.TeamchatAPIImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class MemberEventsTest {

    @BeforeClass
    public static void start() throws Exception {
        ServiceFixture.start();
    }

    @Test
    public void memberEventReachesOnEvent() throws Exception {
        // Room creation already adds Ann and Bob, so no other action is needed to produce the
        // event.
        String room = ServiceFixture.roomWithAnnAndBob("events");
        handlers.seen.await("event MEMBER_ADDED " + room);
    }

    @Test
    public void botAddedMemberLeftAndSharedFileReachTheirHandlers() throws Exception {
        TeamchatAPI a = ann.api;
        Room room = a.context().create().setName("ann's room").add("100");
        a.perform(room);
        handlers.seen.await("botadded " + room.getId() + " bot@example.com");

        a.perform(a.context().byId(room.getId()).add("carol@example.com"));
        handlers.seen.await("added " + room.getId() + " carol@example.com");

        // Media entry with MIME type, name, URL and size, placed in the content's media array.
        JSONObject media = new JSONObject().put("fileMime", "text/plain").put("fileName", "notes.txt")
                .put("fileUrl", "http://files.example/notes.txt").put("size", "12 B");
        // A primary chatlet whose latestAction is "share" is what reaches the file handler,
        // recorded with the file's name and URL.
        a.perform(a.context().byId(room.getId()).post(new SimpleJsonChatlet().updateKey("type", "primary")
                .updateKey("latestAction", "share").updateKey("content", new JSONObject().put("media", new JSONArray().put(media)))));
        handlers.seen.await("file notes.txt http://files.example/notes.txt in " + room.getId());

        // Ann leaving is recorded with her email as the member who left.
        a.leaveRoom(a.context().byId(room.getId()));
        handlers.seen.await("left " + room.getId() + " ann@example.com");
    }

    @Test
    public void botAddedAloneWithoutAnInfoBlockReachesOnBotAdded() {
        ((TeamchatAPIImpl) bot).onEvent(new JSONObject().put("type", "joined").put("roomId", "room-solo").put("sender", "101")
                .put("text", "Ann added the bot").put("date", 1L).put("replacements", new JSONObject().put("target", "100")));
        // onEvent is called directly on this thread, so the record can be checked at once with saw
        // instead of await.
        assertTrue(handlers.seen.saw("botadded room-solo"));
    }
}
