/*
 * Stand-in of the chat service, for local runs and tests only: it is not the service. It keeps
 * users, rooms, messages and chatlets in memory and answers the gateway, the event stream and the
 * chatlet fetch the way the SDK calls them.
 */
package com.renrovik.stubs;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service's state. Every method that changes it is synchronized; new events wake the open
 * event streams.
 */
public class ServiceState {

    /** A refusal: the gateway answers it with this HTTP status and an error body. */
    public static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class User {
        String apiKey, userId, email, name;

        JSONObject json() {
            return new JSONObject().put("userId", userId).put("email", email).put("name", name);
        }
    }

    static class Room {
        String id, name, admin;
        boolean p2p, closed;
        Set<String> members = new LinkedHashSet<>();
    }

    /** A stored event, rendered for each recipient when it is streamed. */
    static class Event {
        long date;
        String type, roomId, actor, text, id;
        List<String> users = new ArrayList<>();
        Set<String> recipients = new LinkedHashSet<>();
    }

    private final Map<String, User> byKey = new HashMap<>();
    private final Map<String, User> byId = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, JSONObject> chatlets = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong();
    private long lastDate;

    public ServiceState(String usersFile) throws Exception {
        JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(usersFile)), "UTF-8"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            User user = new User();
            user.apiKey = u.getString("apiKey");
            user.userId = u.getString("userId");
            user.email = u.getString("email");
            user.name = u.getString("name");
            byKey.put(user.apiKey, user);
            byId.put(user.userId, user);
        }
    }

    private String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    User byApiKey(String key) throws Refused {
        User u = key == null ? null : byKey.get(key);
        if (u == null)
            throw new Refused(401, "unknown api key");
        return u;
    }

    /** The user of an "Authorization: Gupshup userId:token:echat" header, or null. */
    synchronized User byAuthorization(String header) {
        if (header == null || !header.startsWith("Gupshup "))
            return null;
        String[] parts = header.substring("Gupshup ".length()).split(":");
        if (parts.length < 2)
            return null;
        User u = tokens.get(parts[1]);
        return u != null && u.userId.equals(parts[0]) ? u : null;
    }

    /** Ends every session, so the next stream request of each user is refused until it logs in. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    public synchronized JSONObject login(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return new JSONObject().put("token", new JSONObject().put("token", token))
                .put("profile", new JSONObject().put("userId", u.userId).put("email", u.email).put("name", u.name));
    }

    private User userByEmailOrId(String emailOrId) throws Refused {
        String v = emailOrId.trim();
        if (byId.containsKey(v))
            return byId.get(v);
        for (User u : byId.values())
            if (u.email.equalsIgnoreCase(v))
                return u;
        throw new Refused(404, "no such user: " + v);
    }

    private List<User> users(String emails, String members) throws Refused {
        List<User> list = new ArrayList<>();
        for (String list1 : new String[] {emails, members})
            if (list1 != null)
                for (String v : list1.split(","))
                    if (!v.trim().isEmpty())
                        list.add(userByEmailOrId(v));
        return list;
    }

    private Room room(String id, User u) throws Refused {
        Room r = id == null ? null : rooms.get(id);
        if (r == null)
            throw new Refused(404, "no such room: " + id);
        if (!r.members.contains(u.userId))
            throw new Refused(403, "not a member of " + id);
        return r;
    }

    private void requireAdmin(Room r, User u) throws Refused {
        if (!u.userId.equals(r.admin))
            throw new Refused(403, "only the admin may do that");
    }

    private Event event(String type, Room r, User actor, String text) {
        Event e = new Event();
        e.type = type;
        e.roomId = r.id;
        e.actor = actor.userId;
        e.text = text;
        e.date = Math.max(System.currentTimeMillis(), lastDate + 1);
        lastDate = e.date;
        e.recipients.addAll(r.members);
        return e;
    }

    private void publish(Event e) {
        events.add(e);
        notifyAll();
    }

    private void addMembers(Room r, User actor, List<User> added) {
        Event e = null;
        for (User u : added)
            if (r.members.add(u.userId)) {
                if (e == null)
                    e = event("joined", r, actor, actor.name + " added members");
                e.users.add(u.userId);
            }
        if (e != null) {
            e.recipients.addAll(r.members);
            publish(e);
        }
    }

    public synchronized JSONObject createRoom(User u, String name, String emails, String members, String welcome) throws Refused {
        List<User> added = users(emails, members);
        Room r = new Room();
        r.id = newId("room-");
        r.name = name;
        r.admin = u.userId;
        r.members.add(u.userId);
        rooms.put(r.id, r);
        addMembers(r, u, added);
        if (welcome != null && !welcome.trim().isEmpty())
            post(r, u, welcome);
        return new JSONObject().put("_id", r.id).put("name", name);
    }

    public synchronized JSONObject addMembers(User u, String roomId, String emails, String members) throws Refused {
        Room r = room(roomId, u);
        addMembers(r, u, users(emails, members));
        return new JSONObject().put("_id", r.id);
    }

    public synchronized JSONObject members(User u, String roomId) throws Refused {
        JSONArray list = new JSONArray();
        for (String id : room(roomId, u).members)
            list.put(byId.get(id).json());
        return new JSONObject().put("members", list);
    }

    private void removeMember(Room r, User actor, String userId, String type) {
        Event e = event(type, r, actor, byId.get(userId).name + (type.equals("left") ? " left" : " was removed"));
        e.users.add(userId);
        r.members.remove(userId);
        if (userId.equals(r.admin) && !r.members.isEmpty())
            r.admin = r.members.iterator().next();
        publish(e);
    }

    public synchronized JSONObject removeMember(User u, String roomId, String member) throws Refused {
        Room r = room(roomId, u);
        requireAdmin(r, u);
        if (member == null || !r.members.contains(member))
            throw new Refused(404, "not a member: " + member);
        removeMember(r, u, member, "kicked");
        return new JSONObject().put("_id", r.id);
    }

    public synchronized JSONObject leave(User u, String roomId) throws Refused {
        Room r = room(roomId, u);
        removeMember(r, u, u.userId, "left");
        return new JSONObject().put("_id", r.id);
    }

    public synchronized JSONObject close(User u, String roomId) throws Refused {
        Room r = room(roomId, u);
        requireAdmin(r, u);
        r.closed = true;
        return new JSONObject().put("_id", r.id).put("closed", true);
    }

    public synchronized JSONObject changeAdmin(User u, String roomId, String member) throws Refused {
        Room r = room(roomId, u);
        requireAdmin(r, u);
        if (member == null || !r.members.contains(member))
            throw new Refused(404, "not a member: " + member);
        r.admin = member;
        return new JSONObject().put("_id", r.id).put("admin", member);
    }

    public synchronized JSONObject message(User u, String roomId, String text) throws Refused {
        return post(room(roomId, u), u, text);
    }

    /** Finds or makes the two-member room of u and the other user, and posts there. */
    public synchronized JSONObject p2p(User u, String emailOrId, String text) throws Refused {
        User other = userByEmailOrId(emailOrId);
        Room found = null;
        for (Room r : rooms.values())
            if (r.p2p && r.members.contains(u.userId) && r.members.contains(other.userId))
                found = r;
        if (found == null) {
            found = new Room();
            found.id = newId("room-");
            found.name = u.name + ", " + other.name;
            found.p2p = true;
            found.admin = u.userId;
            found.members.add(u.userId);
            found.members.add(other.userId);
            rooms.put(found.id, found);
        }
        JSONObject res = post(found, u, text);
        return res.put("roomId", found.id);
    }

    private JSONObject post(Room r, User u, String text) throws Refused {
        if (r.closed)
            throw new Refused(403, "room is closed: " + r.id);
        if (text == null)
            throw new Refused(400, "no message");
        String stored = text;
        JSONObject json = null;
        try {
            json = new JSONObject(text);
        } catch (Exception notJson) {
        }
        if (json != null)
            stored = chatlet(json, u).toString();
        Event e = event("message", r, u, stored);
        e.id = newId("msg-");
        publish(e);
        return new JSONObject().put("_id", e.id).put("text", stored);
    }

    private static JSONObject user(User u) {
        return new JSONObject().put("userid", u.userId).put("useremail", u.email).put("username", u.name);
    }

    /** A new chatlet is stored under a new form id; a message on a stored one acts on it. */
    private JSONObject chatlet(JSONObject msg, User u) throws Refused {
        String formid = msg.optString("formid", null);
        JSONObject stored = formid == null ? null : chatlets.get(formid);
        if (stored == null) {
            formid = newId("form-");
            msg.put("formid", formid);
            chatlets.put(formid, msg);
            return msg;
        }
        if ("expiry".equals(msg.optString("type"))) {
            stored.put("expired", true);
            return stored;
        }
        if ("Reply".equals(msg.optString("action"))) {
            if (stored.optBoolean("expired"))
                throw new Refused(403, "chatlet has expired: " + formid);
            if ("locform".equals(stored.optString("type")))
                return locationReply(stored, msg, u);
            return reply(stored, msg, u);
        }
        if ("comment".equals(msg.optString("action"))) {
            JSONObject comments = stored.optJSONObject("comments");
            if (comments == null)
                stored.put("comments", comments = new JSONObject());
            if (!comments.has("details"))
                comments.put("details", new JSONObject().put("resps", new JSONArray()));
            comments.getJSONObject("details").getJSONArray("resps").put(new JSONObject().put("user", user(u))
                    .put("values", new JSONObject().put("text", msg.optString("text")))
                    .put("timestamp", System.currentTimeMillis()));
            stored.put("latestAction", "comment");
            return stored;
        }
        chatlets.put(formid, msg);
        return msg;
    }

    /**
     * Names of the first action item's form fields, labels skipped. An item with no form gets one
     * from its deffields keys, or, without deffields (a poll's yesno), from the chatlet's detdesc keys.
     */
    private static List<String> replyFields(JSONObject chatlet) {
        List<String> names = new ArrayList<>();
        JSONArray items = chatlet.optJSONObject("actions") == null ? null : chatlet.getJSONObject("actions").optJSONArray("actitem");
        JSONObject first = items == null || items.length() == 0 ? null : items.getJSONObject(0);
        JSONObject button = first == null || first.isEmpty() ? null : first.optJSONObject(first.keys().next());
        if (button == null)
            return names;
        if (button.optString("formjson").isEmpty()) {
            JSONArray fields = new JSONArray();
            JSONObject deffields = button.optJSONObject("deffields");
            JSONArray detdesc = chatlet.optJSONObject("detdesc") == null ? null : chatlet.getJSONObject("detdesc").optJSONArray("fields");
            if (deffields != null)
                for (Iterator<String> it = deffields.keys(); it.hasNext();)
                    fields.put(new JSONObject().put("type", "input").put("name", it.next()));
            else
                for (int i = 0; detdesc != null && i < detdesc.length(); i++)
                    fields.put(new JSONObject().put("type", "input").put("name", detdesc.getJSONObject(i).getString("key")));
            button.put("formjson", new JSONObject().put("fields", fields).toString());
        }
        JSONArray fields = new JSONObject(button.getString("formjson")).getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++)
            if (!"label".equals(fields.getJSONObject(i).optString("type")))
                names.add(fields.getJSONObject(i).getString("name"));
        return names;
    }

    private static JSONObject reply(JSONObject stored, JSONObject msg, User u) {
        JSONArray values = new JSONArray();
        for (String name : replyFields(stored))
            values.put(msg.has(name) ? msg.get(name) : "");
        if (!stored.has("details"))
            stored.put("details", new JSONObject());
        JSONObject details = stored.getJSONObject("details");
        if (!details.has("detitem"))
            details.put("detitem", new JSONObject());
        JSONArray old = details.getJSONObject("detitem").optJSONArray("resps");
        JSONArray resps = new JSONArray().put(new JSONObject().put("user", user(u)).put("values", values)
                .put("timestamp", System.currentTimeMillis()));
        for (int i = 0; old != null && i < old.length(); i++)
            resps.put(old.get(i));
        details.getJSONObject("detitem").put("resps", resps);
        stored.put("latestAction", "reply");
        if (!stored.has("actionreplace"))
            stored.put("actionreplace", "");
        return stored;
    }

    private static JSONObject locationReply(JSONObject stored, JSONObject msg, User u) {
        int n = Integer.parseInt(stored.optString("numresp", "0")) + 1;
        JSONObject resp = user(u).put("tick", String.valueOf(System.currentTimeMillis()));
        for (String k : new String[] {"location", "locname", "lat", "lng", "provider", "accuracy"})
            resp.put(k, msg.optString(k));
        if (!stored.has("mresps"))
            stored.put("mresps", new JSONObject());
        stored.getJSONObject("mresps").put("resp" + n, resp);
        stored.put("numresp", String.valueOf(n));
        return stored;
    }

    public synchronized JSONObject chatletParams(String formid) throws Refused {
        JSONObject c = chatlets.get(formid);
        if (c == null)
            throw new Refused(404, "no such chatlet: " + formid);
        return new JSONObject().put("response", new JSONObject().put("success",
                new JSONObject().put(formid, new JSONObject().put("params", new JSONObject(c.toString())))));
    }

    /** The event as the given user's stream shows it. */
    private JSONObject render(Event e, String userId) {
        JSONObject j = new JSONObject().put("type", e.type).put("roomId", e.roomId).put("sender", e.actor)
                .put("text", e.text).put("date", e.date);
        if (e.id != null) {
            User s = byId.get(e.actor);
            j.put("_id", e.id).put("senderObj", new JSONObject().put("userId", s.userId).put("name", s.name).put("email", s.email));
        } else {
            JSONArray users = new JSONArray();
            for (String id : e.users)
                users.put(byId.get(id).json());
            j.put("replacements", new JSONObject().put("target", e.users.contains(userId) ? userId : e.users.get(0)));
            j.put("info", new JSONObject().put("users", users));
        }
        return j;
    }

    /**
     * Waits up to the given time for events of this user dated after 'after', and returns them
     * rendered for the user; an empty list when none came.
     */
    public synchronized List<JSONObject> eventsAfter(User u, long after, long waitMillis) throws InterruptedException {
        List<JSONObject> out = new ArrayList<>();
        long until = System.currentTimeMillis() + waitMillis;
        while (true) {
            for (Event e : events)
                if (e.date > after && e.recipients.contains(u.userId))
                    out.add(render(e, u.userId));
            long left = until - System.currentTimeMillis();
            if (!out.isEmpty() || left <= 0)
                return out;
            wait(left);
        }
    }
}
