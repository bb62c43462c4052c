package com.renrovik.client.service;

import static org.junit.Assert.assertNotEquals;

import com.renrovik.client.sdk.events.APIConnector;
import com.renrovik.client.sdk.events.ConnectionStatusCallback;
import com.renrovik.client.sdk.impl.TeamchatAPIImpl;

import org.junit.Test;

public class StreamTest {

    @Test
    public void staleTokenLogsInAgainThenWelcomeArrivesAndStopEndsTheStream() throws Exception {
        ServiceFixture.start();
        TeamchatAPIImpl api = (TeamchatAPIImpl) ServiceFixture.api("carol-key");
        Recorder status = new Recorder();
        api.setStatusCallback(new ConnectionStatusCallback() {
            public void start() {
            }

            public void notifyBeginStarting(APIConnector c) {
            }

            public void notifyBeginStopping(APIConnector c) {
                status.add("stopping");
            }

            public void notifySuccessfulConnection(APIConnector c) {
                status.add("welcome");
            }

            public void notifyCleanShutdown(APIConnector c) {
                status.add("stopped");
            }

            public void notifyErrorTerminate(APIConnector c, Exception e) {
                status.add("terminated " + e);
            }

            public void notifyRecoverableError(APIConnector c, Exception e) {
                status.add("recoverable " + e.getMessage());
            }
        });
        api.userData().updateUserId("103");
        api.userData().updateToken("stale");
        api.startReceivingEvents(new Object());
        status.await("recoverable Auth error");
        status.await("welcome");
        assertNotEquals("stale", api.userData().getToken());
        api.stopReceivingEvents();
        status.await("stopping");
        status.await("stopped");
    }
}
