/*
 * Builds a tabular report chatlet: a parsed template with a summary section and a details section
 * holding header, rows (resps) and a row count (ct). The constructor gives the JSON a random
 * formid. loadSections then caches live references to summary, details.detitem and its resps
 * array, so setDetails, setHeaders, setSummary and setTitle edit the tree in place. raw() just
 * serializes that tree. The formid inside the JSON and the formid field used for replies and
 * comments are separate values.
 */
package com.renrovik.client.sdk.chatlets;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.impl.CommentImpl;
import com.renrovik.client.sdk.impl.ReplyImpl;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportChatlet implements Chatlet {
    private String formid;
    private JSONObject chatlet;
    /**
     * The details.detitem object set by loadSections; it holds header, resps and ct.
     */
    private JSONObject details = null;
    private JSONObject summary = null;
    /**
     * Live resps array inside detitem; rows appended here appear in raw() output.
     */
    private JSONArray resps = null;
    private ArrayList<String> registerForReply = new ArrayList<>();


    @Override
    public Chatlet alias(String alias) {
        registerForReply.add(alias);
        return this;
    }

    @Override
    public String[] getAlias() {
        return registerForReply.toArray(new String[0]);
    }

    public ReportChatlet() {
        chatlet = new JSONObject(getBasicTemplate());
        // Overwrites the template's placeholder formid with a random UUID, so each instance starts
        // with its own JSON formid; setFormId does not change it.
        chatlet.put("formid",UUID.randomUUID().toString());
        loadSections();
    }

    public static ReportChatlet createFromTemplate(String template) {
        return null;
    }

    public ReportChatlet setDetails(JSONArray itemsList) {

        // Each element of itemsList must itself be an array, since getJSONArray throws otherwise,
        // and becomes one row holding it under "values". Calls accumulate rows rather than
        // replacing them: two calls with 3 and then 2 rows leave 5 rows in resps and ct at 5.
        for (int i = 0; i < itemsList.length(); i++) {
            JSONObject resp = new JSONObject();
            resp.put("values", itemsList.getJSONArray(i));
            resps.put(resp);
        }
        // The template stores ct as the string "0" and later calls store a number; getInt reads
        // both.
        details.put("ct", details.getInt("ct") + itemsList.length());
        return this;
    }


    public ReportChatlet setHeaders(String[] headers) {
        // Replaces the whole header list on each call rather than appending.
        details.put("header", headers);
        return this;
    }


    public ReportChatlet setSummary(String name, String display, String value) {
        // The template already has summitem, so this guard only acts if that key is absent;
        // entries are appended, never replaced, even when a name repeats.
        if(!summary.has("summitem")) {
            summary.put("summitem",new JSONArray());
        }
        JSONObject field = new JSONObject();
        // hidden is stored as the string "false", in the same quoted style as the template's
        // values.
        field.put("hidden", "false");
        field.put("name", name);
        field.put("display", display);
        field.put("value", value);
        summary.getJSONArray("summitem").put(field);

        return this;
    }

    public ReportChatlet setTitle(String title) {
        // The title is the content text, which starts as "Report".
        chatlet.getJSONObject("content").put("text", title);
        return this;
    }


    @Override
    public Reply createReply() {
        // Uses the formid field, null until setFormId, not the UUID written into the JSON.
        return new ReplyImpl(formid);
    }

    private String getBasicTemplate() {
        return "{" +
                "    \"formid\": \"12345\"," +
                "    \"imgUrl\": \"\"," +
                "    \"type\": \"primaryreport\"," +
                "    \"displayname\": \"Report\"," +
                "    \"content\": {" +
                "        \"text\": \"Report\"" +
                "    }," +
                "    \"xslt\": \"solutions_report\"," +
                "    \"summary\": {" +
                "        \"summitem\": []," +
                "        \"numreq\": \"0\"," +
                "        \"unumreq\": \"0\"" +
                "    }," +
                "\t \"details\": {" +
                "        \"detitem\": {" +
                "            \"label\": \"Report\"," +
                "            \"resps\": [" +
                "            ]," +
                "            \"header\": [" +
                "            ]," +
                "            \"ct\": \"0\"" +
                "}" +
                "    }," +
                "    \"viewtype\": \"replace\"," +
                "    \"detailsLinkVisibility\": \"all\"," +
                "    \"detdesc\": {" +
                "        \"label\": \"Details\"," +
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

    private void loadSections() {
        summary = chatlet.getJSONObject("summary");
        // Must run after the constructor parses the template; details points at the inner detitem
        // object, not the outer details wrapper.
        details = chatlet.getJSONObject("details").getJSONObject("detitem");
        resps = details.getJSONArray("resps");
    }

    @Override
    public String raw() {
        return chatlet.toString();
    }

    @Override
    public void setFormId(String formid) {
        this.formid=formid;
    }

    @Override
    public String getFormId() {
        return formid;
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
        chatlet.put("actionreplace", "");
        return this;
    }

    @Override
    public Chatlet disableMultipleReplies() {
        chatlet.put("actionreplace", "replace");
        return this;
    }
}
