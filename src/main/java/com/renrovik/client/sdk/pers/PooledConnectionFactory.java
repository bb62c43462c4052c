/*
 * Supplies pooled JDBC connections from a commons-dbcp2 BasicDataSource, set up from a properties
 * file, a Properties object or four plain values. The file path loads into Properties. The
 * Properties path copies recognised pool settings and then passes dbhost, username, password and
 * dbname to the four-value initialize, which sets the MySQL driver, credentials and URL, so every
 * constructor ends there. getConnection borrows from that one data source and shutdown closes it.
 */
package com.renrovik.client.sdk.pers;

import com.renrovik.client.logging.TeamChatLogManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;

public class PooledConnectionFactory implements ConnectionFactory {
	/**
	 * One pool per factory: every initialize method sets properties on this instance, and
	 * getConnection and shutdown act on it.
	 */
	private BasicDataSource dataSource = new BasicDataSource();

	public PooledConnectionFactory(Properties properties) {
		initialize(properties);
	}

	public PooledConnectionFactory(String propFile) throws IOException {
		initialize(propFile);
	}

	/**
	 * Prints the username and URL in the same Property format as the Properties path, then
	 * configures the pool directly.
	 */
	public PooledConnectionFactory(String host, String user, String pass, String dbn) {
		System.out.println("Property  " + "username" + " -- " + user);
		// the password itself is never printed
		System.out.println("Property  " + "password" + " -- " + "****");
		System.out.println("Property  " + "url" + " -- " + "jdbc:mysql://" + host + "/" + dbn);
		initialize(host , user , pass , dbn);
	}
	
	public void initialize(String host, String user, String pass , String dbn){
		dataSource.setDriverClassName("com.mysql.jdbc.Driver");
		dataSource.setUsername(user);
		dataSource.setPassword(pass);
		dataSource.setUrl("jdbc:mysql://" + host + "/" + dbn);
	}

