package com.renrovik.client.sdk.pers;

import com.renrovik.client.logging.TeamChatLogManager;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Keeps one shared connection and reopens it only when it is missing, closed or fails a validity
 * check.
 */
public class SimpleConnectionFactory implements ConnectionFactory {
	private Connection	con;
	private String		mysqlip;
	private String		mysqldb;
	private String		mysqluser;
	private String		mysqlpass;
	private long		prevTrTs	= -1;

	public SimpleConnectionFactory(String mysqlip, String mysqldb, String mysqluser, String mysqlpass) {
		this.mysqlip = mysqlip;
		this.mysqldb = mysqldb;
		this.mysqluser = mysqluser;
		this.mysqlpass = mysqlpass;
	}

	@Override
	public Connection getConnection() {
		try {
			long curTs = System.currentTimeMillis();
			// Within one second of the last reconnect, the cached connection is returned without
			// the validity check, as long as it is still open.
			if (curTs - prevTrTs < 1000 && con != null && !con.isClosed()) {
				return con;
			}
			// The JDBC isValid timeout is in seconds, so this check may wait up to 100 seconds.
			if (con == null || con.isClosed() || !con.isValid(100)) {
				if (con != null && !con.isClosed())
					shutdown();
				Class.forName("com.mysql.jdbc.Driver");
				con = DriverManager.getConnection("jdbc:mysql://" + mysqlip + "/" + mysqldb + "?" + "user=" + mysqluser + "&password=" + mysqlpass + "");
				prevTrTs = curTs;
			}
		} catch (Exception e) {
			TeamChatLogManager.getLogger().error("Unable to get the connection.", e);
			e.printStackTrace();
			// The previous connection, null, closed or invalid, is of no use to the caller.
			throw new IllegalStateException("Unable to get the connection.", e);
		}
		return con;
	}

	@Override
	public void shutdown() {
		TeamChatLogManager.getLogger().info("Closing the connection..");
		System.out.println("Closing the connection..");
		try {
			if (con != null)
				con.close();
		} catch (Exception e) {
			TeamChatLogManager.getLogger().error("Unable to close the connection.", e);
			e.printStackTrace();
		}
	}

}
