/*
 * Posts rich media chatlets as the bot into a shared room, each upload from a different source
 * type. It then checks what Ann's recorded stream shows: mime type, size, and an address that
 * serves back exactly the posted bytes. A second test expects a failed upload to throw and to
 * leave nothing in the room.
 */
package com.renrovik.client.service;

import static com.renrovik.client.service.ServiceFixture.ann;
import static com.renrovik.client.service.ServiceFixture.bot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.renrovik.client.sdk.chatlets.RichmediaChatlet;
import com.renrovik.client.sdk.chatlets.RichmediaChatlet.UploadType;
import com.renrovik.client.sdk.chatlets.TextChatlet;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class UploadTest {
    /**
     * The content of every upload. It is 19 bytes long, so the expected size reads 19 B, and the
     * mime check expects it to pass as image/png.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R', 1, 2, 3};
    /**
     * Set once before the tests and shared by both.
     */
    static String room;

    @BeforeClass
    public static void start() throws Exception {
        ServiceFixture.start();
        room = ServiceFixture.roomWithAnnAndBob("media");
    }

    /** Posts the upload; returns the file's address as the chatlet in the room gives it, after checking mime type, size and bytes. */
    private static String share(String source, UploadType type, String name) throws Exception {
        bot.perform(bot.context().byId(room).post(new RichmediaChatlet().upload(source, type, name)));
        // The awaited line is Ann's record of the posted chatlet, and its JSON starts at the first
        // brace.
        String line = ann.seen.await("\"fileName\":\"" + name + "\"");
        JSONObject c = new JSONObject(line.substring(line.indexOf('{')));
        assertEquals("image/png", c.getString("fileMime"));
        assertEquals(PNG.length + " B", c.getString("fileSize"));
        // The address arrives URL-encoded inside the chatlet and has to be decoded before it can
        // be opened.
        String url = URLDecoder.decode(c.getString("fileUrl"), StandardCharsets.UTF_8);
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
        return url;
    }

    @Test
    public void eachSourceIsStoredInS3AndShared() throws Exception {
        File file = Files.createTempDirectory("up").resolve("pic.png").toFile();
        Files.write(file.toPath(), PNG);
        String stored = share(file.getPath(), UploadType.FILE_PATH, "from-path.png");
        // Uploads again from the address the first upload was stored at, so the HTTP source reads
        // from the store itself.
        share(stored, UploadType.HTTP_URL, "from-url.png");
        share(Base64.getEncoder().encodeToString(PNG), UploadType.BASE64String, "from-base64.png");

        // A server that sends no Content-Length (chunked): the size is the count of bytes sent.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            // A length of 0 makes the JDK server send the body chunked. Port 0 above let the
            // system pick a free port, which is read back for the URL.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(PNG);
            }
        });
        chunked.start();
        share("http://127.0.0.1:" + chunked.getAddress().getPort() + "/pic.png", UploadType.HTTP_URL, "from-chunked.png");
        chunked.stop(0);
    }

    @Test
    public void failingUploadThrowsAndPostsNothing() throws Exception {
        try {
            bot.perform(bot.context().byId(room).post(new RichmediaChatlet().upload("/no/such/file.png", UploadType.FILE_PATH, "missing.png")));
            // fail throws an AssertionError, which is not a RuntimeException, so the catch below
            // cannot swallow it.
            fail("upload of a missing file went through");
        } catch (RuntimeException expected) {
        }
        bot.perform(bot.context().byId(room).post(new TextChatlet("after the failed upload")));
        // Waiting for this marker gives Ann's stream time to show anything the failed call might
        // have posted.
        ann.seen.await("after the failed upload");
        assertFalse(ann.seen.saw("missing.png"));
    }
}
