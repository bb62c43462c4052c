/*
 * Read-only record of one user named by a membership event, set once through the constructor.
 * Event.getUserDetails returns a list of them.
 */
package com.renrovik.client.utils;

/**
 * A user named by a membership event.
 */
public class UserDetail {
	private String userId;
	private String email;
	private String name;

	public UserDetail(String userId, String email, String name) {
		this.userId = userId;
		this.email = email;
		this.name = name;
	}

	public String getUserId() {
		return userId;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}
}
