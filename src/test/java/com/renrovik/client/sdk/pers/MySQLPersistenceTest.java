/*
 * Runs MySQLPersistence against a local MariaDB, with each test using a random bot key so that
 * runs do not collide. A round trip writes config and data through one persistence, then reads
 * them through a fresh one on a new factory. It does this for the pooled factory, the simple
 * factory and a pool built from a properties file. Other tests check that a save refused by a
 * read-only pool throws and leaves the stored value unchanged. They also check that TableCreator
 * still creates its table after a first call that had no connection.
 */
package com.renrovik.client.sdk.pers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrovik.client.sdk.TeamchatAPI;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;

/** Needs MariaDB with database tc and user tcuser/tcpass on this machine (.ci/mariadb makes them). */
public class MySQLPersistenceTest {

    /**
     * A Supplier is used so each persistence gets its own new factory, and the reads below must
     * come from the database rather than from objects held in memory.
     */
    private static void roundTrip(Supplier<ConnectionFactory> factory) {
        String key = "bot-" + UUID.randomUUID();
        TeamchatAPI api = TeamchatAPI.withCustomPersistence(new MySQLPersistence(factory.get(), key)).setAuthenticationKey(key);
        api.data().addField("prefs", "color", "blue");
        api.data().addRow("orders", new String[] {"pen", "2"});
        api.userData().updateAlias("F1", "order");
        api.userData().updateToken("tok");

        // No authentication key is set here, so getAuthKey must return the key saved by the first
        // API.
        TeamchatAPI again = TeamchatAPI.withCustomPersistence(new MySQLPersistence(factory.get(), key));
        assertEquals(key, again.userData().getAuthKey());
        assertEquals("tok", again.userData().getToken());
        assertArrayEquals(new String[] {"order"}, again.userData().getAlias("F1"));
        assertEquals("blue", again.data().getField("prefs", "color"));
        assertArrayEquals(new String[] {"pen", "2"}, again.data().getRows("orders").get(0));
    }

    @Test
    public void configAndDataReadBackOverEachConnectionFactory() throws Exception {
        // The two factories take arguments in different orders: host, user, password, database for
        // the pool, and host, database, user, password for the simple factory.
        roundTrip(() -> new PooledConnectionFactory("127.0.0.1", "tcuser", "tcpass", "tc"));
        roundTrip(() -> new SimpleConnectionFactory("127.0.0.1", "tc", "tcuser", "tcpass"));

        // The properties file gives the connection plus pool settings: at most 2 connections, each
        // checked with SELECT 1 on borrow.
        File props = Files.createTempFile("db", ".properties").toFile();
        try (FileWriter w = new FileWriter(props)) {
            w.write("dbhost=127.0.0.1\nusername=tcuser\npassword=tcpass\ndbname=tc\nmaxTotal=2\ntestOnBorrow=true\nvalidationQuery=SELECT 1\n");
        }
        // The Supplier cannot throw checked exceptions, so construction failures are rethrown
        // unchecked.
        roundTrip(() -> {
            try {
                return new PooledConnectionFactory(props.getPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static PooledConnectionFactory pool() {
        return new PooledConnectionFactory("127.0.0.1", "tcuser", "tcpass", "tc");
    }

    @Test
    public void aSaveTheDatabaseRefusesIsThrown() {
        String key = "bot-" + UUID.randomUUID();
        // The first save, with a=1, goes through a writable pool.
        new MySQLPersistence(pool(), key).updateData(new JSONObject().put("a", 1));
        Properties p = new Properties();
        p.put("dbhost", "127.0.0.1");
        p.put("username", "tcuser");
        p.put("password", "tcpass");
        p.put("dbname", "tc");
        // Connections from this pool are read-only, so the update with a=2 is expected to fail.
        p.put("defaultReadOnly", "true");
        try {
            new MySQLPersistence(new PooledConnectionFactory(p), key).updateData(new JSONObject().put("a", 2));
            fail("a refused save went unreported");
        } catch (RuntimeException expected) {
        }
        // A fresh writable persistence still reads a=1, showing the refused save changed nothing.
        assertEquals(1, new MySQLPersistence(pool(), key).data().getInt("a"));
    }

    @Test
    public void aTableNotCreatedForWantOfAConnectionIsCreatedByTheNextCall() throws Exception {
        PooledConnectionFactory pool = pool();
        try (Connection c = pool.getConnection(); Statement st = c.createStatement()) {
            // Dropping the table first makes sure its presence at the end comes from ensureTable.
            st.executeUpdate("DROP TABLE IF EXISTS tablecreator_test");
        }
        // A one-element array lets the anonymous factory read a flag that the test flips later.
        boolean[] connected = {false};
        TableCreator tables = new TableCreator(new ConnectionFactory() {
            public Connection getConnection() {
                // Returns null until the flag is set, so the first ensureTable has no connection.
                return connected[0] ? pool.getConnection() : null;
            }

            public void shutdown() {
            }
        }, "CREATE TABLE tablecreator_test (id INT)");
        // The first call is expected to fail with NullPointerException; the second call must still
        // create the table, so that failure must not mark it as created.
        try {
            tables.ensureTable();
        } catch (NullPointerException expected) {
        }
        connected[0] = true;
        tables.ensureTable();
        try (Connection c = pool.getConnection(); ResultSet rs = c.getMetaData().getTables(null, null, "tablecreator_test", null)) {
            assertTrue(rs.next());
        }
    }
}
