package com.renrovik.client.service;

import static org.junit.Assert.assertNotEquals;

import com.renrovik.client.sdk.impl.TeamchatAPIImpl;

import org.junit.Test;

public class StreamTest {

    @Test
    public void staleTokenLogsInAgainThenWelcomeArrivesAndStopEndsTheStream() throws Exception {
        ServiceFixture.start();
        TeamchatAPIImpl api = (TeamchatAPIImpl) ServiceFixture.api("carol-key");
        StatusRecorder status = new StatusRecorder();
        api.setStatusCallback(status);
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
