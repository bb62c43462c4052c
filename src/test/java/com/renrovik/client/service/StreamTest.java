/*
 * Runs the SDK's event stream against the local service and follows each run through
 * StatusRecorder lines. It covers three runs: a stale token that must be replaced by a fresh
 * login, an api key whose login fails and ends the stream, and a stop followed at once by a start
 * on the same connector.
 */
package com.renrovik.client.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.renrovik.client.logging.TeamChatLoggingOptions;
import com.renrovik.client.sdk.impl.TeamchatAPIImpl;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StreamTest {

    @Test
    public void staleTokenLogsInAgainThenWelcomeArrivesAndStopEndsTheStream() throws Exception {
        ServiceFixture.start();
        TeamchatAPIImpl api = (TeamchatAPIImpl) ServiceFixture.api("carol-key");
        File logs = Files.createTempDirectory("logs").toFile();
        TeamChatLoggingOptions options = new TeamChatLoggingOptions();
        // The log is read back below as stream.log in this directory, so the name and the location
        // set here must stay in step with that read.
        options.setFileName("stream");
        options.setLogLocation(logs.getPath());
        options.setLogLevel(TeamChatLoggingOptions.LoggingLevel.INFO);
        options.setLogEnabled(true);
        api.setLoggingOptions(options);
        StatusRecorder status = new StatusRecorder();
        api.setStatusCallback(status);
        api.userData().updateUserId("103");
        // The test expects the service to refuse this token, so the first stream request fails.
        api.userData().updateToken("stale");
        api.startReceivingEvents(new Object());
        // The test never logs in itself, so a welcome after the recoverable auth error shows that
        // the connector logged in again on its own; the changed token checked next confirms it.
        status.await("recoverable Auth error");
        status.await("welcome");
        assertNotEquals("stale", api.userData().getToken());
        String log = new String(Files.readAllBytes(new File(logs, "stream.log").toPath()));
        assertTrue(log.contains("LOGIN"));
        // The login request must appear in the log, but the fresh token must not.
        assertFalse(log.contains(api.userData().getToken()));
        api.stopReceivingEvents();
        status.await("stopping");
        status.await("stopped");
    }

    @Test
    public void aLoginReplyWithoutTokenEndsTheStreamAndTellsTheCallback() throws Exception {
        ServiceFixture.start();
        TeamchatAPIImpl api = (TeamchatAPIImpl) ServiceFixture.api("no-such-key");
        StatusRecorder status = new StatusRecorder();
        api.setStatusCallback(status);
        api.startReceivingEvents(new Object());
        // StatusRecorder records the exception's toString, so the awaited line begins with the
        // exception's class name.
        status.await("terminated org.json.JSONException");
        status.await("stopped");
        assertFalse(status.connector.started());
    }

    @Test
    public void stopThenStartAtOnceLeavesOneRunningStreamThatStopEnds() throws Exception {
        ServiceFixture.start();
        StatusRecorder status = new StatusRecorder();
        TeamchatAPIImpl api = (TeamchatAPIImpl) ServiceFixture.api("carol-key");
        api.setStatusCallback(status);
        api.startReceivingEvents(new Object());
        status.await("welcome");
        // Stop and start run back to back on the connector kept from the starting callback. The
        // test expects both a new welcome and the first run's shutdown, and the connector must
        // still be started afterwards.
        status.connector.stop();
        status.connector.start();
        status.await("welcome");
        status.await("stopped");
        assertTrue(status.connector.started());
        status.connector.stop();
        status.await("stopped");
    }
}
