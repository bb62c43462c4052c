/*
 * Posts text as Ann into one shared room and watches what the test bot's keyword handlers record.
 * PING runs a keyword, gets a pong reply and also reaches the every-message handler. Keyword
 * matching is case-sensitive for "Exact", and "add" passes the remaining words as params. Help
 * lists public keywords but not secret ones, and a reply to the help form naming a keyword runs
 * that keyword.
 */
package com.renrovik.client.service;

import static com.renrovik.client.service.ServiceFixture.ann;
import static com.renrovik.client.service.ServiceFixture.handlers;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrovik.client.sdk.TeamchatAPI;
import com.renrovik.client.sdk.chatlets.TextChatlet;
import com.renrovik.client.sdk.impl.ReplyImpl;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeywordsTest {
    /**
     * Created once before all tests and shared by both.
     */
    static String room;

    @BeforeClass
    public static void start() throws Exception {
        ServiceFixture.start();
        room = ServiceFixture.roomWithAnnAndBob("keywords");
    }

    static void say(String text) {
        ann.api.perform(ann.api.context().byId(room).post(new TextChatlet(text)));
    }

    @Test
    public void keywordsParamsAndEveryMessage() throws Exception {
        say("PING");
        handlers.seen.await("ping " + room);
        // Ann's own handler records the bot's pong as "room sender: raw".
        ann.seen.await(room + " bot@example.com: pong");
        handlers.seen.await("msg " + room + " PING");

        // Awaiting the later "add" line first gives the lowercase "exact" message time to be
        // handled before checking that it fired nothing.
        say("exact");
        say("add 2 pens");
        // The words after the keyword arrive as the params list [2 pens].
        handlers.seen.await("add [2 pens] " + room);
        assertFalse(handlers.seen.saw("Exact " + room));
        say("Exact");
        handlers.seen.await("Exact " + room);
    }

    @Test
    public void helpListsPublicKeywordsAndAClickRunsOne() throws Exception {
        say("help");
        // The help reply is a JSON chatlet, so its raw text starts with "{".
        String help = ann.seen.await(room + " bot@example.com: {");
        assertTrue(help.contains("Answers pong") && help.contains("Exact"));
        assertFalse(help.contains("secret"));

        // The form id is parsed from the JSON part of the recorded line, after the "room sender: "
        // prefix.
        String formid = new JSONObject(help.substring(help.indexOf('{'))).getString("formid");
        TeamchatAPI a = ann.api;
        // Replying "ping" in the resp field of the help form runs the ping keyword as if it had
        // been typed.
        a.perform(a.context().byId(room).reply(new ReplyImpl(formid).addField("resp", "ping")));
        handlers.seen.await("ping " + room);
    }
}
