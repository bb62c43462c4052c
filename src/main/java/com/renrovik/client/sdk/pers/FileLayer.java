/*
 * Keeps a config and a data JSON object in one text file, one per line, config first. The
 * constructor loads the file, or if none exists starts both empty and writes it; each update
 * stores a copy and rewrites the whole file.
 */
package com.renrovik.client.sdk.pers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

import org.json.JSONObject;

public class FileLayer implements PersistenceLayer {
	private JSONObject config;
	private JSONObject data;
	private String filename;
	
	public FileLayer(String filename) {
		this.filename = filename;
		if (!read()) {
			create();
			save();
		}
	}

	@Override
	public JSONObject config() {
		// Returns a copy made by reparsing the text, so caller edits do not change the stored
		// object.
		return new JSONObject(config.toString());
	}

	@Override
	public JSONObject data() {
		return new JSONObject(data.toString());
	}

	@Override
	public void updateConfig(JSONObject config) {
		this.config = new JSONObject(config.toString());
		save();
	}

	@Override
	public void updateData(JSONObject data) {
		this.data = new JSONObject(data.toString());
		save();
	}
	
	private void save() {
		try {
			PrintWriter writer = new PrintWriter(filename);
			writer.println(config.toString(0));
			writer.println(data.toString(0));
			writer.close();
		} catch (Exception e) {
			throw new RuntimeException("Could not save data", e);
		}
	}
	
	private boolean read() {
		try {
			File f = new File(filename);
			if (!f.exists())
				return false;
			try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
				// A missing second line gives readLine null, which fails to parse and is rethrown
				// below.
				config = new JSONObject(reader.readLine());
				data = new JSONObject(reader.readLine());
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Could not read config file", e);
		}
	}

	private void create() {
		config = new JSONObject();
		data = new JSONObject();
	}

	@Override
	public void shutdownPersistence() {
		
	}
}