	/**
	 * Each property name is matched against a fixed set of pool settings. Other keys, among them
	 * dbhost, username, password and dbname, are only printed in the loop and used after it.
	 */
	public void initialize(Properties p) {
		// The cast is unchecked; Properties.propertyNames throws ClassCastException if any key is
		// not a string.
		Enumeration<String> propEnum = (Enumeration<String>) p.propertyNames();
		while(propEnum.hasMoreElements()){
			String key = propEnum.nextElement();			
			// Only the key spelled exactly password is masked; every other value, username and
			// dbhost included, is printed as given.
			System.out.println("Property  " + key + " -- " + ("password".equals(key) ? "****" : p.getProperty(key)));
			if("defaultAutoCommit".equals(key)) {
				// Boolean.parseBoolean gives true only for the text true in any case, so a
				// misspelt value such as yes turns the setting off.
				dataSource.setDefaultAutoCommit(Boolean.parseBoolean(p.getProperty(key)));
			}
			if("defaultReadOnly".equals(key)) {
				dataSource.setDefaultReadOnly(Boolean.parseBoolean( p.getProperty(key)));
			}
			if("defaultTransactionIsolation".equals(key)) {
				// Numeric values must parse; text such as abc throws NumberFormatException out of
				// initialize, and keys the loop has not reached yet stay unset.
				dataSource.setDefaultTransactionIsolation(Integer.parseInt(p.getProperty(key)));
			}
			if("defaultCatalog".equals(key)) {
				dataSource.setDefaultCatalog(p.getProperty(key));
			}
			if("cacheState".equals(key)) {
				dataSource.setCacheState(Boolean.parseBoolean(p.getProperty(key)));
			}
			if("initialSize".equals(key)) {
				dataSource.setInitialSize(Integer.parseInt(p.getProperty(key)));
			}
			if("maxTotal".equals(key)) {
				dataSource.setMaxTotal(Integer.parseInt(p.getProperty(key)));
			}
			if("maxIdle".equals(key)) {
				dataSource.setMaxIdle(Integer.parseInt(p.getProperty(key)));
			}
			if("minIdle".equals(key)) {
				dataSource.setMinIdle(Integer.parseInt(p.getProperty(key)));
			}
			if("maxWaitMillis".equals(key)) {
				dataSource.setMaxWaitMillis(Long.parseLong(p.getProperty(key)));
			}
			if("validationQuery".equals(key)) {
				dataSource.setValidationQuery(p.getProperty(key));
			}
			if("testOnCreate".equals(key)) {
				dataSource.setTestOnCreate(Boolean.parseBoolean(p.getProperty(key)));
			}
			if("testOnBorrow".equals(key)) {
				dataSource.setTestOnBorrow(Boolean.parseBoolean(p.getProperty(key)));
			}
			if("testOnReturn".equals(key)) {
				dataSource.setTestOnReturn(Boolean.parseBoolean(p.getProperty(key)));
			}
			if("testWhileIdle".equals(key)) {
				dataSource.setTestWhileIdle(Boolean.parseBoolean(p.getProperty(key)));
			}
			if("timeBetweenEvictionRunsMillis".equals(key)) {
				dataSource.setTimeBetweenEvictionRunsMillis(Long.parseLong(p.getProperty(key)));
			}
			if("numTestsPerEvictionRun".equals(key)) {
				dataSource.setNumTestsPerEvictionRun(Integer.parseInt(p.getProperty(key)));
			}
			if("minEvictableIdleTimeMillis".equals(key)) {
				dataSource.setMinEvictableIdleTimeMillis(Integer.parseInt(p.getProperty(key)));
			}
			if("softMiniEvictableIdleTimeMillis".equals(key)) {
				dataSource.setSoftMinEvictableIdleTimeMillis(Long.parseLong(p.getProperty(key)));
			}
			if("maxConnLifetimeMillis".equals(key)) {
				dataSource.setMaxConnLifetimeMillis(Long.parseLong(p.getProperty(key)));
			}
			if("logExpiredConnections".equals(key)) {
				dataSource.setLogExpiredConnections(Boolean.parseBoolean(p.getProperty(key)));
			}
			if("lifo".equals(key)) {
				dataSource.setLifo(Boolean.parseBoolean(p.getProperty(key)));
			}
			//Code to Configure Prepared Statement Pool
			if("poolPreparedStatements".equals(key)) {
				dataSource.setPoolPreparedStatements(Boolean.parseBoolean(p.getProperty(key)));
			}
			if("maxOpenPreparedStatements".equals(key)) {				
				dataSource.setMaxOpenPreparedStatements(Integer.parseInt(p.getProperty(key)));
			}
			if("accessToUnderlyingConnectionAllowed".equals(key)) {
				dataSource.setAccessToUnderlyingConnectionAllowed(Boolean.parseBoolean(p.getProperty(key)));
			}
			//Code to Configure abandoned connection recovery
			if("removeAbandonedOnMaintenance".equals(key)) {
				dataSource.setRemoveAbandonedOnMaintenance(Boolean.parseBoolean(p.getProperty(key)));
			}
			if("removeAbandonedOnBorrow".equals(key)) {
				dataSource.setRemoveAbandonedOnBorrow(Boolean.parseBoolean(p.getProperty(key)));
			}
			if("removeAbandonedTimeout".equals(key)) {
				dataSource.setRemoveAbandonedTimeout(Integer.parseInt(p.getProperty(key)));
			}
			if("logAbandoned".equals(key)) {
				dataSource.setLogAbandoned(Boolean.parseBoolean( p.getProperty(key)));
			}
			if("fastFailValidation".equals(key)) {
				dataSource.setFastFailValidation(Boolean.parseBoolean(p.getProperty(key)));
			}
		}
		// Runs after the loop, so the driver, credentials and URL are applied last, from these
		// four keys; a key absent from p arrives as null.
		this.initialize(p.getProperty("dbhost") , p.getProperty("username") , p.getProperty("password") , p.getProperty("dbname"));
	}
	/**
	 * The stream is closed by try-with-resources before the settings are applied; a missing or
	 * unreadable file throws IOException to the caller.
	 */
	public void initialize(String propFile) throws IOException {
		Properties p = new Properties();
		try (FileInputStream fsI = new FileInputStream(propFile)) {
			p.load(fsI);
		}
		initialize(p);

	}

	/**
	 * Throws an unchecked exception, with the pool's error as its cause, when the pool cannot
	 * supply a connection. The error is logged too.
	 */
	@Override
	public Connection getConnection() {
		// Each call borrows a connection from the pool; closing it returns it, so a caller that
		// never closes it keeps a pool slot in use.
		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			TeamChatLogManager.getLogger().error("Exception in Getting the connection.", e);
			e.printStackTrace();
			throw new IllegalStateException("Exception in Getting the connection.", e);
		}
	}

	@Override
	public void shutdown() {
		try {
			// Closes the pool; a SQLException is logged and printed but not rethrown to the
			// caller.
			dataSource.close();
		} catch (SQLException e) {
			TeamChatLogManager.getLogger().error("Exception in closing the connection pool.", e);
			e.printStackTrace();
		}

	}

}
