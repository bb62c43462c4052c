/*
 * Tests that BotData and UserData written through one TeamchatAPIImpl on a temp directory are read
 * back by a second instance on the same directory. It also tests that concurrent updates from two
 * threads are all kept.
 */
package com.renrovik.client.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renrovik.client.sdk.impl.TeamchatAPIImpl;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class BotDataTest {

    @Test
    public void dataAndConfigSurviveReopeningTheFile() throws Exception {
        // A fresh temp directory keeps stored state from carrying over between runs.
        String dir = Files.createTempDirectory("tc").toString();
        TeamchatAPI api = TeamchatAPIImpl.fromAuthKey("key-1", dir);
        BotData d = api.data();
        d.addField("prefs", "color", "blue");
        d.addField("prefs", "size", "L");
        // Only size is removed, so color survives, showing that removal works per key.
        d.removeField("prefs", "size");
        d.addRow("orders", new String[] {"pen", "2"});
        d.addRow("orders", new String[] {"ink", "5"});
        d.addToField("counts", "visits", 2);
        // addToField adds to the stored number: 2 then 3 gives 5, which getField reads back as the
        // string "5".
        d.addToField("counts", "visits", 3);
        UserData u = api.userData();
        u.updateAlias("F1", "order");
        // The repeated F1 alias is expected to be stored once, so getAlias gives one entry while
        // order maps to both F1 and F2.
        u.updateAlias("F1", "order");
        u.updateAlias("F2", "order");
        u.updateRoomAlias("R1", "team");
        u.updateLastMsgTimestamp("1000");
        // 900 is earlier than 1000 and must not replace it, while 2000 later does.
        u.updateLastMsgTimestamp("900");

        // Same key and directory, so the second instance has to load what the first one stored.
        TeamchatAPI again = TeamchatAPIImpl.fromAuthKey("key-1", dir);
        BotData d2 = again.data();
        assertEquals("blue", d2.getField("prefs", "color"));
        assertNull(d2.getField("prefs", "size"));
        List<String[]> rows = d2.getRows("orders");
        assertEquals(2, rows.size());
        assertArrayEquals(new String[] {"ink", "5"}, rows.get(1));
        assertEquals("5", d2.getField("counts", "visits"));
        UserData u2 = again.userData();
        assertEquals("key-1", u2.getAuthKey());
        assertArrayEquals(new String[] {"order"}, u2.getAlias("F1"));
        assertEquals(2, u2.formidsByAlias("order").length);
        assertEquals("R1", again.context().roomByAlias("team")[0].getId());
        assertEquals("1000", u2.getLastMsgTimestamp());
        u2.updateLastMsgTimestamp("2000");
        assertEquals("2000", u2.getLastMsgTimestamp());
    }

    @Test
    public void changesFromTwoThreadsAreAllKept() throws Exception {
        UserData u = TeamchatAPIImpl.fromAuthKey("key-2", Files.createTempDirectory("tc").toString()).userData();
        // This thread plays the event stream, writing timestamps 2000 to 2299 while the main
        // thread adds 300 aliases. A lost update would drop an alias or the final timestamp.
        Thread stream = new Thread(() -> {
            for (int i = 0; i < 300; i++)
                u.updateLastMsgTimestamp(String.valueOf(2000 + i));
        });
        stream.start();
        for (int i = 0; i < 300; i++)
            u.updateAlias("F" + i, "order");
        stream.join();
        assertEquals(300, u.formidsByAlias("order").length);
        assertEquals("2299", u.getLastMsgTimestamp());
    }
}
