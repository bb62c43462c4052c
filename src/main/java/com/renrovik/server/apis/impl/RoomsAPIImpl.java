/*
 * Manages gateway rooms: creating them, adding, removing and listing members, leaving, closing and
 * handing over admin. Each method builds a fresh parameter map, usually keyed by group id, sends
 * it with the caller's token to a configured URL and returns the reply body as text. Most calls
 * are POSTs. Removal is a DELETE and member listing a GET. Adding and listing members share one
 * URL and differ only in request method.
 */
package com.renrovik.server.apis.impl;

import com.renrovik.server.apis.Constants;
import com.renrovik.server.apis.GatewayAPI;
import com.renrovik.server.apis.HttpClientFactory;
import com.renrovik.server.apis.RoomsAPI;

import java.util.HashMap;
import java.util.Map;

public class RoomsAPIImpl extends GatewayAPI implements RoomsAPI {

	public RoomsAPIImpl(Constants config, HttpClientFactory hcFactory) {
		super(config, hcFactory);
	}

	@Override
	public String createRoom(String token, String name, String emails, String members, String welcomeMsg) throws Exception {
		Map<String,String> params = new HashMap<String,String>();
		params.put("name", name);
		// Empty email or member lists are left out of the request rather than sent as empty
		// values.
		if (!"".equals(emails)) {
			params.put("emails", emails);
		} 
		if (!"".equals(members)) {
			params.put("members", members);
		}
		// Unlike the lists, the welcome message is checked for null and trimmed for the test, so "
		// " is dropped. A kept message is still sent untrimmed.
		if (!((welcomeMsg == null) || "".equals(welcomeMsg.trim()))) {
			params.put("welcomeMsg", welcomeMsg);
		}
		return extractBodyAsString(getResponse(createPostRequest(getURI(this.getConfig().getGatewayRoomsURL()), params,token)));
	}

	@Override
	public String addMember(String token, String chatId, String emails, String members) throws Exception {
		Map<String,String> params = new HashMap<String,String>();
		params.put("groupid", chatId);
		if (!"".equals(emails)) {
			params.put("emails", emails);
		} 
		if (!"".equals(members)) {
			params.put("members", members);
		}
		return extractBodyAsString(getResponse(createPostRequest(getURI(this.getConfig().getGetwayMembersURL()), params,token)));
	}

	@Override
	public String leaveRoom(String token, String chatid) throws Exception {
		Map<String,String> params = new HashMap<String,String>();
		params.put("groupid", chatid);
		return extractBodyAsString(getResponse(createPostRequest(getURI(this.getConfig().getGatewayLeaveRoom()), params,token)));
	}

	@Override
	public String closeRoom(String token, String groupid) throws Exception {
		Map<String,String> params = new HashMap<String,String>();
		params.put("groupid", groupid);
		return extractBodyAsString(getResponse(createPostRequest(getURI(this.getConfig().getGatewayCloseRoom()), params,token)));
	}

	@Override
	public String removeMember(String token, String groupid, String member) throws Exception {
		Map<String,String> params = new HashMap<String,String>();
		params.put("groupid", groupid);
		params.put("member", member);
		// This is the only DELETE in the class, and it passes its map to the delete builder the
		// same way the POST methods pass theirs.
		return extractBodyAsString(getResponse(createDeleteRequest(getURI(this.getConfig().getGatewayRemoveMember()), params,token)));
	}

	@Override
	public String changeAdmin(String token, String groupid, String member) throws Exception {
		Map<String,String> params = new HashMap<String,String>();
		params.put("groupid", groupid);
		params.put("member", member);
		return extractBodyAsString(getResponse(createPostRequest(getURI(this.getConfig().getGatewayChangeadminRoom()), params,token)));
	}
	
	@Override
	public String getRoomMembers(String token, String groupid) throws Exception {
		Map<String,String> params = new HashMap<String,String>();
		params.put("groupid", groupid);
		// This uses the same URL as addMember but as a GET, with the group id as its only
		// parameter.
		return extractBodyAsString(getResponse(createGETRequest(getURI(this.getConfig().getGetwayMembersURL()), params,token)));
	}
}
