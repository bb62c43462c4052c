package com.renrovik.client.sdk;

/**
 * A chatlet that can be expired: expireNow() gives the reply to post that ends it.
 */
public interface Expirable {
	public Reply expireNow();
}
