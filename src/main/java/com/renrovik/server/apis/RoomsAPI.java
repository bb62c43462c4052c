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
	 * @param userId
	 * @param roomName
	 * @param members
	 * @param emails
	 * @return
	 * @throws Exception
	 */
	public String createRoom(final String appId, final String userId,
			final String roomName, final String members, final String emails)
			throws Exception;

	/**
	 * Adds a member to a group
	 * 
	 * @param roomId
	 * @param memberId
	 * @param appId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public String addMember(final String roomId, final String memberId,
			final String appId, final String userId)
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
