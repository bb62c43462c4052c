/*
 * Tests the JSON each chatlet type produces through raw(), parsing it with org.json. It checks the
 * paths a client reads: content text, action buttons with their form and response JSON, detail and
 * summary descriptions, comment flags, and the reply an expiring chatlet yields.
 */
package com.renrovik.client.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrovik.client.sdk.chatlets.BypassChatletCopy;
import com.renrovik.client.sdk.chatlets.CheckListChatlet;
import com.renrovik.client.sdk.chatlets.HTML5Chatlet;
import com.renrovik.client.sdk.chatlets.IncomingChatlet;
import com.renrovik.client.sdk.chatlets.LocationChatlet;
import com.renrovik.client.sdk.chatlets.PollChatlet;
import com.renrovik.client.sdk.chatlets.PrimaryChatlet;
import com.renrovik.client.sdk.chatlets.ReferencedChatlet;
import com.renrovik.client.sdk.chatlets.ReportChatlet;
import com.renrovik.client.sdk.chatlets.RichmediaChatlet;
import com.renrovik.client.sdk.chatlets.SimpleJsonChatlet;
import com.renrovik.client.sdk.chatlets.SurveyChatlet;
import com.renrovik.client.sdk.chatlets.TakeActionChatlet;
import com.renrovik.client.sdk.impl.TeamchatAPIImpl;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ChatletJsonTest {

    /**
     * Each check parses raw() afresh, so the text must be valid JSON after every builder call.
     */
    private static JSONObject json(Chatlet c) {
        return new JSONObject(c.raw());
    }

    @Test
    public void primaryChatletCarriesItsReplyScreenAndSummary() throws Exception {
        // A temp directory is passed as in BotDataTest; only the Factory is used from the API.
        TeamchatAPI api = TeamchatAPIImpl.fromAuthKey("k", Files.createTempDirectory("tc").toString());
        Factory f = api.objects();
        PrimaryChatlet p = new PrimaryChatlet()
                .setQuestion("How many?")
                .setReplyScreen(f.form()
                        .addField(f.input().name("amount").label("Amount"))
                        .addField(f.select().name("kind").label("Kind").addOption("a").addOption("b")))
                .setReplyLabel("Answer")
                .addSummary("amount", PrimaryChatlet.Operation.SUM)
                .allowComments(true);
        JSONObject j = json(p);
        assertEquals("How many?", j.getJSONObject("content").getString("text"));
        // The reply form lives in the first action item's button. Its formjson and respjson are
        // JSON strings that need a second parse.
        JSONObject button = j.getJSONObject("actions").getJSONArray("actitem").getJSONObject(0).getJSONObject("button");
        assertEquals("Answer", button.getString("label"));
        JSONArray fields = new JSONObject(button.getString("formjson")).getJSONArray("fields");
        // Each labelled field is expected to be preceded by a label entry named name plus "lbl",
        // giving amountlbl, amount, kindlbl, kind. That places the select's two options at index
        // 3.
        assertEquals("amountlbl", fields.getJSONObject(0).getString("name"));
        assertEquals("amount", fields.getJSONObject(1).getString("name"));
        assertEquals(2, fields.getJSONObject(3).getJSONArray("options").length());
        JSONObject resp = new JSONObject(button.getString("respjson"));
        // respjson needs one key per input field, so both amount and kind are checked.
        assertTrue(resp.has("amount") && resp.has("kind"));
        assertEquals("Amount", j.getJSONObject("detdesc").getJSONArray("fields").getJSONObject(0).getString("display"));
        // SUM on amount is expected to give a summary field named amountSum, displayed as "Total
        // (@{amount})".
        JSONObject sum = j.getJSONObject("summdesc").getJSONArray("fields").getJSONObject(0);
        assertEquals("amountSum", sum.getString("name"));
        assertEquals("Total (@{amount})", sum.getString("display"));
        // allowComments(true) is read as the string "true", while CheckListChatlet's
        // enableComments below is read as a boolean.
        assertEquals("true", j.getJSONObject("comments").getString("addcomment"));
    }

    @Test
    public void pollSurveyAndCheckListCarryQuestionAndOptions() {
        JSONObject poll = json(new PollChatlet().setQuestion("Lunch?").setDetailsLabel("Votes").showDetails(false));
        assertEquals("Lunch?", poll.getJSONObject("content").getString("text"));
        assertEquals("Votes", poll.getJSONObject("detdesc").getString("label"));
        // showDetails(false) is expected to set detailsLinkVisibility to "hidden".
        assertEquals("hidden", poll.getString("detailsLinkVisibility"));

        // The second option has quotes and braces, to check that option text survives escaping
        // unchanged.
        JSONObject survey = json(new SurveyChatlet().setQuestion("Best?").addOption("one").addOption("two {\"2\"}"));
        assertEquals("Best?", survey.getJSONObject("content").getString("text"));
        // Each survey option becomes its own action item, index 1 here, with the option text in
        // deffields.resp.
        assertEquals("two {\"2\"}", survey.getJSONObject("actions").getJSONArray("actitem").getJSONObject(1)
                .getJSONObject("button").getJSONObject("deffields").getString("resp"));

        CheckListChatlet check = new CheckListChatlet().setQuestion("Done?").addOption("Oil changed");
        check.enableComments(true);
        JSONObject cj = json(check);
        assertEquals("Oil changed", cj.getJSONObject("actions").getJSONArray("actitem").getJSONObject(0)
                .getJSONObject("button").getJSONObject("deffields").getString("resp"));
        assertTrue(cj.getJSONObject("comments").getBoolean("addcomment"));
    }

    @Test
    public void locationHtml5ReportAndTakeActionBuildTheirJson() {
        JSONObject loc = json(new LocationChatlet().setQuestion("Where are you?"));
        // LocationChatlet uses a flat layout: type locform, with the question in queslabel rather
        // than content.text.
        assertEquals("locform", loc.getString("type"));
        assertEquals("Where are you?", loc.getString("queslabel"));

        assertEquals("<b>hi</b>", json(new HTML5Chatlet().setQuestionHtml("<b>hi</b>")).getJSONObject("content").getString("html"));

        // setDetails is called twice to check that rows append. The count ct becomes 2, and the
        // second row's first value is ink.
        JSONObject report = json(new ReportChatlet().setTitle("Stock").setHeaders(new String[] {"Name", "Qty"})
                .setDetails(new JSONArray("[[\"pen\",\"2\"]]")).setDetails(new JSONArray("[[\"ink\",\"5\"]]"))
                .setSummary("total", "Total", "7"));
        JSONObject detitem = report.getJSONObject("details").getJSONObject("detitem");
        assertEquals("Stock", report.getJSONObject("content").getString("text"));
        assertEquals(2, detitem.getInt("ct"));
        assertEquals("ink", detitem.getJSONArray("resps").getJSONObject(1).getJSONArray("values").getString(0));
        assertEquals("Qty", detitem.getJSONArray("header").getString(1));
        // setSummary's third argument becomes the summary item's value.
        assertEquals("7", report.getJSONObject("summary").getJSONArray("summitem").getJSONObject(0).getString("value"));

        JSONObject take = json(new TakeActionChatlet().setQuestionHtml("Approve?").setActionLabel("Approve"));
        // TakeActionChatlet is expected to use none here rather than hidden.
        assertEquals("none", take.getString("detailsLinkVisibility"));
        assertEquals("Approve", take.getJSONObject("actions").getJSONArray("actitem").getJSONObject(0)
                .getJSONObject("button").getJSONObject("deffields").getString("resp"));
    }

    @Test
    public void richmediaCopiesAndReferencedChatletsKeepTheirJson() {
        RichmediaChatlet media = new RichmediaChatlet().setFileName("a.png").setFileMime("image/png").setFileUrl("u").setFileSize("1 kB");
        JSONObject mj = json(media);
        assertEquals("a.png", mj.getString("fileName"));
        assertEquals("image/png", mj.getString("fileMime"));
        // No file id is set, yet a non-empty fileId is expected. getIsUpload is expected to
        // default to -1.
        assertFalse(mj.getString("fileId").isEmpty());
        assertEquals(-1, media.getIsUpload());

        PrimaryChatlet base = new PrimaryChatlet().setQuestion("q");
        // The copy changes without touching base: it has no type key and its own text, while base
        // keeps q.
        BypassChatletCopy copy = new BypassChatletCopy(base).setQuestion("copy");
        assertFalse(json(copy).has("type"));
        assertEquals("copy", json(copy).getJSONObject("content").getString("text"));
        assertEquals("q", json(base).getJSONObject("content").getString("text"));

        // alias returns the chatlet, so the wrapper sees alias a1. updateKey sets x to 1, and
        // setBlankKeys sets y to an empty string.
        SimpleJsonChatlet simple = new SimpleJsonChatlet(base.alias("a1")).updateKey("x", 1).setBlankKeys(new String[] {"y"});
        simple.setFormId("F1");
        assertEquals("F1", json(simple).getString("formid"));
        assertEquals(1, json(simple).getInt("x"));
        assertEquals("", json(simple).getString("y"));
        assertEquals("a1", simple.getAlias()[0]);

        ReferencedChatlet ref = new ReferencedChatlet("{\"type\":\"primary\"}");
        // setDisplayName on a chatlet built from JSON text is expected to add a displayname key.
        ref.setDisplayName("Shown");
        assertEquals("Shown", json(ref).getString("displayname"));
    }

    @Test
    public void incomingChatletExpiresWithAReplyForItsForm() {
        // expireNow on a chatlet read from JSON yields a reply of type expiry, with action Reply
        // and the same form id F9. With no metaInfo key, getMetaInfo is null.
        IncomingChatlet in = new IncomingChatlet("{\"formid\":\"F9\"}");
        JSONObject r = new JSONObject(in.expireNow().raw());
        assertEquals("F9", r.getString("formid"));
        assertEquals("expiry", r.getString("type"));
        assertEquals("Reply", r.getString("action"));
        assertNull(in.getMetaInfo());
    }
}
