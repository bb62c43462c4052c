/*
 * Plain holder for logging settings whose four values match the parameters of
 * TeamChatLogManager.configure. Nothing is validated: location and file name are stored as given,
 * logging stays disabled and the level null until set, and the level arrives as text that
 * setLogLevel maps to a log4j Level.
 */
package com.renrovik.client.logging;

import org.apache.logging.log4j.Level;

public class TeamChatLoggingOptions {

    private Level logLevel;

    private String logLocation;

    private boolean isLogEnabled;

    private String fileName;

    /**
     * Accepted level names; setLogLevel compares exactly, so only these uppercase spellings are
     * recognised.
     */
    public static class LoggingLevel {
        public static final String OFF = "OFF";
        public static final String FATAL = "FATAL";
        public static final String ERROR = "ERROR";
        public static final String WARN = "WARN";
        public static final String INFO = "INFO";
        public static final String DEBUG = "DEBUG";
        public static final String TRACE = "TRACE";
        public static final String ALL = "ALL";
    }

    public Level getLogLevel() {
        return logLevel;
    }

    /**
     * Any unmatched text, such as lowercase info, an unknown name or null, falls through to
     * Level.OFF, the same result as passing OFF.
     */
    public void setLogLevel(String logLevelString) {
        if (LoggingLevel.ALL.equals(logLevelString)) logLevel = Level.ALL;
        else if (LoggingLevel.FATAL.equals(logLevelString)) logLevel = Level.FATAL;
        else if (LoggingLevel.ERROR.equals(logLevelString)) logLevel = Level.ERROR;
        else if (LoggingLevel.WARN.equals(logLevelString)) logLevel = Level.WARN;
        else if (LoggingLevel.INFO.equals(logLevelString)) logLevel = Level.INFO;
        else if (LoggingLevel.DEBUG.equals(logLevelString)) logLevel = Level.DEBUG;
        else if (LoggingLevel.TRACE.equals(logLevelString)) logLevel = Level.TRACE;
        else logLevel = Level.OFF;
    }

    public String getLogLocation() {
        return logLocation;
    }

    public void setLogLocation(String logLocation) {
        this.logLocation = logLocation;
    }

    public boolean isLogEnabled() {
        return isLogEnabled;
    }

    public void setLogEnabled(boolean isLogEnabled) {
        this.isLogEnabled = isLogEnabled;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
