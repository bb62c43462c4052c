/*
 * Set only by the constructor and read through getters, with no setters. Every part, lat and lng
 * included, stays a String, so callers parse coordinates themselves.
 */
package com.renrovik.client.utils;

/**
 * A location attached to a reply.
 */
public class LocationDetails {
	private String accuracy;
	private String lat;
	private String lng;
	private String locName;
	private String location;

	/**
	 * All five arguments are Strings, so swapping lat and lng still compiles.
	 */
	public LocationDetails(String accuracy, String lat, String lng, String locName, String location) {
		this.accuracy = accuracy;
		this.lat = lat;
		this.lng = lng;
		this.locName = locName;
		this.location = location;
	}

	public String getAccuracy() {
		return accuracy;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getLocName() {
		return locName;
	}

	public String getLocation() {
		return location;
	}
}
