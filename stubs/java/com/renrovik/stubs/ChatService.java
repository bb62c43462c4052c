/*
 * Stand-in of the chat service, for local runs and tests only: it is not the service. It serves
 * the gateway (/GatewayAPI2/rest), the event stream (/api/events) and the chatlet fetch
 * (/chatlets2/api/form) on 127.0.0.1 port 80, the same and the upload helpers (/EChatUtils) over
 * HTTPS on port 443, and S3 (an in-memory s3proxy) over HTTPS on port 9443, over the state kept by
 * ServiceState. The TLS key of both is made with keytool on first start (target/tls.p12).
 */
package com.renrovik.stubs;

import com.renrovik.stubs.ServiceState.Refused;
import com.renrovik.stubs.ServiceState.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.json.JSONObject;

public class ChatService {

    static final String BUCKET = "renrovik.com";
    static final String S3_ENDPOINT = "https://127.0.0.1:9443";
    private static final String KEY_PASSWORD = "changeit";
    private static ChatService running;

    public final ServiceState state;
    public final BlobStore s3;

    public ChatService(String usersFile, String keystore) throws Exception {
        state = new ServiceState(usersFile);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        // The jclouds transient provider keeps objects in memory only, so stored files vanish when
        // the JVM ends, unlike real S3, which keeps them.
        s3 = ContextBuilder.newBuilder("transient").credentials("identity", "credential")
                .build(BlobStoreContext.class).getBlobStore();
        // No request signature is checked here, so any access keys work, whereas real S3 rejects
        // requests that are not signed with valid credentials.
        S3Proxy proxy = S3Proxy.builder().blobStore(s3).secureEndpoint(URI.create(S3_ENDPOINT))
                .keyStore(keystore, KEY_PASSWORD).awsAuthentication(AuthenticationType.NONE, null, null).build();
        proxy.start();
        while (!"STARTED".equals(proxy.getState()))
            Thread.sleep(10);
        s3.createContainerInLocation(null, BUCKET);
    }

    /** Makes the TLS key for localhost and 127.0.0.1 with the JDK's keytool when it is missing. */
    private static void makeKeystore(String keystore) throws Exception {
        if (new File(keystore).exists())
            return;
        new File(keystore).getAbsoluteFile().getParentFile().mkdirs();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore,
                "-storetype", "PKCS12", "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD, "-alias", "localhost",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, KEY_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEY_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** The stand-in of this JVM, started on first use. */
    public static synchronized ChatService startOnce() throws Exception {
        if (running == null) {
            String keystore = System.getProperty("chatservice.keystore", "target/tls.p12");
            makeKeystore(keystore);
            running = new ChatService(System.getProperty("chatservice.users", "stubs/users.json"), keystore);
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("Chat service stand-in listening on http://127.0.0.1:80 and https://127.0.0.1:443,"
                + " S3 on " + S3_ENDPOINT + " (endpoint setting: localhost)");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null)
            return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String body(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/GatewayAPI2/rest/")) {
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                p.putAll(form(body(ex.getRequestBody())));
                User u = state.byApiKey(ex.getRequestHeaders().getFirst("apikey"));
                send(ex, 200, gateway(ex.getRequestMethod(), path.substring("/GatewayAPI2/rest".length()), p, u).toString());
            } else if (path.equals("/api/events")) {
                stream(ex);
            } else if (path.startsWith("/EChatUtils/")) {
                if (state.byAuthorization(ex.getRequestHeaders().getFirst("Authorization")) == null)
                    throw new Refused(401, "not logged in");
                send(ex, 200, uploadHelper(path, form(ex.getRequestURI().getRawQuery())));
            } else if (path.startsWith("/chatlets2/api/form/")) {
                if (state.byAuthorization(ex.getRequestHeaders().getFirst("Authorization")) == null)
                    throw new Refused(401, "not logged in");
                send(ex, 200, state.chatletParams(path.substring("/chatlets2/api/form/".length())).toString());
            } else {
                send(ex, 404, new JSONObject().put("error", "no such path: " + path).toString());
            }
        } catch (Refused r) {
            send(ex, r.status, new JSONObject().put("error", r.getMessage()).toString());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new JSONObject().put("error", String.valueOf(e)).toString());
        }
    }

    /** Short-lived S3 keys (base64 JSON), and the address at which a stored object is read back. */
    private String uploadHelper(String path, Map<String, String> p) throws Refused {
        if (path.equals("/EChatUtils/getAWSToken")) {
            JSONObject keys = new JSONObject().put("ak", "AK" + UUID.randomUUID().toString().replace("-", ""))
                    .put("sk", UUID.randomUUID().toString()).put("st", UUID.randomUUID().toString());
            return Base64.getEncoder().encodeToString(keys.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/EChatUtils/getAWSFileUrl")) {
            String bucket = p.get("bucket"), fileId = p.get("fileId");
            if (bucket == null || fileId == null || !s3.blobExists(bucket, fileId))
                throw new Refused(404, "no such file: " + fileId);
            return new JSONObject().put("url", S3_ENDPOINT + "/" + bucket + "/" + fileId).toString();
        }
        throw new Refused(404, "no such path: " + path);
    }

    private JSONObject gateway(String method, String op, Map<String, String> p, User u) throws Refused {
        switch (op) {
            case "/login":
                return state.login(u);
            case "/message":
                return state.message(u, p.get("groupid"), p.get("message"));
            case "/pmessage":
                return state.p2p(u, p.containsKey("member") ? p.get("member") : p.get("email"), p.get("message"));
            case "/rooms/private":
                return state.createRoom(u, p.get("name"), p.get("emails"), p.get("members"), p.get("welcomeMsg"));
            case "/rooms/members":
                if (method.equals("GET"))
                    return state.members(u, p.get("groupid"));
                if (method.equals("DELETE"))
                    return state.removeMember(u, p.get("groupid"), p.get("member"));
                return state.addMembers(u, p.get("groupid"), p.get("emails"), p.get("members"));
            case "/rooms/leave":
                return state.leave(u, p.get("groupid"));
            case "/rooms/close":
                return state.close(u, p.get("groupid"));
            case "/rooms/changeadmin":
                return state.changeAdmin(u, p.get("groupid"), p.get("member"));
            default:
                throw new Refused(404, "no such operation: " + op);
        }
    }

    /**
     * Sends the welcome, then every event of the user's rooms dated after 'after', then new ones as
     * they come; an empty line each second keeps the connection alive until the client closes it.
     */
    private void stream(HttpExchange ex) throws Exception {
        User u = state.byAuthorization(ex.getRequestHeaders().getFirst("Authorization"));
        if (u == null)
            throw new Refused(401, "not logged in");
        long after = 0;
        String a = form(ex.getRequestURI().getRawQuery()).get("after");
        if (a != null)
            after = Long.parseLong(a);
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            out.write("data:{\"type\":\"welcome\"}\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (true) {
                List<JSONObject> events = state.eventsAfter(u, after, 1000);
                StringBuilder lines = new StringBuilder();
                for (JSONObject e : events) {
                    lines.append("data:").append(e.toString()).append('\n');
                    after = Math.max(after, e.getLong("date"));
                }
                out.write((lines.length() == 0 ? "\n" : lines.toString()).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException closedByClient) {
        }
    }
}
