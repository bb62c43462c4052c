/*
 * Wraps an existing chatlet JSON, given as text or as an object, and exposes it through the
 * Chatlet interface with no template of its own. Setters write keys straight into that object, and
 * raw() serializes it. The form id and aliases live in fields outside the JSON and feed only
 * createReply, createComment and getAlias.
 */
package com.renrovik.client.sdk.chatlets;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.impl.CommentImpl;
import com.renrovik.client.sdk.impl.ReplyImpl;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReferencedChatlet implements Chatlet {
    private JSONObject chatlet;

    private String formid;
    private ArrayList<String> registerForReply=new ArrayList<>();

    public ReferencedChatlet(String chatlet) {
        // Parses the text, so invalid JSON fails here with a JSONException.
        this.chatlet = new JSONObject(chatlet);
    }

    public ReferencedChatlet(JSONObject chatlet) {
        // Keeps the caller's object itself, so setters here also change it, and changes the caller
        // makes show up in raw().
        this.chatlet = chatlet;
    }

    @Override
    public void setFormId(String formid) {
        this.formid = formid;
    }

    @Override
    public String getFormId() {
        return formid;
    }

    @Override
    public Reply createReply() {
        // Built from the formid field, which is null until setFormId; the JSON's own formid key is
        // not consulted.
        return new ReplyImpl(formid);
    }

    @Override
    public  Chatlet alias(String alias){
        registerForReply.add(alias);
        return this;
    }

    @Override
    public String[] getAlias(){
        return registerForReply.toArray(new String[0]);
    }

    @Override
    public String raw() {
        return chatlet.toString();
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
