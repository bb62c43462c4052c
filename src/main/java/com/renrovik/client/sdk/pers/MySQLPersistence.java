package com.renrovik.client.sdk.pers;

import com.renrovik.client.utils.CommonUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * Keeps one botdata row per bot email, with config and data stored as JSON text.
 */
public class MySQLPersistence implements PersistenceLayer {
	private static final String TABLE_NAME = "botdata";
	private static final String SELECT_CONFIG = "SELECT config FROM botdata WHERE email=?";
	private static final String SELECT_DATA = "SELECT data FROM botdata WHERE email=?";
	private static final String CREATE_STMT = "INSERT INTO botdata (email, config, data) VALUES (?,?,?)";
	private static final String UPDATE_CONFIG = "UPDATE botdata SET config=? WHERE email=?";
	private static final String UPDATE_DATA = "UPDATE botdata SET data=? WHERE email=?";

	private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS botdata (email VARCHAR(255) NOT NULL, config MEDIUMTEXT,data MEDIUMTEXT, PRIMARY KEY (`email`));";

	private ConnectionFactory confact;
	private String botEmail;
	private boolean userCreated = false;
	private TableCreator tables;

	public MySQLPersistence(ConnectionFactory confact, String botEmail) {
		this.botEmail = botEmail;
		this.confact = confact;
		this.tables = new TableCreator(confact, TABLE_CREATE);
	}

	/**
	 * Creates the table if needed and inserts a row for this email, so the later UPDATE statements
	 * have a row to change. A failure is thrown, so no update goes on without that row.
	 */
	private void ensureBot() {
		PreparedStatement cntStatement = null;
		PreparedStatement createStatement = null;
		ResultSet rs = null;
		Connection conn = null;
		if (this.userCreated)
			return;
		try {
			tables.ensureTable();
			conn = confact.getConnection();
			cntStatement = conn.prepareStatement(SELECT_CONFIG);
			cntStatement.setString(1, botEmail);
			rs = cntStatement.executeQuery();
			// No row for the email yet, so both columns start as empty objects.
			if (!rs.next()) {
				createStatement = conn.prepareStatement(CREATE_STMT);
				createStatement.setString(1, botEmail);
				createStatement.setString(2, "{}");
				createStatement.setString(3, "{}");
				createStatement.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("Could not create the bot's row", e);
		} finally {
			CommonUtils.closeObjects(conn, cntStatement, rs);
			// createStatement is only set when the insert ran, so it is closed apart from the
			// query objects.
			CommonUtils.closeObjects(null, createStatement, null);
		}
	}

	@Override
	public JSONObject config() {
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			// ensureBot runs first, on its own connection from the factory: closing that one must
			// not close conn when the factory shares a single connection.
			ensureBot();
			conn = confact.getConnection();
			preparedStatement = conn.prepareStatement(SELECT_CONFIG);
			preparedStatement.setString(1, this.botEmail);
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				return new JSONObject(rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			CommonUtils.closeObjects(conn, preparedStatement, rs);
		}
		// Reached when the row is missing or this query failed; its SQL errors are printed, and
		// callers get an empty object instead of an exception.
		return new JSONObject();
	}

	@Override
	public JSONObject data() {
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			ensureBot();
			conn = confact.getConnection();
			preparedStatement = conn.prepareStatement(SELECT_DATA);
			preparedStatement.setString(1, this.botEmail);
			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				return new JSONObject(rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			CommonUtils.closeObjects(conn, preparedStatement, rs);
		}
		return new JSONObject();
	}

	@Override
	public void updateConfig(JSONObject config) {
		PreparedStatement preparedStatement = null;
		Connection conn = null;
		try {
			ensureBot();
			conn = confact.getConnection();
			preparedStatement = conn.prepareStatement(UPDATE_CONFIG);
			// The whole stored column is replaced by this object; nothing is merged.
			preparedStatement.setString(1, config.toString());
			preparedStatement.setString(2, this.botEmail);
			preparedStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			// As FileLayer does, a failed save is thrown, so the caller knows it was not stored.
			throw new RuntimeException("Could not save data", e);
		} finally {
			CommonUtils.closeObjects(conn, preparedStatement, null);
		}
	}

	@Override
	public void updateData(JSONObject data) {
		PreparedStatement preparedStatement = null;
		Connection conn = null;
		try {
			ensureBot();
			conn = confact.getConnection();
			preparedStatement = conn.prepareStatement(UPDATE_DATA);
			preparedStatement.setString(1, data.toString());
			preparedStatement.setString(2, this.botEmail);
			preparedStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			// As FileLayer does, a failed save is thrown, so the caller knows it was not stored.
			throw new RuntimeException("Could not save data", e);
		} finally {
			CommonUtils.closeObjects(conn, preparedStatement, null);
		}
	}

	@Override
	public void shutdownPersistence() {
		// Shuts down the factory itself, which affects every other user of the same factory.
		confact.shutdown();
	}
}
