package com.renrovik.client.service;

import com.renrovik.client.annotations.OnMsg;
import com.renrovik.client.sdk.TeamchatAPI;

/** A person of the stand-in's users file, acting through the SDK with their own key. */
public class Person {
    public final Recorder seen = new Recorder();
    public final TeamchatAPI api;

    public Person(String key) throws Exception {
        api = ServiceFixture.receiving(key, this);
    }

    @OnMsg
    public void message(TeamchatAPI api) {
        seen.add(api.context().currentRoom().getId() + " " + api.context().currentSender().getEmail() + ": "
                + api.context().currentChatlet().raw());
    }
}
