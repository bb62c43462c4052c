/*
 * Starts the example web app on port 18080 beside the local service and checks three things from
 * Ann's recorded messages. Its bot must greet Ann in a new room, and a form POST to /post must
 * make it post the given text there. Once Jetty stops, the bot must answer nothing more.
 */
package com.renrovik.client.service;

import static com.renrovik.client.service.ServiceFixture.ann;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renrovik.client.sdk.Room;
import com.renrovik.client.sdk.chatlets.TextChatlet;
import com.renrovik.examples.WebApp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/** Needs MariaDB as for MySQLPersistenceTest. */
public class WebAppTest {

    @Test
    public void listenerRunsTheBotTheServletPostsAndStoppingEndsTheStream() throws Exception {
        ServiceFixture.start();
        Server jetty = WebApp.start(18080);
        Room room = ann.api.context().create().setName("web").add("110");
        ann.api.perform(room);
        // Posts hi every 300 ms, at most 50 times (about 15 s), until the greeting has been seen.
        for (int i = 0; i < 50 && !ann.seen.saw("webbot@example.com: Hello Ann!"); i++) {
            ann.api.perform(ann.api.context().byId(room.getId()).post(new TextChatlet("hi")));
            Thread.sleep(300);
        }
        ann.seen.await(room.getId() + " webbot@example.com: Hello Ann!");

        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:18080/post").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("room=" + room.getId() + "&text=" + URLEncoder.encode("from the servlet", StandardCharsets.UTF_8)).getBytes());
        }
        assertEquals(200, post.getResponseCode());
        ann.seen.await(room.getId() + " webbot@example.com: from the servlet");

        jetty.stop();
        // Pauses so the stop can take effect before the next hi is posted.
        Thread.sleep(1500);
        ann.api.perform(ann.api.context().byId(room.getId()).post(new TextChatlet("hi")));
        ann.seen.await(room.getId() + " ann@example.com: hi");
        // Gives a bot that is still running 3 s to answer before asserting that it did not.
        Thread.sleep(3000);
        assertFalse(ann.seen.saw("Hello Ann!"));
    }
}
