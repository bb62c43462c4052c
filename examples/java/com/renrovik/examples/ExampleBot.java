package com.renrovik.examples;

import com.renrovik.client.annotations.OnAlias;
import com.renrovik.client.annotations.OnKeyword;
import com.renrovik.client.sdk.Factory;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.TeamchatAPI;
import com.renrovik.client.sdk.chatlets.PrimaryChatlet;
import com.renrovik.client.sdk.chatlets.TextChatlet;
import com.renrovik.client.sdk.impl.TeamchatAPIImpl;

/**
 * An example bot: "hi" is answered with a greeting, "order" posts a form, and each reply to that
 * form is thanked and counted in the bot's data. Run it against the chat service stand-in (see the
 * README): its auth key is the first argument, "bot-key" when none is given.
 */
public class ExampleBot {

    @OnKeyword(value = "hi", description = "Say hello")
    public void hi(TeamchatAPI api) {
        api.performPostInCurrentRoom(new TextChatlet("Hello " + api.context().currentSender().getName() + "!"));
    }

    @OnKeyword(value = "order", description = "Order some pens")
    public void order(TeamchatAPI api) {
        Factory f = api.objects();
        api.performPostInCurrentRoom(new PrimaryChatlet()
                .setQuestion("How many pens?")
                .setReplyScreen(f.form().addField(f.input().name("qty").label("Quantity")))
                .alias("order"));
    }

    @OnAlias("order")
    public void ordered(TeamchatAPI api) {
        Reply r = api.context().currentReply();
        api.data().addToField("orders", r.senderEmail(), Integer.parseInt(r.getField("qty")));
        api.performPostInCurrentRoom(new TextChatlet("Thanks " + r.senderName() + ", " + r.getField("qty") + " pens ordered."));
    }

    public static void main(String[] args) {
        String key = args.length > 0 ? args[0] : "bot-key";
        TeamchatAPIImpl.fromAuthKey(key).setEndPoint("localhost").startReceivingEvents(new ExampleBot());
        System.out.println("Example bot running with key " + key + "; say \"hi\", \"order\" or \"help\" in a room with it.");
    }
}
