/*
 * Mutable holder for the name, email, user id and image URL of a message's author.
 * Context.currentSender returns it, and ExampleBot greets with getName().
 */
package com.renrovik.client.sdk;

/**
 * Who wrote the current message.
 */
public class Sender {
	private String name;
	private String email;
	private String userId;
	private String imageUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
