package com.renrovik.client.sdk.events;

import java.io.BufferedReader;

/**
 * Holds the reader of the running event stream, so stop() can close it: a thread blocked in
 * readLine is not woken by an interrupt.
 */
public class ShutdownHelper {
	private volatile BufferedReader reader;

	public void setBufferedReader(BufferedReader reader) {
		this.reader = reader;
	}

	public void shutdownIO() {
		BufferedReader r = reader;
		reader = null;
		try {
			if (r != null)
				r.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
