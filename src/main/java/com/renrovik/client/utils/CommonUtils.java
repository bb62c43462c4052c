package com.renrovik.client.utils;

import com.renrovik.client.logging.TeamChatLogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class CommonUtils {

	/**
	 * Closes each one that is not null, the result set first. The connection goes back to its
	 * pool when it is a pooled one.
	 */
	public static void closeObjects(Connection conn, Statement statement, ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (Exception e) {
			TeamChatLogManager.getLogger().error("Unable to close the result set.", e);
		}
		try {
			if (statement != null)
				statement.close();
		} catch (Exception e) {
			TeamChatLogManager.getLogger().error("Unable to close the statement.", e);
		}
		try {
			if (conn != null)
				conn.close();
		} catch (Exception e) {
			TeamChatLogManager.getLogger().error("Unable to close the connection.", e);
		}
	}
}
