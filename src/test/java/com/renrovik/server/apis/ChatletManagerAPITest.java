/*
 * Checks that the chatlet API places the request path under /chatlets2 and keeps the given query.
 * On a GET request it must append v=1.1 and then the passed params after that query, giving
 * after=5&v=1.1&team=t1.
 */
package com.renrovik.server.apis;

import static org.junit.Assert.assertEquals;

import com.renrovik.server.apis.impl.ChatletAPIImpl;

import java.net.URI;
import java.util.Map;

import org.junit.Test;

public class ChatletManagerAPITest {

    @Test
    public void queryAndParamsReachTheRequestAddress() throws Exception {
        ChatletManagerAPI api = new ChatletAPIImpl(Constants.getConstants("localhost"), null);
        URI uri = api.getURI("/api/form", "after=5");
        assertEquals("/chatlets2/api/form", uri.getPath());
        assertEquals("after=5", uri.getQuery());
        URI sent = api.createGetRequest(uri, Map.of("team", "t1"), "token", "7").getURI();
        assertEquals("after=5&v=1.1&team=t1", sent.getQuery());
    }
}
