/*
 * Context for one incoming message: it keeps the room id, raw message text, event, chatlet aliases
 * and flowlet, parses the sender JSON once at construction, and forwards lookups not tied to the
 * message to a base context. The reply and comment views are parsed lazily from the message text
 * on first request and cached in fields. buildReply uses extractKeys to pair reply values with
 * form field names by position. A parsing failure in either builder gives null rather than an
 * exception.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Context;
import com.renrovik.client.sdk.Event;
import com.renrovik.client.sdk.Flowlet;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.Room;
import com.renrovik.client.sdk.Sender;
import com.renrovik.client.sdk.TeamchatAPI;
import com.renrovik.client.sdk.chatlets.IncomingChatlet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContextImpl implements Context {

	private String roomid;
	private String msg;
	private Event event;
	private Context base;
	private Reply reply;
	private Comment comment;
	private Sender sender;
	private String[] aliases;
	private Flowlet flowlet;
	

	/**
	 * The sender is a JSON string. Only the name, email, userId and imageUrl keys that are present
	 * are copied. Parsing stops at the first failure, which leaves the remaining Sender fields
	 * unset.
	 */
	public ContextImpl(String sender, String roomid, String msg, Event event,
			String[] aliases, Context base, Flowlet flowlet) {
		this.roomid = roomid;
		this.msg = msg;
		this.event = event;
		this.base = base;
		this.aliases = aliases;
		this.flowlet = flowlet;
		this.sender = new Sender();
		try{
			JSONObject senderObj = new JSONObject(sender);
			if(senderObj.has("name"))
				this.sender.setName(senderObj.getString("name"));
			if(senderObj.has("email"))
				this.sender.setEmail(senderObj.getString("email"));
			if(senderObj.has("userId"))
				this.sender.setUserId(senderObj.getString("userId"));
			if(senderObj.has("imageUrl"))
				this.sender.setImageUrl(senderObj.getString("imageUrl"));
		}catch(Exception e){
			
		}
	}

	/**
	 * Collects the names of all non-label fields, in field order, from the formjson text of each
	 * entry in sjson. For fields [label, input "age", select "city"] it returns ["age","city"], so
	 * reply value 0 maps to age and value 1 maps to city.
	 */
	private String[] extractKeys(JSONObject sjson) {
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> iter = sjson.keys(); iter.hasNext();) {
			String k = iter.next();
			String formdefinition = sjson.getJSONObject(k).getString("formjson");
			JSONObject formdefinitionJSON = new JSONObject(formdefinition);
			JSONArray fields = formdefinitionJSON.getJSONArray("fields");
			for(int i=0;i<fields.length();i++){
				JSONObject field = fields.getJSONObject(i);
				if(!field.getString("type").equals("label"))
					keys.add(field.getString("name"));
			}
		}
		return keys.toArray(new String[keys.size()]);
	}

	/**
	 * Builds the Reply for the current message. A primary message whose latest action is reply
	 * uses the first entry of details.detitem.resps and names its values with the field names from
	 * extractKeys. A locform message uses the response under mresps named "resp" plus numresp. Any
	 * other message is wrapped whole.
	 */
	private Reply buildReply() {
		try{
			JSONObject msgjson = new JSONObject(msg);
			if(msgjson.getString("type").equals("primary") && msgjson.getString("latestAction").equals("reply")){
				JSONObject respjson = msgjson.getJSONObject("details").getJSONObject("detitem").getJSONArray("resps").getJSONObject(0);
				String keys[] = extractKeys(msgjson.getJSONObject("actions").getJSONArray("actitem").getJSONObject(0));
				JSONArray vals = respjson.getJSONArray("values");
				JSONObject responsejson = new JSONObject();
				responsejson.put("formid", msgjson.getString("formid"));
				responsejson.put("sender",respjson.getJSONObject("user").getString("userid"));
				responsejson.put("senderEmail", respjson.getJSONObject("user").getString("useremail"));
				responsejson.put("senderName", respjson.getJSONObject("user").getString("username"));
				// The numeric timestamp is turned into a string, matching the string tick used by
				// the locform branch.
				responsejson.put("timestamp", respjson.getLong("timestamp")+"");
				responsejson.put("actionreplace", msgjson.getString("actionreplace"));
				for(int j=0;j<vals.length();j++){
					try{
						// String values are stored directly; when getString rejects a value, the
						// catch below keeps objects and arrays instead.
						responsejson.put(keys[j],vals.getString(j));
					}catch(Exception e){
						if(vals.get(j) instanceof JSONObject){
							JSONObject obj = vals.getJSONObject(j);
							// Image and file attachments are reduced to size, mime type, name and
							// URL; location values keep accuracy, coordinates and names; other
							// objects are copied as they are.
							if(obj.has("mtype") && ("image/jpeg".equals(obj.getString("mtype")) || "file".equals(obj.getString("mtype")))){
								JSONObject attachmentObj = new JSONObject();
								attachmentObj.put("size", obj.getString("size"));
								attachmentObj.put("fileMime", obj.getString("fileMime"));
								attachmentObj.put("fileName", obj.getString("fileName"));
								attachmentObj.put("fileUrl", obj.getString("fileUrl"));
								responsejson.put(keys[j],attachmentObj);
							} else if(obj.has("mtype") && "location".equals(obj.getString("mtype"))){
								JSONObject attachmentObj = new JSONObject();
								attachmentObj.put("accuracy", obj.getString("accuracy"));
								attachmentObj.put("lat", obj.getString("lat"));
								attachmentObj.put("lng", obj.getString("lng"));
								attachmentObj.put("locName", obj.getString("locName"));
								attachmentObj.put("location", obj.getString("location"));
								responsejson.put(keys[j],attachmentObj);
							} else responsejson.put(keys[j],vals.getJSONObject(j));
						}else if(vals.get(j) instanceof JSONArray){
							responsejson.put(keys[j],vals.getJSONArray(j));
						}
					}
				}
				return new ReplyImpl(responsejson);
			}else if(msgjson.getString("type").equals("locform")){
				// For example, numresp "3" selects mresps.resp3.
				String respkey = "resp"+msgjson.getString("numresp");
				JSONObject respjson = msgjson.getJSONObject("mresps").getJSONObject(respkey);
				JSONObject responsejson = new JSONObject();
				responsejson.put("formid", msgjson.getString("formid"));
				responsejson.put("sender",respjson.getString("userid"));
				responsejson.put("senderEmail", respjson.getString("useremail"));
				responsejson.put("senderName", respjson.getString("username"));
				responsejson.put("timestamp", respjson.getString("tick"));
				responsejson.put("location",respjson.getString("location"));
				responsejson.put("locname",respjson.getString("locname"));
				responsejson.put("lat",respjson.getString("lat"));
				responsejson.put("lng",respjson.getString("lng"));
				responsejson.put("provider",respjson.getString("provider"));
				responsejson.put("accuracy",respjson.getString("accuracy"));
				return new ReplyImpl(responsejson);
			}
			else return new ReplyImpl(msgjson);
		}catch(Exception e){
			// Any missing key or malformed text ends here, so currentReply yields null instead of
			// throwing.
			return null;
		}
		
	}
	
	/**
	 * Builds the Comment for the current message. For a primary message whose latest action is
	 * comment, it takes the last entry of comments.details.resps and flattens its user, timestamp
	 * and text. Any other message is wrapped whole.
	 */
	private Comment buildComment() {

		try {
			JSONObject msgjson = new JSONObject(msg);

			if (msgjson.getString("type").equals("primary") && msgjson.getString("latestAction").equals("comment")) {
				JSONArray resps = msgjson.getJSONObject("comments").getJSONObject("details").getJSONArray("resps");
				// An empty resps array makes this index -1, which throws and leads to null.
				JSONObject respjson = resps.getJSONObject(resps.length() - 1);
				JSONObject responsejson = new JSONObject();
				responsejson.put("formid", msgjson.getString("formid"));
				responsejson.put("sender", respjson.getJSONObject("user").getString("userid"));
				responsejson.put("senderEmail", respjson.getJSONObject("user").getString("useremail"));
				responsejson.put("senderName", respjson.getJSONObject("user").getString("username"));
				responsejson.put("timestamp", respjson.getLong("timestamp") + "");
				responsejson.put("actionreplace", msgjson.getString("actionreplace"));
				responsejson.put("text", respjson.getJSONObject("values").getString("text"));
				return new CommentImpl(responsejson);
			} else
				return new CommentImpl(msgjson);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public Room p2p(String userEmail) {
		return base.p2p(userEmail);
	}

	@Override
	public Room byId(String roomid) {
		return base.byId(roomid);
	}

	@Override
	public Chatlet chatletById(String formid) {
		return base.chatletById(formid);
	}

	@Override
	public Chatlet raw(String data) {
		return base.raw(data);
	}

	@Override
	public Chatlet[] chatletByAlias(String alias) {
		return base.chatletByAlias(alias);
	}

	@Override
	public Room[] roomByAlias(String alias) {
		return base.roomByAlias(alias);
	}

	// Values bound to the current message

	@Override
	public Room currentRoom() {
		// A new RoomImpl for the stored room id is made on each call.
		return new RoomImpl(roomid);
	}

	@Override
	public Chatlet currentChatlet() {
		// Rebuilt from the raw message text and aliases on every call.
		return new IncomingChatlet(msg,aliases);
	}

	@Override
	public Reply currentReply() {
		// Parsed once and cached. A null result is not kept, so a failed parse is retried on the
		// next call.
		if(reply ==null)
			reply = buildReply();
		return reply;
	}
	
	@Override
	public Comment currentComment() {
		// Cached like currentReply, with the same retry when building returns null.
		if(comment==null)
			comment = buildComment();
		return comment;
	}

	@Override
	public Event currentEvent() {
		return event;
	}

	@Override
	public String[] currentKeywordParams() {
		// This context has no keyword params, room alias, related rooms or recursive iteration,
		// and these return null.
		return null;
	}

	@Override
	public String[] currentChatletAlias() {
		return aliases;
	}

	@Override
	public String currentRoomAlias() {
		return null;
	}
	
	@Override
	public Chatlet chatletByRef(String ref){
		return base.chatletByRef(ref);
	}

	@Override
	public Flowlet currentFlowlet() {
		return flowlet;
	}

	@Override
	public Flowlet createFlowlet() {
		return base.createFlowlet();
	}

	@Override
	public Room[] relatedRooms(String relation) {
		return null;
	}

	@Override
	public Iterable<TeamchatAPI> recursiveIterate(String relationName) {
		return null;
	}

	@Override
	public String currentSenderId() {
		// Reads the userId taken from the sender JSON in the constructor.
		return sender.getUserId();
	}

	@Override
	public Sender currentSender() {
		return sender;
	}

	@Override
	public Room p2p(long userID) {
		return base.p2p(userID);
	}

	@Override
	public Room create() {
		return base.create();
	}
	
	

}
