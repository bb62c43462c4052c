package com.renrovik.client.service;

import com.renrovik.client.sdk.Room;
import com.renrovik.client.sdk.TeamchatAPI;
import com.renrovik.client.sdk.impl.TeamchatAPIImpl;
import com.renrovik.stubs.ChatService;

import java.nio.file.Files;

/** The chat service stand-in of this JVM, the test bot and two people, started once. */
public class ServiceFixture {
    static ChatService service;
    static TeamchatAPI bot;
    static TestBot handlers;
    static Person ann, bob;

    static TeamchatAPI api(String key) throws Exception {
        return TeamchatAPIImpl.fromAuthKey(key, Files.createTempDirectory("tc").toString()).setEndPoint("localhost");
    }

    /** Starts receiving for the handler and waits for the stream's welcome. */
    static TeamchatAPI receiving(String key, Object handler) throws Exception {
        StatusRecorder status = new StatusRecorder();
        TeamchatAPIImpl api = (TeamchatAPIImpl) api(key);
        api.setStatusCallback(status);
        api.startReceivingEvents(handler);
        status.await("welcome");
        return api;
    }

    static synchronized void start() throws Exception {
        if (service != null)
            return;
        service = ChatService.startOnce();
        handlers = new TestBot();
        bot = receiving("bot-key", handlers);
        ann = new Person("ann-key");
        bob = new Person("bob-key");
    }

    /** A new room of the bot with Ann and Bob; waits until the bot saw them join. */
    static String roomWithAnnAndBob(String name) throws Exception {
        Room room = bot.context().create().setName(name).add("ann@example.com").add("102");
        bot.perform(room);
        handlers.seen.await("added " + room.getId() + " ann@example.com bob@example.com");
        return room.getId();
    }
}
