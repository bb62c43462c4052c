/*
 * Checks how replies, comments, poll votes and chatlet lookups reach the test bot's handlers, in
 * one shared room with Ann and Bob. The bot posts an order form aliased "order", and Ann replies
 * and comments on it through the chatlet she looks up by form id. Further cases cover a poll vote,
 * a lookup by ref, and an expired chatlet whose reply goes to the send error handler rather than
 * the handler. A flowlet case checks that the bot's updated chatlet and the persisted flowlet data
 * both pick up a reply.
 */
package com.renrovik.client.service;

import static com.renrovik.client.service.ServiceFixture.ann;
import static com.renrovik.client.service.ServiceFixture.bot;
import static com.renrovik.client.service.ServiceFixture.handlers;
import static org.junit.Assert.assertTrue;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Expirable;
import com.renrovik.client.sdk.Factory;
import com.renrovik.client.sdk.TeamchatAPI;
import com.renrovik.client.sdk.chatlets.PollChatlet;
import com.renrovik.client.sdk.chatlets.PrimaryChatlet;
import com.renrovik.client.sdk.chatlets.TextChatlet;
import com.renrovik.client.utils.ErrorHandlerManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class RepliesTest {
    static String room;

    @BeforeClass
    public static void start() throws Exception {
        ServiceFixture.start();
        room = ServiceFixture.roomWithAnnAndBob("replies");
    }

    /**
     * The bot posts a question with a qty input and comments allowed, under alias "order", and
     * returns its form id for Ann to reply to.
     */
    private static String postOrderForm() {
        Factory f = bot.objects();
        PrimaryChatlet c = new PrimaryChatlet().setQuestion("How many pens?").allowComments(true)
                .setReplyScreen(f.form().addField(f.input().name("qty").label("Quantity")));
        bot.perform(bot.context().byId(room).post(c.alias("order")));
        return c.getFormId();
    }

    @Test
    public void replyReachesOnAliasAndCommentReachesOnComment() throws Exception {
        String formid = postOrderForm();
        TeamchatAPI a = ann.api;
        // Ann fetches the chatlet by its form id, so the reply and comment she builds from it
        // point at the bot's form.
        Chatlet seenByAnn = a.context().chatletById(formid);
        a.perform(a.context().byId(room).reply(seenByAnn.createReply().addField("qty", "3")));
        handlers.seen.await("order 3 from ann@example.com in " + room);
        a.perform(a.context().byId(room).comment(seenByAnn.createComment().addComment("blue ones")));
        handlers.seen.await("comment blue ones from ann@example.com");
    }

    @Test
    public void pollVoteReachesOnAlias() throws Exception {
        PollChatlet poll = new PollChatlet().setQuestion("Tea?");
        bot.perform(bot.context().byId(room).post(poll.alias("poll")));
        TeamchatAPI a = ann.api;
        // The vote is a reply with the chosen option in the resp field, recorded as "vote tea".
        a.perform(a.context().byId(room).reply(a.context().chatletById(poll.getFormId()).createReply().addField("resp", "tea")));
        handlers.seen.await("vote tea in " + room);
    }

    @Test
    public void handlerFindsAChatletByRef() throws Exception {
        String formid = postOrderForm();
        // The handler for "ref <formid>" records the referenced chatlet, so its line must contain
        // the question text.
        ann.api.perform(ann.api.context().byId(room).post(new TextChatlet("ref " + formid)));
        assertTrue(handlers.seen.await("ref " + formid + ": ").contains("How many pens?"));
    }

    @Test
    public void expiredChatletRefusesReplies() throws Exception {
        String formid = postOrderForm();
        // The bot sends the expiry as a reply, and Ann's handler sees the chatlet flagged
        // "expired":true.
        bot.perform(bot.context().byId(room).reply(((Expirable) bot.context().chatletById(formid)).expireNow()));
        ann.seen.await("\"expired\":true");
        Recorder errors = new Recorder();
        // Send error handlers are held globally, so ones left by other tests are cleared before
        // adding this one.
        ErrorHandlerManager.getSendMessageErrorHandlers().clear();
        ann.api.addSendMessageErrorHandler(ctx -> errors.add("refused " + ctx.getException()));
        TeamchatAPI a = ann.api;
        a.perform(a.context().byId(room).reply(a.context().chatletById(formid).createReply().addField("qty", "9")));
        // The reply to the expired chatlet goes to the send error handler.
        errors.await("refused");
        // A later ping, once handled, gives the refused reply time to have reached the handler, so
        // its absence can be checked.
        a.perform(a.context().byId(room).post(new TextChatlet("ping")));
        handlers.seen.await("ping " + room);
        assertTrue(!handlers.seen.saw("order 9"));
    }

    @Test
    public void flowletKeepsItsParamsAcrossARepliedChatlet() throws Exception {
        TeamchatAPI a = ann.api;
        // The "flow" text makes the bot post a chatlet with status "open".
        a.perform(a.context().byId(room).post(new TextChatlet("flow")));
        String posted = ann.seen.await("\"status\":\"open\"");
        String formid = new JSONObject(posted.substring(posted.indexOf('{'))).getString("formid");
        a.perform(a.context().byId(room).reply(a.context().chatletById(formid).createReply().addField("status", "done")));
        // The handler's line has the flowlet id as its second word, used below.
        String flow = handlers.seen.await(" was open");
        String done = ann.seen.await("\"status\":\"done\"");
        // The message carrying status "done" must come from the bot in this room.
        assertTrue(done, done.startsWith(room + " bot@example.com: "));
        String id = flow.split(" ")[1];
        // Polls up to 50 times at 100 ms, 5 seconds in all, because the flowlet's stored data may
        // update after the reply is handled.
        for (int i = 0; i < 50 && !bot.userData().getFlowletData(id).contains("done"); i++)
            Thread.sleep(100);
        assertTrue(bot.userData().getFlowletData(id).contains("done"));
    }
}
