/*
 * Checks that enabled logging options write a "<name>.log" file under the given location, holding
 * the logged text. It checks that the appender's triggering policy rolls on a daily interval. It
 * also checks that a blank file name or an empty location is rejected with
 * InvalidLoggingConfiguartionException.
 */
package com.renrovik.client.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrovik.client.exceptions.InvalidLoggingConfiguartionException;
import com.renrovik.client.logging.TeamChatLogManager;
import com.renrovik.client.logging.TeamChatLoggingOptions;
import com.renrovik.client.sdk.impl.TeamchatAPIImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;

import org.junit.Test;

public class LoggingOptionsTest {

    /**
     * Always builds enabled options at INFO, so the cases differ only in name and location.
     */
    private static TeamChatLoggingOptions options(String name, String location) {
        TeamChatLoggingOptions o = new TeamChatLoggingOptions();
        o.setFileName(name);
        o.setLogLocation(location);
        o.setLogLevel(TeamChatLoggingOptions.LoggingLevel.INFO);
        o.setLogEnabled(true);
        return o;
    }

    @Test
    public void enabledOptionsWriteTheLogFileAndBlankOnesThrow() throws Exception {
        File dir = Files.createTempDirectory("logs").toFile();
        TeamchatAPI api = TeamchatAPIImpl.fromAuthKey("log-key", dir.getPath());
        api.setLoggingOptions(options("botlog", dir.getPath()));
        TeamChatLogManager.getLogger().info("hello from the test");
        // The file name is the configured name with ".log" appended, created in the configured
        // location.
        File log = new File(dir, "botlog.log");
        assertTrue(log.exists());
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("hello from the test"));

        // The log rolls over once a day: not a minute on, but two days on.
        TriggeringPolicy policy = ((RollingFileAppender) ((Logger) TeamChatLogManager.getLogger()).getAppenders()
                .get("app-log-file-appender")).getManager().getTriggeringPolicy();
        // The policy is probed with synthetic events stamped one minute and two days ahead; only
        // the two-day one is expected to trigger a rollover.
        assertFalse(policy.isTriggeringEvent(new Log4jLogEvent(System.currentTimeMillis() + 60000)));
        assertTrue(policy.isTriggeringEvent(new Log4jLogEvent(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2))));

        try {
            // A single space counts as a blank file name and must be refused.
            api.setLoggingOptions(options(" ", dir.getPath()));
            fail("blank file name accepted");
        } catch (InvalidLoggingConfiguartionException expected) {
        }
        try {
            // The same check for an empty log location.
            api.setLoggingOptions(options("botlog", ""));
            fail("blank location accepted");
        } catch (InvalidLoggingConfiguartionException expected) {
        }
    }
}
