/*
 * Interface whose methods return the Field and Form builders that make up a chatlet's reply
 * screen. ExampleBot chains form().addField(input().name(...).label(...)) this way.
 */
package com.renrovik.client.sdk;

/**
 * Makes the fields and forms of a chatlet's reply screen.
 */
public interface Factory {
	public Field label();
	public Field input();
	public Field select();
	public Field radio(String value);
	public Field radio();
	public Field checkbox(String value);
	public Field checkbox();
	public Field hidden();
	public Field attachFile(String maxSize, String type);
	public Field attachImage(String maxSize);
	public Field attachLocation();
	public Field attachContacts(boolean multi);
	public Form formFromTemplate(String templateName);
	public Form form();
}
