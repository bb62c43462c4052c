package com.renrovik.client.sdk;

/**
 * Anything that can be posted to a room: chatlets, replies and comments. raw() is the text sent.
 */
public interface Message {
	public String raw();
}
