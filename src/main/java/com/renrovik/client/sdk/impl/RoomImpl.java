/*
 * Records pending changes to a room rather than applying them: members to add or remove, messages
 * to post in call order, a welcome text, a name and aliases. The constructor used decides whether
 * the room is addressed by id or is p2p. Getters hand back the live collections to whatever code
 * acts on them later.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Message;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.Room;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RoomImpl implements Room {
    private boolean registerForEvents = false;
    private String roomid;
    private boolean isP2p = false;
    /**
     * Stays -1 unless the user-id constructor is used; p2pEmail likewise stays empty unless the
     * email constructor is used.
     */
    private long p2pUserId = -1;
    private String p2pEmail = "";
    private ArrayList<String> aliases = new ArrayList<>();
    private Set<String> emailsToAdd = new HashSet<>();
    private Set<String> emailsToRemove = new HashSet<>();
    private List<Message> msgsToPost = new ArrayList<>();
    private String welcomeMsg;
    private String roomName;

    public ArrayList<String> getAliases() {
        return aliases;
    }

    public RoomImpl(String roomid){
        this.roomid = roomid;
    }

    public RoomImpl(long userId){
        this.isP2p = true;
        this.p2pUserId = userId;
    }

    /**
     * The boolean argument is not read; any call makes a p2p room addressed by email, with no room
     * id.
     */
    public RoomImpl(String email, boolean p2pEmail){
        this.isP2p = true;
        this.p2pEmail = email;
    }

    public long getP2pUserId() {
        return p2pUserId;
    }

    public String getP2pEmail() {
        return p2pEmail;
    }

    public boolean isP2p(){
        return isP2p;
    }

    public String getId(){
        return roomid;
    }

    public void setId(String roomid){
        this.roomid = roomid;
    }

    /**
     * Returns the live set, so changes made by the caller affect this room.
     */
    public Set<String> getEmailsToAdd() {
        return emailsToAdd;
    }

    public Set<String> getEmailsToRemove() {
        return emailsToRemove;
    }

    public List<Message> getMsgs() {
        return msgsToPost;
    }

    public String welcomeMessage(){
        return welcomeMsg;
    }

    @Override
    public Room add(String email) {
        // Only rooms addressed by id can take new members; remove has no such check.
        if(isP2p){
            throw new RuntimeException("Unable to add memebers to a P2P room.");
        }
        emailsToAdd.add(email);
        // Keeps the add and remove sets disjoint, so the last call wins: add("a") then remove("a")
        // leaves a only in the remove set.
        emailsToRemove.remove(email);
        return this;
    }

    @Override
    public Room remove(String email) {
        emailsToRemove.add(email);
        emailsToAdd.remove(email);
        return this;
    }

    @Override
    public Room post(Chatlet c) {
        // Chatlets, replies and comments share one list, kept in the order they were posted.
        msgsToPost.add(c);
        return this;
    }

    @Override
    public Room reply(Reply c) {
        msgsToPost.add(c);
        return this;
    }

    @Override
    public Room welcome(String msg) {
        this.welcomeMsg = msg;
        return this;
    }

    @Override
    public Room registerForEvents() {
        this.registerForEvents = true;
        return this;
    }

    @Override
    public Room inheritParams(Room room) {
        return null;
    }

    @Override
    public Room addParam(String name, String value) {
        return null;
    }

    @Override
    public Room addParam(String name, String value, InheritanceType type, Object defaultValue) {
        return null;
    }

    @Override
    public String param(String name) {
        return null;
    }

    @Override
    public Room addRelation(String type, Room room) {
        return null;
    }

    @Override
    public Room setName(String roomName) {
        this.roomName = roomName;
        return this;
    }

    @Override
    public String getName() {
        return roomName;
    }

    @Override
    public Room comment(Comment c) {
        msgsToPost.add(c);
        return this;
    }

    @Override
    public Room addAlias(String alias) {
        this.aliases.add(alias);
        return this;
    }
}
