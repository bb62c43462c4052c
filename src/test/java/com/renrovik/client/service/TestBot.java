/*
 * Bot of the service tests: each annotated handler appends one line to the shared recorder, built
 * from what the call context gives. That can be the room id, the raw chatlet, reply fields, a
 * comment, flowlet parameters or user emails, and the tests wait for these lines. The ping handler
 * also answers in the room. The two flow handlers first create a flowlet and then rewrite its
 * status parameter on each reply.
 */
package com.renrovik.client.service;

import com.renrovik.client.annotations.OnAlias;
import com.renrovik.client.annotations.OnBotAdded;
import com.renrovik.client.annotations.OnComment;
import com.renrovik.client.annotations.OnEvent;
import com.renrovik.client.annotations.OnFileUpload;
import com.renrovik.client.annotations.OnKeyWordWithParam;
import com.renrovik.client.annotations.OnKeyword;
import com.renrovik.client.annotations.OnMemberAdded;
import com.renrovik.client.annotations.OnMemberLeft;
import com.renrovik.client.annotations.OnMemberRemoved;
import com.renrovik.client.annotations.OnMsg;
import com.renrovik.client.annotations.Param;
import com.renrovik.client.sdk.Factory;
import com.renrovik.client.sdk.Flowlet;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.TeamchatAPI;
import com.renrovik.client.sdk.chatlets.PrimaryChatlet;
import com.renrovik.client.sdk.chatlets.SimpleJsonChatlet;
import com.renrovik.client.sdk.chatlets.TextChatlet;
import com.renrovik.client.utils.FileUploadDetails;
import com.renrovik.client.utils.UserDetail;

/** The bot of the service tests: each handler records what it got, some answer in the room. */
public class TestBot {
    public final Recorder seen = new Recorder();

    /**
     * Id of the room that the message or event being handled came from, as the context reports it.
     */
    private static String room(TeamchatAPI api) {
        return api.context().currentRoom().getId();
    }

    @OnKeyword(value = "ping", description = "Answers pong")
    public void ping(TeamchatAPI api) {
        seen.add("ping " + room(api));
        api.performPostInCurrentRoom(new TextChatlet("pong"));
    }

    @OnKeyword(value = "Exact", isCaseSensitive = true, description = "Only as written")
    public void exact(TeamchatAPI api) {
        seen.add("Exact " + room(api));
    }

    @OnKeyword(value = "secret", isPublic = false)
    public void secret(TeamchatAPI api) {
        seen.add("secret " + room(api));
    }

    /**
     * The text after the keyword arrives as payload. The brackets make an empty or padded payload
     * visible in the line; for example, a payload of two words gives add [two words] followed by
     * the room id.
     */
    @OnKeyWordWithParam("add")
    public void add(TeamchatAPI api, @Param String payload) {
        seen.add("add [" + payload + "] " + room(api));
    }

    @OnMsg
    public void any(TeamchatAPI api) {
        seen.add("msg " + room(api) + " " + api.context().currentChatlet().raw());
    }

    @OnAlias("order")
    public void ordered(TeamchatAPI api) {
        Reply r = api.context().currentReply();
        // Reads the qty field of a reply to the chatlet aliased order, together with the replier's
        // email.
        seen.add("order " + r.getField("qty") + " from " + r.senderEmail() + " in " + room(api));
    }

    @OnAlias("poll")
    public void voted(TeamchatAPI api) {
        seen.add("vote " + api.context().currentReply().getField("resp") + " in " + room(api));
    }

    /**
     * The keyword's parameter is used as a form id, and the chatlet stored under that id is
     * fetched and recorded in raw form.
     */
    @OnKeyWordWithParam("ref")
    public void ref(TeamchatAPI api, @Param String formid) {
        seen.add("ref " + formid + ": " + api.context().chatletByRef(formid).raw());
    }

    @OnComment("order")
    public void commented(TeamchatAPI api) {
        // Records the comment text and its author's email for a comment on the chatlet aliased
        // order.
        seen.add("comment " + api.context().currentComment().getComment() + " from " + api.context().currentComment().senderEmail());
    }

    @OnKeyword(value = "flow", isPublic = false)
    public void flow(TeamchatAPI api) {
        Factory f = api.objects();
        // The flowlet starts with status open. The chatlet built below carries the same value
        // under the key status.
        Flowlet flowlet = api.context().createFlowlet().setParam("status", "open");
        // A one-question form whose reply screen holds a single input named status; its alias flow
        // is the one flowReply listens on.
        PrimaryChatlet form = new PrimaryChatlet().setQuestion("Status?")
                .setReplyScreen(f.form().addField(f.input().name("status").label("Status")));
        flowlet.setChatlet("main", new SimpleJsonChatlet(form.alias("flow")).updateKey("status", "open"), api.context().currentRoom());
        api.updateFlowlet(flowlet);
    }

    @OnAlias("flow")
    public void flowReply(TeamchatAPI api) {
        Flowlet flowlet = api.context().currentFlowlet();
        // Records the status held before this reply, then stores the reply's status field. After a
        // first reply of done, the line reads was open, and a second reply would then read was
        // done.
        seen.add("flow " + flowlet.id() + " was " + flowlet.getParam("status"));
        api.updateFlowlet(flowlet.setParam("status", api.context().currentReply().getField("status")));
    }

    /**
     * Joins the emails of the current event's users, each preceded by a space, so the result can
     * follow the room id directly; an event with no users gives an empty string.
     */
    private static String users(TeamchatAPI api) {
        StringBuilder b = new StringBuilder();
        for (UserDetail u : api.context().currentEvent().getUserDetails())
            b.append(' ').append(u.getEmail());
        return b.toString();
    }

    @OnMemberAdded
    public void added(TeamchatAPI api) {
        seen.add("added " + room(api) + users(api));
    }

    @OnBotAdded
    public void botAdded(TeamchatAPI api) {
        seen.add("botadded " + room(api) + users(api));
    }

    @OnEvent
    public void event(TeamchatAPI api) {
        seen.add("event " + api.context().currentEvent().type() + " " + room(api));
    }

    @OnMemberLeft
    public void left(TeamchatAPI api) {
        seen.add("left " + room(api) + users(api));
    }

    @OnMemberRemoved
    public void removed(TeamchatAPI api) {
        seen.add("removed " + room(api) + users(api));
    }

    @OnFileUpload
    public void file(TeamchatAPI api, @Param FileUploadDetails file) {
        seen.add("file " + file.getFileName() + " " + file.getFileUrl() + " in " + room(api));
    }
}
