/*
 * Declares how callers obtain a JDBC connection and close the source.
 */
package com.renrovik.client.sdk.pers;

import java.sql.Connection;

public interface ConnectionFactory {
	Connection getConnection();
	void shutdown();
}
