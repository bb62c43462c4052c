/*
 * Holds a flowlet: a JSON object of string and list parameters plus named chatlets, each tied to a
 * room id. Setters change the parameter object and record which keys changed, while setChatlet
 * marks a chatlet to be sent in full. chatletsToResend then picks the chatlets that are forced or
 * that carry a changed key. markRefresh clears both records so the next round starts empty. data()
 * writes the whole state out in the same shape the constructor reads.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Flowlet;
import com.renrovik.client.sdk.Room;
import com.renrovik.client.sdk.chatlets.SimpleJsonChatlet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowletImpl implements Flowlet {
    private String id;
    private JSONObject pobj;
    /**
     * Keys written since the last markRefresh; chatletsToResend checks only these against each
     * chatlet's JSON.
     */
    private Set<String> updatedKeys = new HashSet<>();
    private Map<String, ChatletData> chatlets = new HashMap<>();
    /**
     * Entries are matched by identity, since ChatletData does not override equals or hashCode, so
     * contains finds only the exact object setChatlet stored.
     */
    private Set<ChatletData> forceUpdate = new HashSet<>();

    /**
     * Expects data to hold a data object and a chatlets object whose entries each have roomid and
     * chatlet; the data object is copied by a string round trip, so later changes to the argument
     * do not reach pobj.
     */
    public FlowletImpl(String id, JSONObject data){
        this.id = id;
        pobj = new JSONObject(data.getJSONObject("data").toString());
        for(String k : data.getJSONObject("chatlets").keySet()){
            JSONObject chatletJson = data.getJSONObject("chatlets").getJSONObject(k);
            ChatletData cd = new ChatletData(
                    chatletJson.getString("roomid"),
                    new SimpleJsonChatlet(chatletJson.getJSONObject("chatlet"))
            );
            chatlets.put(k, cd);
        }
    }

    private boolean hasKey(JSONObject job, String key){
        if(job.has(key))return true;
        return false;
    }

    /**
     * Builds fresh JSON from pobj and from each chatlet's raw text, so changing the result does
     * not change this flowlet.
     */
    public JSONObject data(){
        JSONObject res = new JSONObject();
        res.put("data", new JSONObject(pobj.toString(0)));
        JSONObject jchatlet = new JSONObject();
        res.put("chatlets", jchatlet);
        for(String k : chatlets.keySet()){
            JSONObject chatlet = new JSONObject();
            jchatlet.put(k, chatlet);
            chatlet.put("roomid", chatlets.get(k).room);
            chatlet.put("chatlet", new JSONObject(chatlets.get(k).c.raw()));
        }
        return res;
    }

    public void markRefresh(){
        this.forceUpdate.clear();
        this.updatedKeys.clear();
    }

    public Set<ChatletData> chatletsToResend(){
        Set<ChatletData> sds = new HashSet<>();
        for(ChatletData cd : this.chatlets.values()){
            // A chatlet is chosen if setChatlet forced it, or if its top-level JSON has any key
            // from updatedKeys. Example: after setParam("total","5"), a chatlet whose raw JSON has
            // a total key is chosen, and one without it is skipped.
            if(forceUpdate.contains(cd)){
                sds.add(new ChatletData(cd.room, cd.c));
                continue;
            }
            try {
                JSONObject cl = new JSONObject(cd.c.raw());
                for (String key : this.updatedKeys) {
                    if (hasKey(cl, key)) {
                        sds.add(new ChatletData(cd.room, cd.c));
                        break;
                    }
                }
            }catch(Exception e){

            }
        }
        // Each chosen copy gets a new SimpleJsonChatlet built from its old chatlet, and every
        // changed key it holds is passed to updateKey with pobj's current value; the entries in
        // chatlets keep their old chatlet objects.
        for(ChatletData cd : sds){
            try {
                SimpleJsonChatlet chatletnew = new SimpleJsonChatlet(cd.c);
                JSONObject job = new JSONObject(cd.c.raw());
                cd.c = chatletnew;
                for (String key : this.updatedKeys) {
                    if (hasKey(job, key)) {
                        chatletnew.updateKey(key, pobj.get(key));
                    }
                }
            }catch(Exception e){

            }
        }
        return sds;
    }

    @Override
    public Flowlet addToList(String key, String value) {
        if(!pobj.has(key)){
            pobj.put(key, new JSONArray());
        }
        pobj.getJSONArray(key).put(value);
        updatedKeys.add(key);
        return this;
    }

    @Override
    public Flowlet setParams(String[] keys, String[] values) {
        for(int index = 0; index < keys.length; ++index){
            pobj.put(keys[index], values[index]);
            updatedKeys.add(keys[index]);
        }
        return this;
    }

    @Override
    public Flowlet setParam(String key, String value) {
        pobj.put(key, value);
        updatedKeys.add(key);
        return this;
    }

    @Override
    public String[] params(String[] keys) {
        String[] vals = new String[keys.length];
        for(int i = 0; i < keys.length; ++i){
            vals[i] = pobj.getString(keys[i]);
        }
        return vals;
    }

    @Override
    public String getParam(String key) {
        return pobj.getString(key);
    }

    @Override
    public String[] listparam(String key) {
        JSONArray arr = pobj.getJSONArray(key);
        String[] strs = new String[arr.length()];
        for(int i = 0; i < strs.length; ++i)
            strs[i] = arr.getString(i);
        return strs;
    }

    @Override
    public Flowlet setChatlet(String key, Chatlet chatlet, Room room) {
        ChatletData cd = new ChatletData(room.getId(), chatlet);
        chatlets.put(key, cd);
        this.forceUpdate.add(cd);
        return this;
    }

    @Override
    public String id() {
        return id;
    }

    public class ChatletData{
        public String room;
        public Chatlet c;

        public ChatletData(String room, Chatlet c){
            this.c = c;
            this.room = room;
        }

    }
}
