/*
 * Checks three EventExecutor implementations by sending each of them three messages and one event
 * for a recording callback. The test waits on a latch for all four deliveries, then shuts the
 * executor down. SimpleEventsExecutor must keep exact arrival order. MultiThreadExecutor only has
 * to deliver all four. FormIDQueue must keep the three same-form messages in order, while the
 * event may land anywhere among them. A final case checks that a handler which throws does not
 * stop later messages of the same form id.
 */
package com.renrovik.client.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrovik.client.sdk.impl.SimpleEventsExecutor;
import com.renrovik.client.utils.FormIDQueue;
import com.renrovik.client.utils.MultiThreadExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class ExecutorsTest {

    /** Records what reaches it; the first message of each form sleeps so a later one could overtake it. */
    static class Recorder implements EventsCallback {
        /**
         * Synchronized because some executors call the callback from several threads at once.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch latch;

        Recorder(int expected) {
            latch = new CountDownLatch(expected);
        }

        public void onMsg(JSONObject msg) {
            // The 200 ms pause on message 0 gives msg1 or msg2 the chance to be recorded first on
            // a parallel executor, which is what gives the order assertions their meaning.
            if (msg.getInt("n") == 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            seen.add("msg" + msg.getInt("n"));
            latch.countDown();
        }

        public void onEvent(JSONObject event) {
            seen.add("event");
            latch.countDown();
        }

        public void onWelcome() {
        }

        public void onRecoverableError(Exception e) {
        }
    }

    private static JSONObject msg(int n) {
        // Every message carries form id F1, so FormIDQueue puts all three on a single form's
        // queue.
        return new JSONObject().put("n", n).put("text", "{\"formid\":\"F1\"}");
    }

    private static Recorder deliver(EventExecutor ex) throws Exception {
        Recorder r = new Recorder(4);
        ex.notifyCallbackMessage(r, msg(0));
        ex.notifyCallbackMessage(r, msg(1));
        ex.notifyCallbackMessage(r, msg(2));
        ex.notifyCallbackEvent(r, new JSONObject().put("type", "joined"));
        // The latch count of 4 matches three messages plus one event; the test fails if they do
        // not all arrive within 5 seconds.
        assertTrue(r.latch.await(5, TimeUnit.SECONDS));
        ex.shutdown();
        return r;
    }

    @Test
    public void everyExecutorDeliversAndFormIdQueueKeepsOrder() throws Exception {
        assertEquals("[msg0, msg1, msg2, event]", deliver(new SimpleEventsExecutor()).seen.toString());
        // Only membership is checked, since parallel threads may finish in any order.
        assertTrue(deliver(new MultiThreadExecutor()).seen.containsAll(List.of("msg0", "msg1", "msg2", "event")));
        List<String> queued = deliver(new FormIDQueue()).seen;
        List<String> forms = new ArrayList<>(queued);
        // The event has no form text, so its place among the messages is not fixed; only the
        // messages' relative order is compared.
        forms.remove("event");
        assertEquals("[msg0, msg1, msg2]", forms.toString());

        // A callback that throws leaves its form id's queue working for later events.
        FormIDQueue queue = new FormIDQueue();
        Recorder after = new Recorder(1);
        // This recorder's onMsg throws; the test then passes only if msg(2), sent to `after` on
        // the same form id F1, still arrives within 5 seconds.
        queue.notifyCallbackMessage(new Recorder(1) {
            public void onMsg(JSONObject msg) {
                throw new IllegalStateException("handler failed");
            }
        }, msg(1));
        queue.notifyCallbackMessage(after, msg(2));
        assertTrue(after.latch.await(5, TimeUnit.SECONDS));
    }
}
