package com.renrovik.client.sdk.pers;

import com.renrovik.client.utils.CommonUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Runs the given CREATE statement at most once for each instance.
 */
public class TableCreator {
	private String tableCreate;
	private boolean tableCreated = false;
	private ConnectionFactory confact;
	
	public TableCreator(ConnectionFactory confact, String tableCreate) {
		this.confact = confact;
		this.tableCreate = tableCreate;
	}
	
	public void ensureTable() {
		PreparedStatement preparedStatement = null;
		Connection conn = null;
		try {
			conn = confact.getConnection();
			if (!this.tableCreated) {
				// The flag is set once the statement ran, so a failed CREATE is tried again by the
				// next call.
				preparedStatement = conn.prepareStatement(tableCreate);
				preparedStatement.executeUpdate();
				this.tableCreated = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			CommonUtils.closeObjects(conn, preparedStatement, null);
		}
	}
}
