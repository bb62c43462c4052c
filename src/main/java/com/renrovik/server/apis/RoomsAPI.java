package com.renrovik.server.apis;

/**
 * API for managing rooms.
 * 
 *
 */
public interface RoomsAPI {

	/**
	 * Creates a room
	 * 
	 * @param appId
	 * @param name
	 * @param emails
	 * @param members
	 * @param welcomeMsg
	 * @return
	 * @throws Exception
	 */
	public String createRoom(final String appId, final String name,
			final String emails, final String members, final String welcomeMsg)
			throws Exception;

	/**
	 * Adds a member to a group
	 * 
	 * @param appId
	 * @param chatId
	 * @param emails
	 * @param members
	 * @return
	 * @throws Exception
	 */
	public String addMember(final String appId, final String chatId,
			final String emails, final String members)
			throws Exception;

	/**
	 * Leaves the room
	 * 
	 * @param appId
	 * @param roomId
	 * @return
	 * @throws Exception
	 */
	public String leaveRoom(final String appId, final String roomId)
			throws Exception;
	
	/**
	 * Closes the room
	 * 
	 * @param appId
	 * @param roomId
	 * @return
	 * @throws Exception
	 */
	public String closeRoom(final String appId, final String roomId)
			throws Exception;
	
	/**
	 * Removes member from room
	 * 
	 * @param appId
	 * @param roomId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public String removeMember(final String appId, final String roomId, final String userId)
			throws Exception;
	
	/**
	 * Changes the room's administrator
	 * 
	 * @param appId
	 * @param roomId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public String changeAdmin(final String appId, final String roomId, final String userId)
			throws Exception;
	
	/**
	 * Get room members
	 * 
	 * @param appId
	 * @param roomId
	 * @return
	 * @throws Exception
	 */
	public String getRoomMembers(final String appId, final String roomId) throws Exception;
	
}
