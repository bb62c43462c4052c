/*
 * Builds log4j2 logging contexts in code and hands out one shared logger named "com" that writes
 * to a rolling file, rolled daily or past 100 MiB, with additivity off. The static rootLogger
 * links the methods: getLogger runs the default setup while it is null, configure with logging
 * enabled replaces it, and the no-argument configure fills it only when empty.
 * setDefaultLogLocation affects only a default setup that runs after it.
 */
package com.renrovik.client.logging;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * {@link TeamChatLogManager} is the class, which is responsible for configuring
 * logger and return Logger object.
 * 
 */
public class TeamChatLogManager {
    /**
     * Each line shows timestamp, thread, level padded to five characters, message, then the
     * calling class's simple name and line, with any throwable after the newline.
     */
    private final static String PATTERN_LAYOUT = "[%d] [%t] [%-5level] - %msg (%C{1}:%L) %n%throwable";
    /**
     * Date pattern placed between the file name and .log in the names of rolled files.
     */
    private final static String LOG_FILE_NAME_PATTERN = "%d{dd MMM yyyy HH:mm:ss}";
    private static final Level logLevelDefault = Level.INFO;
    /**
     * 104857600 bytes (100 MiB), kept as text because the size policy parses a string; a bare
     * number counts as bytes.
     */
    private static final String sizeRotationLimit = "" + 100 * 1024 * 1024;
    /**
     * One day in seconds, 86400, kept as a string: the time policy counts its interval in the
     * smallest unit of LOG_FILE_NAME_PATTERN, which is seconds.
     */
    private static final String timeRotationLimit = TimeUnit.DAYS.toSeconds(1) + "";
    /**
     * Shared logger handed out by getLogger; null until a configure method stores a context's
     * "com" logger.
     */
    private static Logger rootLogger;
    /**
     * Directory for the default setup; the working directory unless setDefaultLogLocation runs
     * first.
     */
    private static String defaultLogLocation = ".";

    /**
     * When logging is disabled nothing changes, and getLogger later falls back to the default
     * setup. When enabled, this replaces any existing logger and starts a new context on every
     * call, then stops the context of the logger it replaced, closing that one's log file.
     */
    public static void configure(String fileName, String logLocation, Level logLevel,
                                 boolean isLoggingEnabled) {
        if (isLoggingEnabled) {
            DefaultConfiguration defaultConfiguration = new DefaultConfiguration();
            Appender rollingAppender = initializeRollingAppender(
                    defaultConfiguration, fileName, logLocation);
            defaultConfiguration.addAppender(rollingAppender);

            // Additivity false keeps "com" events out of parent loggers' appenders, so they land
            // only in the rolling file.
            LoggerConfig loggerConfig = new LoggerConfig("com", logLevel, false);
            loggerConfig.addAppender(rollingAppender, null, null);
            defaultConfiguration.addLogger("com", loggerConfig);

            LoggerContext loggerContext = new LoggerContext("TeamchatLoggerContext");
            loggerContext.start(defaultConfiguration);
            // Saved so its context is stopped only after rootLogger already points at the new
            // logger.
            Logger previous = rootLogger;
            rootLogger = loggerContext.getLogger("com");
            // Only a log4j core logger exposes its context; null on the first call, or any other
            // Logger type, is left alone.
            if (previous instanceof org.apache.logging.log4j.core.Logger)
                ((org.apache.logging.log4j.core.Logger) previous).getContext().stop();
        }
    }

    /**
     * Same setup with file name teamchat, defaultLogLocation and INFO; it starts a new context on
     * every call but stores its logger only while rootLogger is null.
     */
    public static void configure() {
        DefaultConfiguration defaultConfiguration = new DefaultConfiguration();
        Appender rollingAppender = initializeRollingAppender(
                defaultConfiguration, "teamchat", defaultLogLocation);
        defaultConfiguration.addAppender(rollingAppender);

        LoggerConfig loggerConfig = new LoggerConfig("com", logLevelDefault, false);
        loggerConfig.addAppender(rollingAppender, null, null);
        defaultConfiguration.addLogger("com", loggerConfig);

        LoggerContext loggerContext = new LoggerContext("TeamchatLoggerContext");
        loggerContext.start(defaultConfiguration);
        Logger rootLoggerLocal = loggerContext.getLogger("com");
        if (rootLogger == null) {
            rootLogger = rootLoggerLocal;
        }
    }

    public static void setDefaultLogLocation(String logLocation) {
        defaultLogLocation = logLocation;
    }

    /**
     * With nothing configured and the defaults unchanged, the first call sets up ./teamchat.log at
     * INFO.
     */
    public static Logger getLogger() {
        if (rootLogger == null)
        	configure();
        return rootLogger;
    }

    private static Appender initializeRollingAppender(Configuration configuration, String fileName,
                                                      String logLocation) {
        String startLogFile = logLocation;
        // A trailing slash lets the directory join the name: logs plus teamchat gives
        // logs/teamchat.log, not logsteamchat.log; a null location throws NullPointerException
        // here.
        if (!startLogFile.endsWith("/"))
            startLogFile = startLogFile + "/";
        StringBuilder sb = new StringBuilder();
        PatternLayout layout = PatternLayout.createLayout(PATTERN_LAYOUT, null, null, null, true,
                false, null, startLogFile);
        // Modulate true aligns rollovers to interval boundaries instead of counting the interval
        // from start time.
        TimeBasedTriggeringPolicy timePolicy = TimeBasedTriggeringPolicy.createPolicy(
                timeRotationLimit, "true");
        SizeBasedTriggeringPolicy sizePolicy = SizeBasedTriggeringPolicy
                .createPolicy(sizeRotationLimit);
        // Rolls over when either the time policy or the size policy fires.
        CompositeTriggeringPolicy triggeringPolicy = CompositeTriggeringPolicy.createPolicy(
                timePolicy, sizePolicy);
        DefaultRolloverStrategy rolloverStrategy = DefaultRolloverStrategy.createStrategy("7", "1",
                "1", "-1", configuration);
        // For location logs and name teamchat, writes logs/teamchat.log and rolls into
        // logs/teamchat plus the formatted date plus .log; appends, unbuffered, flushes every
        // event, and does not ignore appender exceptions.
        RollingFileAppender rollingFileAppender = RollingFileAppender.createAppender(startLogFile
                + fileName + ".log", sb.append(startLogFile).append(fileName)
                .append(LOG_FILE_NAME_PATTERN).append(".log").toString(), "true",
                "app-log-file-appender", "false", "128", "true", triggeringPolicy, rolloverStrategy,
                layout, null, "false", "false", null, configuration);
        return rollingFileAppender;
    }
}
