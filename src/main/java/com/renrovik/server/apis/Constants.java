/*
 * Holds the server host for one instance, plus the fixed paths, parameter names and values used to
 * build server API requests. The host is the only per-instance value; every getter except getHost
 * returns a static string. The API classes read protocol, host, base paths and field names from
 * the instance they are given, so sharing one instance keeps their requests consistent.
 */
package com.renrovik.server.apis;

/**
 * This is a utility class which holds key constants of Server API. An instance
 * is passed around to individual users of server api to ensure that everyone
 * is using the right constants for a particular instance of server api.
 * 
 *
 */
public class Constants {
	/**
	 * The scheme that ChatletManagerAPI and GatewayAPI pass to URIBuilder, so every URI they build
	 * uses https.
	 */
	private static final String PROTOCOL = "https";

	/**
	 * Fallback host used by getConstants when no usable host is given.
	 */
	private static final String HOST_PROD = "api.chat-service.example";

	/**
	 * Set once in the constructor and returned unchanged by getHost.
	 */
	private String host;

	/**
	 * Returns the constants for the given host, or for the production host
	 * when no host is given.
	 * 
	 * @param host
	 * @return
	 */
	public static Constants getConstants(final String host) {

		// A null host, or one that is only whitespace, falls through to the production host; for
		// example "  " trims to empty and gives HOST_PROD.
		if (host != null && !host.trim().isEmpty()) {
			return new Constants(host);
		}
		return new Constants(HOST_PROD);

	}

	/**
	 * Private and static but not final; no code shown assigns it again, so getLoginAPI returns the
	 * same name for every instance.
	 */
	private static String login = "echat.login";

	/**
	 * Stores the host exactly as given, with none of the blank check that getConstants applies.
	 */
	public Constants(final String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	// App Login Constants
	private static final String BASE_PATH_AUTH = "/EChatAPI/rest";
	/**
	 * Base paths are joined in front of a request path, e.g. the chatlet manager path plus
	 * GET_CHATLET_API gives "/chatlets2/api/form".
	 */
	private static final String BASE_PATH_ECHAT = "/api";
	// Gateway API URLS
	private static final String BASE_PATH_GATEWAYAPI = "/GatewayAPI2/rest";

	/**
	 * Prefixed to every path passed to ChatletManagerAPI.getURI.
	 */
	private static final String BASE_PATH_CHATLETMANAGERAPI = "/chatlets2";

	private static final String GET_CHATLET_API = "/api/form";

	private static final String GATEWAY_MESSAGE_URL = "/message";
	private static final String GATEWAY_PMESSAGE_URL = "/pmessage";
	private static final String GATEWAY_ROOMS_URL = "/rooms/private";
	private static final String GATEWAY_CLOSE_ROOM = "/rooms/close";
	private static final String GATEWAY_LEAVE_ROOM = "/rooms/leave";
	private static final String GATEWAY_CHANGEADMIN_ROOM = "/rooms/changeadmin";
	/**
	 * Both this and GATEWAY_MEMBERS_URL hold "/rooms/members".
	 */
	private static final String GATEWAY_REMOVE_MEMBER = "/rooms/members";
	private static final String GATEWAY_MEMBERS_URL = "/rooms/members";
	private static final String GATEWAY_LOGIN_URL = "/login";

	private static final String METHOD = "method";
	/**
	 * Name of the version parameter; with VERSION_1 it becomes "v=1.1", added to chatlet GET
	 * queries and gateway POST bodies.
	 */
	private static final String VERSION = "v";
	private static final String VERSION_1 = "1.1";

	private static final String GET_CHALLENGE = "echat.getChallenge";

	/**
	 * Contains one %s placeholder for the path segment after "/rooms"; ROOM_MEMBERS_URL follows
	 * the same pattern.
	 */
	private static final String MESSAGES_URL = "/rooms/%s/messages";
	private static final String ROOMS_URL = "/rooms";
	private static final String ROOM_MEMBERS_URL = "/rooms/%s/members";

	/**
	 * Names of request fields, returned by the get...Field getters.
	 */
	private static final String TEXT = "text";
	private static final String SEQID = "seqId";
	private static final String NAME = "name";
	private static final String EMAILS = "emails";
	private static final String MEMBERS = "members";
	private static final String EVENTS_URL = "/events";

	public String getGetChatletApi() {
		return GET_CHATLET_API;
	}

	public String getBasePathAuth() {
		return BASE_PATH_AUTH;
	}

	public String getBasePathEchat() {
		return BASE_PATH_ECHAT;
	}

	public String getMethod() {
		return METHOD;
	}

	public String getVersion() {
		return VERSION;
	}

	public String getCurrentVersion() {
		return VERSION_1;
	}

	public String getGetChallengeAPI() {
		return GET_CHALLENGE;
	}

	public String getLoginAPI() {
		return login;
	}

	public String getMessagesURL() {
		return MESSAGES_URL;
	}

	public String getRoomsURL() {
		return ROOMS_URL;
	}

	public String getRoomMembersURL() {
		return ROOM_MEMBERS_URL;
	}

	public String getTextField() {
		return TEXT;
	}

	public String getSeqidField() {
		return SEQID;
	}

	public String getNameField() {
		return NAME;
	}

	public String getMembersField() {
		return MEMBERS;
	}

	public String getEmailsField() {
		return EMAILS;
	}

	/**
	 * Message text rather than a path or field name.
	 */
	public String getErrorMessageForGetNotSupported() {
		return "GET method not supported";
	}

	public String getEventsURL() {
		return EVENTS_URL;
	}

	public String getProtocol() {
		return PROTOCOL;
	}

	public String getBasePathGateway() {
		return BASE_PATH_GATEWAYAPI;
	}

	public String getGatewayMessageURL() {
		return GATEWAY_MESSAGE_URL;
	}

	public String getGatewayCloseRoom() {
		return GATEWAY_CLOSE_ROOM;
	}

	public String getGatewayLeaveRoom() {
		return GATEWAY_LEAVE_ROOM;
	}

	public String getGatewayChangeadminRoom() {
		return GATEWAY_CHANGEADMIN_ROOM;
	}

	public String getGatewayRemoveMember() {
		return GATEWAY_REMOVE_MEMBER;
	}

	public String getGatewayP2PMessageURL() {
		return GATEWAY_PMESSAGE_URL;
	}

	public String getGatewayRoomsURL() {
		return GATEWAY_ROOMS_URL;
	}

	public String getGetwayMembersURL() {
		return GATEWAY_MEMBERS_URL;
	}

	public String getGatewayLoginURL() {
		return GATEWAY_LOGIN_URL;
	}

	/**
	 * Read by ChatletManagerAPI.getURI to prefix each chatlet manager path.
	 */
	public String getBasePathChatletmanagerapi() {
		return BASE_PATH_CHATLETMANAGERAPI;
	}
}
