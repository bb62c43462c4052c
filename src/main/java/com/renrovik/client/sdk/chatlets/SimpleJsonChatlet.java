/*
 * Holds an arbitrary chatlet as a plain JSON object with no template, for building or editing the
 * JSON key by key. It can copy another Chatlet (its raw() text and its aliases) or a JSONObject,
 * or start empty. Unlike the other chatlets, the form id lives inside the JSON under "formid".
 * createReply and createComment therefore need setFormId, or an existing formid key, first.
 */
package com.renrovik.client.sdk.chatlets;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.impl.CommentImpl;
import com.renrovik.client.sdk.impl.ReplyImpl;

import java.util.ArrayList;

import org.json.JSONObject;

public class SimpleJsonChatlet implements Chatlet {
    private JSONObject data;
    private ArrayList<String> registerForReply=new ArrayList<>();


    @Override
    public Chatlet alias(String alias){
        registerForReply.add(alias);
        return this;
    }

    @Override
    public String[] getAlias(){
        return registerForReply.toArray(new String[0]);
    }

    public SimpleJsonChatlet(Chatlet chatlet) {
        // Re-parses the other chatlet's raw() text, so later edits here do not reach it; its
        // aliases are copied too.
        this.data = new JSONObject(chatlet.raw());
        for(String alias:chatlet.getAlias()){
            this.registerForReply.add(alias);
        }
    }

    public SimpleJsonChatlet(JSONObject chatlet) {
        // Round-trips through text so this copy is independent of the caller's object; a
        // JSONObject carries no aliases, so the alias list starts empty.
        this.data = new JSONObject(chatlet.toString(0));
    }

    public SimpleJsonChatlet() {
        this.data = new JSONObject();
    }



    @Override
    public Reply createReply() {
        return new ReplyImpl(getFormId());
    }

    @Override
    public String raw() {
        return data.toString();
    }

    @Override
    public void setFormId(String formid) {
        data.put("formid", formid);
    }

    @Override
    public String getFormId() {
        // getString throws JSONException when formid is missing or not a string, for example after
        // the empty constructor with no setFormId; createReply and createComment inherit this.
        return data.getString("formid");
    }


    public SimpleJsonChatlet updateKey(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public SimpleJsonChatlet setBlankKeys(String[] keys) {
        for (String key : keys) {
            // Sets each key to "", overwriting any existing value; a repeated key just repeats the
            // same write.
            data.put(key, "");
        }
        return this;
    }

    @Override
    public void setXSLTForChatlet(String xslt) {

    }

    @Override
    public Comment createComment() {
        return new CommentImpl(getFormId());
    }

    @Override
    public void setMetaInfo(String metaInfo) {
        data.put("meta-info", metaInfo);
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
        data.put("datelocale", locale);
        data.put("dateformat", dateformat);
        return this;
    }


    @Override
    public Chatlet setExpiry(long epoch) {
        data.put("futureExpiry", epoch);
        return this;
    }

    @Override
    public Chatlet setDisplayName(String name) {
        data.put("displayname", name);
        return this;
    }

    @Override
    public Chatlet enableMultipleReplies() {
        data.put("actionreplace", "");
        return this;
    }

    @Override
    public Chatlet disableMultipleReplies() {
        data.put("actionreplace", "replace");
        return this;
    }
}
