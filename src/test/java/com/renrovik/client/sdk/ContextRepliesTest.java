/*
 * Tests how ContextImpl reads the current reply, sender, alias and comment out of raw message
 * JSON. It covers a form reply with attachments, a location-form reply and a comment thread.
 */
package com.renrovik.client.sdk;

import static org.junit.Assert.assertEquals;

import com.renrovik.client.sdk.impl.ContextImpl;
import com.renrovik.client.utils.ContactDetails;
import com.renrovik.client.utils.FileUploadDetails;
import com.renrovik.client.utils.LocationDetails;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ContextRepliesTest {

    /**
     * The sender is passed as its own JSON string, with keys userId, name and email, apart from
     * the user objects inside the message.
     */
    private static final String SENDER = "{\"userId\":\"7\",\"name\":\"Ann\",\"email\":\"ann@x.org\"}";

    /**
     * User object as it appears inside a response, with keys userid, useremail and username.
     */
    private static JSONObject user() {
        return new JSONObject().put("userid", "7").put("useremail", "ann@x.org").put("username", "Ann");
    }

    private static Context context(JSONObject msg) {
        // Passes sender JSON, room id R1, the message text and the chatlet aliases; the other
        // slots are left null.
        return new ContextImpl(SENDER, "R1", msg.toString(), null, new String[] {"order"}, null, null);
    }

    @Test
    public void replyFieldsAttachmentsAndContactsAreRead() {
        // The form lists a label field first, which takes no value. The response's four values
        // then line up with qty, photo, place and people in order, so "3" goes to qty.
        JSONObject form = new JSONObject().put("fields", new JSONArray()
                .put(new JSONObject().put("type", "label").put("name", "qtylbl"))
                .put(new JSONObject().put("type", "input").put("name", "qty"))
                .put(new JSONObject().put("type", "attach").put("name", "photo"))
                .put(new JSONObject().put("type", "attach").put("name", "place"))
                .put(new JSONObject().put("type", "attach").put("name", "people")));
        // Attachment values are objects rather than strings. photo and place each carry an mtype,
        // image/jpeg and location respectively.
        JSONObject photo = new JSONObject().put("mtype", "image/jpeg").put("size", "10").put("fileMime", "image/jpeg")
                .put("fileName", "p.jpg").put("fileUrl", "http://f/p.jpg");
        JSONObject place = new JSONObject().put("mtype", "location").put("accuracy", "5").put("lat", "1.5")
                .put("lng", "2.5").put("locName", "Office").put("location", "Main St");
        // Each contact's email and phone lists arrive as a JSON string under pl that must be
        // parsed again. ContactDetails stores phone as number.
        JSONObject people = new JSONObject().put("contacts", new JSONArray().put(new JSONObject().put("name", "Bob")
                .put("pl", "{\"email\":[{\"email\":\"bob@x.org\",\"label\":\"work\"}],\"phone\":[{\"phone\":\"123\",\"label\":\"home\"}]}")));
        // latestAction reply points currentReply at details.detitem.resps. Field names come from
        // the first action button's formjson.
        JSONObject msg = new JSONObject().put("type", "primary").put("latestAction", "reply").put("formid", "F1")
                .put("actionreplace", "replace")
                .put("actions", new JSONObject().put("actitem", new JSONArray().put(new JSONObject()
                        .put("button", new JSONObject().put("formjson", form.toString())))))
                .put("details", new JSONObject().put("detitem", new JSONObject().put("resps", new JSONArray()
                        .put(new JSONObject().put("user", user()).put("timestamp", 55L)
                                .put("values", new JSONArray().put("3").put(photo).put(place).put(people))))));

        Context ctx = context(msg);
        Reply r = ctx.currentReply();
        assertEquals("3", r.getField("qty"));
        assertEquals("7", r.sender());
        assertEquals("ann@x.org", r.senderEmail());
        assertEquals("F1", r.getFormId());
        FileUploadDetails file = r.getFileUploadDetails("photo");
        assertEquals("http://f/p.jpg", file.getFileUrl());
        assertEquals("p.jpg", file.getFileName());
        LocationDetails loc = r.getLocationInfo("place");
        assertEquals("Office", loc.getLocName());
        assertEquals("1.5", loc.getLat());
        List<ContactDetails> contacts = r.getContactDetails("people");
        assertEquals("Bob", contacts.get(0).getName());
        assertEquals("bob@x.org", contacts.get(0).getEmailDetails().get(0).getEmail());
        assertEquals("123", contacts.get(0).getPhonedetails().get(0).getNumber());
        // The sender comes from the separate sender string, not from the reply's user object.
        assertEquals("Ann", ctx.currentSender().getName());
        assertEquals("7", ctx.currentSenderId());
        assertEquals("order", ctx.currentChatletAlias()[0]);
    }

    @Test
    public void locationReplyAndCommentAreRead() {
        JSONObject resp = new JSONObject().put("userid", "7").put("useremail", "ann@x.org").put("username", "Ann")
                .put("tick", "99").put("location", "Main St").put("locname", "Office").put("lat", "1").put("lng", "2")
                .put("provider", "gps").put("accuracy", "5");
        // A locform message keeps responses in mresps, keyed by resp plus numresp, so numresp 2
        // selects resp2.
        JSONObject loc = new JSONObject().put("type", "locform").put("formid", "F2").put("numresp", "2")
                .put("mresps", new JSONObject().put("resp2", resp));
        Reply r = context(loc).currentReply();
        // Keys of the response object are read as reply fields: locname, provider and location
        // here.
        assertEquals("Office", r.getField("locname"));
        assertEquals("gps", r.getField("provider"));
        assertEquals("Main St", r.getAllFields().get("location"));

        // latestAction comment makes currentComment read comments.details.resps. With two entries,
        // the later one, nice, is returned.
        JSONObject comment = new JSONObject().put("type", "primary").put("latestAction", "comment").put("formid", "F3")
                .put("actionreplace", "")
                .put("comments", new JSONObject().put("details", new JSONObject().put("resps", new JSONArray()
                        .put(new JSONObject().put("user", user()).put("timestamp", 1L).put("values", new JSONObject().put("text", "first")))
                        .put(new JSONObject().put("user", user()).put("timestamp", 2L).put("values", new JSONObject().put("text", "nice"))))));
        Comment c = context(comment).currentComment();
        assertEquals("nice", c.getComment());
        assertEquals("Ann", c.senderName());
        assertEquals("F3", c.getFormId());
    }
}
