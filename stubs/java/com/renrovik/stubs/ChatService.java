/*
 * Stand-in of the chat service, for local runs and tests only: it is not the service. It serves
 * the gateway (/GatewayAPI2/rest), the event stream (/api/events) and the chatlet fetch
 * (/chatlets2/api/form) on 127.0.0.1 port 80, over the state kept by ServiceState.
 */
package com.renrovik.stubs;

import com.renrovik.stubs.ServiceState.Refused;
import com.renrovik.stubs.ServiceState.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ChatService {

    private static ChatService running;

    public final ServiceState state;
    private final HttpServer http;

    public ChatService(String usersFile, int port) throws Exception {
        state = new ServiceState(usersFile);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** The stand-in of this JVM, started on port 80 on first use. */
    public static synchronized ChatService startOnce() throws Exception {
        if (running == null)
            running = new ChatService(System.getProperty("chatservice.users", "stubs/users.json"), 80);
        return running;
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("Chat service stand-in listening on http://127.0.0.1:80 (endpoint setting: localhost)");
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
