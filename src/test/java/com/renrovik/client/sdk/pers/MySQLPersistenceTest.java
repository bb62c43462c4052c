package com.renrovik.client.sdk.pers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renrovik.client.sdk.TeamchatAPI;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.Test;

/** Needs MariaDB with database tc and user tcuser/tcpass on this machine (.ci/mariadb makes them). */
public class MySQLPersistenceTest {

    private static void roundTrip(Supplier<ConnectionFactory> factory) {
        String key = "bot-" + UUID.randomUUID();
        TeamchatAPI api = TeamchatAPI.withCustomPersistence(new MySQLPersistence(factory.get(), key)).setAuthenticationKey(key);
        api.data().addField("prefs", "color", "blue");
        api.data().addRow("orders", new String[] {"pen", "2"});
        api.userData().updateAlias("F1", "order");
        api.userData().updateToken("tok");

        TeamchatAPI again = TeamchatAPI.withCustomPersistence(new MySQLPersistence(factory.get(), key));
        assertEquals(key, again.userData().getAuthKey());
        assertEquals("tok", again.userData().getToken());
        assertArrayEquals(new String[] {"order"}, again.userData().getAlias("F1"));
        assertEquals("blue", again.data().getField("prefs", "color"));
        assertArrayEquals(new String[] {"pen", "2"}, again.data().getRows("orders").get(0));
    }

    @Test
    public void configAndDataReadBackOverEachConnectionFactory() throws Exception {
        roundTrip(() -> new PooledConnectionFactory("127.0.0.1", "tcuser", "tcpass", "tc"));
        roundTrip(() -> new SimpleConnectionFactory("127.0.0.1", "tc", "tcuser", "tcpass"));

        File props = Files.createTempFile("db", ".properties").toFile();
        try (FileWriter w = new FileWriter(props)) {
            w.write("dbhost=127.0.0.1\nusername=tcuser\npassword=tcpass\ndbname=tc\nmaxTotal=2\ntestOnBorrow=true\nvalidationQuery=SELECT 1\n");
        }
        roundTrip(() -> {
            try {
                return new PooledConnectionFactory(props.getPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
