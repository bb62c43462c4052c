/*
 * Builds the JSON for a question-style chatlet from a built-in template and serializes it on
 * demand. The constructor parses the template, and loadSections keeps live references to its
 * content, summdesc, detdesc, comments and actions objects, so the fluent setters edit the chatlet
 * tree in place. The reply button list (actitem) and the reply form (form) start as separate
 * objects. actitem joins the tree only when a button is added. form is folded into the first
 * button as text only when raw() runs. Because raw() also rewrites switches and that button, call
 * it after all setters.
 */
package com.renrovik.client.sdk.chatlets;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Form;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.impl.CommentImpl;
import com.renrovik.client.sdk.impl.ReplyImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrimaryChatlet implements Chatlet {
    private String formid;
    private JSONObject chatlet;
    private JSONObject content;
    private JSONObject summary;
    private JSONObject details;
    private JSONObject comments;
    private JSONObject actions;
    /**
     * Reply button list; it is empty after construction and replaces the template's
     * actions.actitem array only once checkAndAddButtonAction, setReplyAction or addReplyAction
     * runs.
     */
    private JSONArray actitem;
    /**
     * Reply form definition kept outside the chatlet tree; raw() copies it as a string into the
     * first button's formjson once setReplyScreen has given it fields.
     */
    private JSONObject form;
    /**
     * Response definition taken from setReplyScreen, copied by raw() into the first button's
     * respjson under the same condition as form.
     */
    private JSONObject resp;

    /**
     * Names passed to alias, returned by getAlias in call order; duplicates are kept.
     */
    private ArrayList<String> registerForReply = new ArrayList<>();

    public enum Operation {
        SUM, AVERAGE
    }

    public PrimaryChatlet() {
        // loadSections must run after the template is parsed, because it looks up sections of that
        // parsed object.
        chatlet = new JSONObject(getBasicTemplate());
        loadSections();
    }

    public static PrimaryChatlet createFromTemplate(String template) {
        return null;
    }

    private String getBasicTemplate() {
        return "{" +
                "    \"imgUrl\": \"\"," +
                "    \"type\": \"primary\"," +
                "    \"displayname\": \"Primary Chatlet\"," +
                "    \"content\": {" +
                "        \"text\": \"\"," +
                "        \"html\": \"\"" +
                "    }," +
                "    \"xslt\": \"primary-2.7.3\"," +
                "    \"summdesc\": {" +
                "        \"fields\": []" +
                "    }," +
                "    \"detailsLinkVisibility\": \"hidden\"," +
                "    \"detdesc\": {" +
                "        \"label\": \"Replies\"," +
                "        \"showcount\": \"true\"," +
                "        \"fields\": []" +
                "    }," +
                "    \"actionreplace\": \"replace\"," +
                "    \"actions\": {" +
                "        \"actitem\": [" +
                "        ]" +
                "    }," +
                "    \"comments\": {" +
                "        \"addcomment\": \"false\"" +
                "    }," +
                "}";
    }

    public PrimaryChatlet allowComments(boolean allow) {
        if (allow) {
            // Stored as the strings "true" or "false", matching the template's quoted value, not
            // as JSON booleans.
            comments.put("addcomment", "true");
        } else{
            comments.put("addcomment", "false");
        }
        return this;
    }

    public PrimaryChatlet setQuestion(String text) {
        content.put("text", text);
        return this;
    }

    public PrimaryChatlet setQuestionHtml(String html) {
        content.put("html", html);
        return this;
    }

    public PrimaryChatlet setReplyScreen(Form form) {
        // Takes the form's field list, its response definition and its detail fields, then makes
        // sure a default compose button exists so raw() has a first button to attach formjson and
        // respjson to.
        JSONArray fields = form.getFormDefn().getJSONArray("fields");
        resp = form.getRespDefn();
        details.put("fields", form.getDetailDefn().getJSONArray("fields"));
        checkAndAddButtonAction();
        this.form.put("imgUrl", "");
        this.form.put("type", "meta");
        this.form.put("fields", fields);
        return this;
    }

    public PrimaryChatlet setReplyLabel(String label) {
        // Ensures button 0 exists before relabeling it; if setReplyAction already added a sendmsg
        // button, that button's label is the one replaced. The label also becomes the form's
        // displayname.
        checkAndAddButtonAction();
        if (actitem != null) {
            actitem.getJSONObject(0).getJSONObject("button").put("label", label);
        }
        form.put("imgUrl", "");
        form.put("type", "meta");
        form.put("displayname", label);
        return this;
    }

    public PrimaryChatlet setDetailsLabel(String label) {
        details.put("label", label);
        return this;
    }

    public PrimaryChatlet showDetails(boolean show) {
        if (show) {
            // Writes "all" or "none"; the template's initial "hidden" stays only until this is
            // called.
            chatlet.put("detailsLinkVisibility", "all");
        } else {
            chatlet.put("detailsLinkVisibility", "none");
        }
        return this;
    }



    public PrimaryChatlet addSummary(String fieldName, Operation operationType) {
        String displayKey = null;
        String modifiedFieldLabel = "";
        String summaryDisplay = "";
        JSONArray fields = null;
        // Example: fieldName "price" with SUM appends operation "Sum", name "priceSum", display
        // "Total (@{price})", fieldname "price" and an empty drilldown; AVERAGE gives "Avg",
        // "priceAvg" and "Average (@{price})". Repeated calls append more entries, duplicates
        // included.
        if(operationType.equals(Operation.SUM)){
            displayKey = "Sum";
            summaryDisplay = "Total";
        }else if(operationType.equals(Operation.AVERAGE)){
            displayKey = "Avg";
            summaryDisplay = "Average";
        }
        else{
            return this;
        }

        if(summary.has("fields")) {
            // The template always has summdesc.fields, so this is the live array and the appended
            // field lands in the chatlet.
            fields = summary.getJSONArray("fields");
        }
        else{
            fields = new JSONArray();
        }

        JSONObject field = new JSONObject();
        field.put("operation", displayKey);
        field.put("drilldown", modifiedFieldLabel);
        field.put("name", fieldName + displayKey);
        field.put("display", summaryDisplay + " (@{"+fieldName+"})");
        field.put("fieldname", fieldName);
        fields.put(field);



        return this;
    }


    public PrimaryChatlet setReplyAction(String label, String key, String value) {
        return setReplyAction(label, new JSONObject().put(key, value));
    }

    public PrimaryChatlet setReplyAction(String label, JSONObject defaultFields) {
        // Does nothing once any button exists, including the compose button added by
        // setReplyScreen or setReplyLabel, so it must be called before those to produce a sendmsg
        // button.
        if (actitem != null && actitem.length() > 0) {
            return this;
        }

        JSONObject item = new JSONObject("{" +
                "    \"button\": {" +
                "        \"resptype\": \"sendmsg\"" +
                "    }" +
                "}");
        item.getJSONObject("button").put("label", String.valueOf(label));
        item.getJSONObject("button").put("deffields", defaultFields);

        if (actitem == null) {
            actitem = new JSONArray();
        }
        actitem.put(item);
        actions.put("actitem", actitem);

        JSONObject fields = new JSONObject();
        fields.put("display", "");
        // Each button adds a detail column keyed by a key of defaultFields; an empty defaultFields
        // makes keys().next() throw NoSuchElementException.
        fields.put("key", defaultFields.keys().next());
        details.getJSONArray("fields").put(fields);

        return this;
    }

    public PrimaryChatlet addReplyAction(String label, String key, String value) {
        return addReplyAction(label, new JSONObject().put(key, value));
    }

    public PrimaryChatlet addReplyAction(String label, JSONObject defaultFields) {
        // Unlike setReplyAction, this always appends, so several sendmsg buttons can coexist, each
        // adding its own detail column.
        JSONObject item = new JSONObject("{" +
                "    \"button\": {" +
                "        \"resptype\": \"sendmsg\"" +
                "    }" +
                "}");
        item.getJSONObject("button").put("label", String.valueOf(label));
        item.getJSONObject("button").put("deffields", defaultFields);

        if (actitem == null) {
            actitem = new JSONArray();
        }
        actitem.put(item);
        actions.put("actitem", actitem);

        JSONObject fields = new JSONObject();
        fields.put("display", "");
        fields.put("key", defaultFields.keys().next());
        details.getJSONArray("fields").put(fields);

        return this;
    }

    @Override
    public Reply createReply() {
        // Uses the formid field set by setFormId, not any value inside the JSON; it is null until
        // setFormId is called.
        return new ReplyImpl(formid);
    }

    @Override
    public Chatlet alias(String alias) {
        registerForReply.add(alias);
        return this;
    }

    @Override
    public String[] getAlias() {
        return registerForReply.toArray(new String[0]);
    }

    @Override
    public String raw() {
        // Only button 0 receives the form, and only when setReplyScreen has set form fields; the
        // copies are strings, so later form changes need another raw() call to show up.
        if (actitem != null && actitem.length() > 0 && actitem.getJSONObject(0).has("button") && form.has("fields")) {
            actitem.getJSONObject(0).getJSONObject("button").put("formjson", form.toString());
            actitem.getJSONObject(0).getJSONObject("button").put("respjson", resp.toString());
        }

        // Replaces switches on every call with displayLR true and useUNumReq false, overwriting
        // any earlier value.
        JSONObject switches=new JSONObject();
        switches.put("displayLR",true);
        switches.put("useUNumReq",false);
        chatlet.put("switches",switches);

        // Also prints the JSON to standard output on every call.
        System.out.println(chatlet.toString());
        return chatlet.toString();
    }

    @Override
    public void setFormId(String formid) {
        this.formid = formid;
    }

    @Override
    public String getFormId() {
        return formid;
    }

    private void checkAndAddButtonAction() {
        // Adds the compose button only to an empty list, so repeated calls add it at most once; it
        // also links actitem into the actions section.
        if (actitem != null && actitem.length() == 0) {
            JSONObject item = new JSONObject("{" +
                    "    \"button\": {" +
                    "        \"resptype\": \"compose\"," +
                    "        \"label\": \"Reply\", \"formjson\":\"\",\"respjson\":\"\"" +
                    "    }" +
                    "}");

            actitem.put(item);
            actions.put("actitem", actitem);
        }
    }

    private void loadSections() {
        content = chatlet.getJSONObject("content");
        summary = chatlet.getJSONObject("summdesc");
        details = chatlet.getJSONObject("detdesc");
        comments = chatlet.getJSONObject("comments");
        actions = chatlet.getJSONObject("actions");
        // A fresh array, not the template's actitem, so buttons stay out of the tree until a
        // method puts actitem into actions.
        actitem = new JSONArray();
        form = new JSONObject();
    }

    @Override
    public void setXSLTForChatlet(String xslt) {
        chatlet.put("xslt", xslt);
    }

    @Override
    public Comment createComment() {
        return new CommentImpl(formid);
    }

    @Override
    public void setMetaInfo(String metaInfo) {
        chatlet.put("meta-info", metaInfo);
    }

    @Override
    public String getMetaInfo() {
        return null;
    }

    @Override
    public Chatlet setLocale(String locale) {
        // Default pattern for the one-argument form: day, short month name, year, then 12-hour
        // time with an AM/PM marker.
        return setLocale(locale,"dd MMM yyyy hh:mm a");
    }

    @Override
    public Chatlet setLocale(String locale,String dateformat) {
        chatlet.put("datelocale", locale);
        chatlet.put("dateformat", dateformat);
        return this;
    }

    @Override
    public Chatlet setExpiry(long epoch) {
        chatlet.put("futureExpiry", epoch);
        return this;
    }

    @Override
    public Chatlet setDisplayName(String name) {
        chatlet.put("displayname", name);
        return this;
    }

    @Override
    public Chatlet enableMultipleReplies() {
        // The empty string is what enables multiple replies here; disableMultipleReplies writes
        // back the template default "replace".
        chatlet.put("actionreplace", "");
        return this;
    }

    @Override
    public Chatlet disableMultipleReplies() {
        chatlet.put("actionreplace", "replace");
        return this;
    }
}
