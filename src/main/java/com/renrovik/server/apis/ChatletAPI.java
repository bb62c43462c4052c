package com.renrovik.server.apis;

/**
 * API for Getting all the Html content on server side.
 * 
 *
 */
public interface ChatletAPI {

	/**
	 * 
	 * @param chatletId
	 * @param token
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public String getChatletById(final String chatletId, final String token,
			final String userId) throws Exception;

}
