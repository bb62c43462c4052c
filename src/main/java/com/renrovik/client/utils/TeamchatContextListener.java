/*
 * Starts a bot client when the web application's context starts and tears it down when the context
 * stops. contextInitialized reads init parameters with defaults, creates the bot object by
 * reflection, picks an event executor from the "threading" parameter, builds a pooled MySQL
 * persistence and logging options, starts receiving events and publishes the API as the
 * "teamchatapi" context attribute. The API and executor live in static fields shared by both
 * callbacks. contextDestroyed stops events, shuts down the executor, then stops the MySQL cleanup
 * thread and deregisters each driver that DriverManager.getDrivers returns.
 */
package com.renrovik.client.utils;

import com.mysql.jdbc.AbandonedConnectionCleanupThread;
import com.renrovik.client.logging.TeamChatLogManager;
import com.renrovik.client.logging.TeamChatLoggingOptions;
import com.renrovik.client.sdk.EventExecutor;
import com.renrovik.client.sdk.TeamchatAPI;
import com.renrovik.client.sdk.impl.SimpleEventsExecutor;
import com.renrovik.client.sdk.pers.MySQLPersistence;
import com.renrovik.client.sdk.pers.PooledConnectionFactory;

import java.io.IOException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Servlet Context listener to register and start teamchat api client
 *
 */
public class TeamchatContextListener implements ServletContextListener {
    
    /**
     * Static, so every instance of this listener shares it; a non-null value at startup means an
     * earlier start has not been torn down.
     */
    private static TeamchatAPI api;

    private static EventExecutor executor;

    /**
     * A missing parameter makes getInitParameter return null and trim throw, so def is returned;
     * for example, an absent "db-host" gives "localhost". A present value is trimmed, and an empty
     * result stays empty rather than falling back to def.
     */
    private String getParam(String param, ServletContext ctx, String def) {
        String sParam = def;
        try {
            sParam = ctx.getInitParameter(param).trim();
        } catch (Exception e) {
            
        }

        return sParam;
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        System.out.println("Called Context Destroyed");
        if (api != null) {
            try {
                api.stopReceivingEvents();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Cleared even when stopReceivingEvents threw, so a later start does not try to stop the
        // same instance again.
        api = null;

        if (executor != null) {
            try {
                executor.shutdown();
                // Only reset after shutdown returns normally; if shutdown throws, the old executor
                // stays in the field.
                executor = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Also runs when contextInitialized tears down an earlier instance, so drivers are
        // deregistered before the new connection factory is built.
        performCleanShutdown();
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {

        if (api != null) {//tear down a previously started instance first
            // Passing null works because contextDestroyed never reads its event argument.
            contextDestroyed(null);
        }
        
        ServletContext ctx = event.getServletContext();
        
        String dbName = getParam("db-name", ctx, "tc");
        String dbHost = getParam("db-host", ctx, "localhost");
        String dbUser = getParam("db-user", ctx, "tcuser");
        String dbPass = getParam("db-password", ctx, "tcpass");
        String authKey = getParam("bot-key", ctx, "123456");
        String botClass = getParam("bot-class", ctx, "java.class.Object");
        String threading = getParam("threading", ctx, "SINGLE");
        String logLocation = getParam("log-location", ctx, System.getProperty("catalina.base") + "/logs");
        String logLevel = getParam("log-level", ctx, "INFO");
		// The empty default selects the host, user, password and database-name constructor below.
		String dbProps = getParam("db-props", ctx, "");
        String logFilename = getParam("log-filename", ctx, "teamchat");
        String endPoint = getParam("endPoint", ctx, "");
        
        TeamChatLogManager.setDefaultLogLocation(logLocation);
        
        Object obj;
        try {
            // On failure nothing is started, executor is left untouched and no "teamchatapi"
            // attribute is set.
            obj = Class.forName(botClass).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Matching is case-sensitive: "SINGLE" (the default) selects SimpleEventsExecutor, "QUEUE"
        // selects FormIDQueue, which keeps events with the same formid in order, and any other
        // text, such as "queue", selects MultiThreadExecutor, which gives no ordering.
        if (threading == null || threading.equals("SINGLE")) {
            executor = new SimpleEventsExecutor(); 
            
        } else if(threading.equals("QUEUE")){
        	executor = new FormIDQueue();
            
        } else {
        	executor = new MultiThreadExecutor();
        }
        PooledConnectionFactory factory = null;
		// A parameter that is present but blank also counts as empty here, since getParam trims
		// it.
		if("".equals(dbProps)){
	        factory = new PooledConnectionFactory(dbHost, dbUser, dbPass, dbName);
	    }else{
	    	try {
				factory = new PooledConnectionFactory(dbProps);
			} catch (IOException e) {
				// As with a bad bot-class, nothing is started and no "teamchatapi" attribute is set.
				e.printStackTrace();
				return;
			}
	    }
        // Any failure in this block is only printed; execution still reaches setAttribute, which
        // can then store null or an API whose startup failed.
        try {
			MySQLPersistence pers = new MySQLPersistence(factory, authKey);

            TeamChatLoggingOptions loggingOptions = new TeamChatLoggingOptions();
            loggingOptions.setFileName(logFilename);
            loggingOptions.setLogEnabled(true);
            loggingOptions.setLogLevel(logLevel);
            loggingOptions.setLogLocation(logLocation);
            
            api = TeamchatAPI.withCustomPersistence(pers).setExecutor(executor).setAuthenticationKey(authKey).setLoggingOptions(loggingOptions);
            
            if(api != null) {
            	// The endpoint is only overridden when the parameter has non-blank text.
            	if(endPoint != null && !"".equals(endPoint.trim())) {
            		api.setEndPoint(endPoint);
            	}
            }
            api.startReceivingEvents(obj);

        } catch (Exception e) {
            e.printStackTrace();
        }

        ctx.setAttribute("teamchatapi", api);

    }

    private void performCleanShutdown() {
        try {
            // A failure here is logged, and driver deregistration still runs.
            AbandonedConnectionCleanupThread.shutdown();
        } catch (Exception e) {
            TeamChatLogManager.getLogger().error(e);
        }
        
        // deregister all registered JDBC drivers
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            try {
                // A failure for one driver is logged and the loop goes on with the rest.
                DriverManager.deregisterDriver(driver);
                TeamChatLogManager.getLogger().info(String.format("deregistering jdbc driver: %s", driver));
            } catch (SQLException e) {
                TeamChatLogManager.getLogger().error(String.format("Error deregistering driver %s", driver), e);
            }
        }
    }

}
