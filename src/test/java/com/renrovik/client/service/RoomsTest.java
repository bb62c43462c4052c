/*
 * Checks room operations of the bot against the local chat service. It creates a room with members
 * and a welcome, posts, and adds a member by email. It opens p2p rooms by email and by user id and
 * checks they resolve to one room. It looks up rooms and chatlets by alias, and sends queued
 * removals where one member is missing. Admin calls that act at once are checked too, along with a
 * post to a closed room. Room membership is checked separately through the server's room API with
 * Ann's key.
 */
package com.renrovik.client.service;

import static com.renrovik.client.service.ServiceFixture.ann;
import static com.renrovik.client.service.ServiceFixture.bob;
import static com.renrovik.client.service.ServiceFixture.bot;
import static com.renrovik.client.service.ServiceFixture.handlers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrovik.client.sdk.Room;
import com.renrovik.client.sdk.chatlets.PrimaryChatlet;
import com.renrovik.client.sdk.chatlets.TextChatlet;
import com.renrovik.client.utils.ErrorHandlerManager;
import com.renrovik.server.apis.ServerAPIFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class RoomsTest {

    @BeforeClass
    public static void start() throws Exception {
        ServiceFixture.start();
    }

    @Test
    public void createWithMembersAndWelcomeThenPostAndAddById() throws Exception {
        // Members can be given by email or by user id; "102" is Bob, who also receives the welcome
        // below.
        Room room = bot.context().create().setName("Team").add("ann@example.com").add("102").welcome("Welcome all");
        bot.perform(room);
        ann.seen.await(room.getId() + " bot@example.com: Welcome all");
        bob.seen.await(room.getId() + " bot@example.com: Welcome all");

        bot.perform(bot.context().byId(room.getId()).post(new TextChatlet("notice")));
        ann.seen.await(room.getId() + " bot@example.com: notice");

        bot.perform(bot.context().byId(room.getId()).add("carol@example.com"));
        handlers.seen.await("added " + room.getId() + " carol@example.com");
        // Membership is read straight from the server with Ann's key, apart from anything the bot
        // recorded.
        String members = ServerAPIFactory.getFactory("localhost").createRoomAPI().getRoomMembers("ann-key", room.getId());
        assertTrue(members.contains("carol@example.com") && members.contains("bob@example.com"));
    }

    @Test
    public void p2pByEmailAndByUserIdShareOneRoom() throws Exception {
        // User id 101 is Ann, so both p2p calls must return the same room id.
        Room byEmail = bot.context().p2p("ann@example.com").post(new TextChatlet("psst"));
        bot.perform(byEmail);
        ann.seen.await(byEmail.getId() + " bot@example.com: psst");
        Room byId = bot.context().p2p(101L).post(new TextChatlet("again"));
        bot.perform(byId);
        ann.seen.await(byEmail.getId() + " bot@example.com: again");
        assertEquals(byEmail.getId(), byId.getId());
    }

    @Test
    public void roomsAndChatletsAreFoundByAlias() throws Exception {
        String room = ServiceFixture.roomWithAnnAndBob("aliases");
        PrimaryChatlet quiz = new PrimaryChatlet().setQuestion("2+2?");
        // Alias and post are queued on one room and sent together by a single perform.
        bot.perform(bot.context().byId(room).addAlias("team-room").post(quiz.alias("quiz")));
        // Lookup by alias returns an array; the first match must be this room.
        assertEquals(room, bot.context().roomByAlias("team-room")[0].getId());
        assertEquals(quiz.getFormId(), bot.context().chatletByAlias("quiz")[0].getFormId());
        assertTrue(bot.context().chatletByRef(quiz.getFormId()).raw().contains("2+2?"));
    }

    @Test
    public void queuedRemovalsAreSentByPerformAndAFailureReachesTheHandler() throws Exception {
        Recorder errors = new Recorder();
        // Send error handlers are held globally, so ones left by other tests are cleared first.
        ErrorHandlerManager.getSendMessageErrorHandlers().clear();
        bot.addSendMessageErrorHandler(ctx -> errors.add("send error in " + ctx.getRoom().getId() + ": " + ctx.getException()));
        String room = ServiceFixture.roomWithAnnAndBob("removal");
        // Removing a member who is not in the room does not stop the batch: Bob is still removed,
        // and the failure reaches the handler as IllegalArgumentException "Member not found.".
        bot.perform(bot.context().byId(room).remove("bob@example.com").remove("nobody@example.com").post(new TextChatlet("bye")));
        handlers.seen.await("removed " + room + " bob@example.com");
        errors.await("send error in " + room + ": java.lang.IllegalArgumentException: Member not found.");
        assertTrue(!ServerAPIFactory.getFactory("localhost").createRoomAPI().getRoomMembers("ann-key", room).contains("bob@example.com"));
    }

    @Test
    public void adminCallsAndASendErrorReachTheHandler() throws Exception {
        Recorder errors = new Recorder();
        ErrorHandlerManager.getSendMessageErrorHandlers().clear();
        bot.addSendMessageErrorHandler(ctx -> errors.add("send error in " + ctx.getRoom().getId() + ": " + ctx.getException()));

        String room = ServiceFixture.roomWithAnnAndBob("admin");
        Room r = bot.context().byId(room);
        // Unlike queued removal, removeMember acts at once; for a member not in the room it throws
        // to the caller.
        bot.removeMember("bob@example.com", r);
        handlers.seen.await("removed " + room + " bob@example.com");
        try {
            bot.removeMember("nobody@example.com", r);
            fail("removed a user who is not in the room");
        } catch (IllegalArgumentException expected) {
        }
        // After admin passes to Ann she closes the room, so the bot's next post fails and reaches
        // the send error handler.
        bot.changeAdminTo("ann@example.com", r);
        ann.api.closeRoom(ann.api.context().byId(room));
        bot.perform(bot.context().byId(room).post(new TextChatlet("anyone?")));
        errors.await("send error in " + room);

        String other = ServiceFixture.roomWithAnnAndBob("leaving");
        // After the bot leaves, the room still exists with Ann in it.
        bot.leaveRoom(bot.context().byId(other));
        handlers.seen.await("left " + other + " bot@example.com");
        String members = ServerAPIFactory.getFactory("localhost").createRoomAPI().getRoomMembers("ann-key", other);
        assertTrue(!members.contains("bot@example.com") && members.contains("ann@example.com"));
    }
}
