package com.renrovik.client.sdk;

/**
 * Parameters and chatlets kept together across messages; TeamchatAPI.updateFlowlet stores it and
 * resends the chatlets whose parameters changed.
 */
public interface Flowlet {
	public String id();
	public Flowlet setParam(String key, String value);
	public Flowlet setParams(String[] keys, String[] values);
	public String getParam(String key);
	public String[] params(String[] keys);
	public Flowlet addToList(String key, String value);
	public String[] listparam(String key);
	public Flowlet setChatlet(String key, Chatlet chatlet, Room room);
}
