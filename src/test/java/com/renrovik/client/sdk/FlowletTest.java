/*
 * Round-trips a flowlet through its stored JSON and checks that the loaded copy keeps its params,
 * its list param and its chatlet. It also checks that changing a param updates the chatlet queued
 * for resending.
 */
package com.renrovik.client.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renrovik.client.sdk.chatlets.SimpleJsonChatlet;
import com.renrovik.client.sdk.impl.FlowletImpl;
import com.renrovik.client.sdk.impl.NoContextImpl;
import com.renrovik.client.sdk.impl.RoomImpl;

import org.json.JSONObject;
import org.junit.Test;

public class FlowletTest {

    @Test
    public void storedFlowletLoadsBackWithParamsAndChatlets() {
        Flowlet f = new NoContextImpl(null).createFlowlet();
        f.setParam("status", "open").addToList("items", "a").addToList("items", "b");
        f.setChatlet("main", new SimpleJsonChatlet().updateKey("status", "open"), new RoomImpl("R1"));

        // Printing to text and parsing again means the loaded flowlet shares no object with the
        // first one.
        JSONObject stored = new JSONObject(((FlowletImpl) f).data().toString(0));
        FlowletImpl back = new FlowletImpl(f.id(), stored);
        assertEquals("open", back.getParam("status"));
        assertArrayEquals(new String[] {"a", "b"}, back.listparam("items"));
        // After status changes to "closed", the chatlet to resend must still target room R1 and
        // carry the new value in its raw JSON.
        back.setParam("status", "closed");
        FlowletImpl.ChatletData resent = back.chatletsToResend().iterator().next();
        assertEquals("R1", resent.room);
        assertEquals("closed", new JSONObject(resent.c.raw()).getString("status"));
    }
}
