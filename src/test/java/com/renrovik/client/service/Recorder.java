/*
 * Collects lines from handler threads under the object's monitor; add wakes any thread blocked in
 * await. await scans for a line containing the text, removes and returns it, and otherwise waits
 * until a new line or a 15-second deadline. On timeout it fails the test with up to 3000
 * characters of what was seen.
 */
package com.renrovik.client.service;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

/** What handlers saw, one line each; await takes the first line that contains the text. */
public class Recorder {
    /**
     * Guarded by this object's monitor; every access is in a synchronized method.
     */
    private final List<String> lines = new ArrayList<>();

    public synchronized void add(String line) {
        lines.add(line);
        // Wakes every waiter so each can rescan for its own text.
        notifyAll();
    }

    public synchronized String await(String text) throws InterruptedException {
        long until = System.currentTimeMillis() + 15000;
        while (true) {
            for (String l : lines)
                if (l.contains(text)) {
                    // Removing the matched line means a second await for the same text needs a new
                    // line. The method returns straight after, so the loop never continues over
                    // the changed list.
                    lines.remove(l);
                    return l;
                }
            // Remaining time up to the 15-second deadline; zero or less fails the test.
            long left = until - System.currentTimeMillis();
            if (left <= 0)
                fail("never saw \"" + text + "\" in " + String.valueOf(lines).substring(0, Math.min(3000, String.valueOf(lines).length())));
            // wait releases the monitor so add can run, then the loop rescans from the start.
            wait(left);
        }
    }

    /**
     * Unlike await, this neither removes the line nor waits, so it only sees lines already
     * recorded.
     */
    public synchronized boolean saw(String text) {
        for (String l : lines)
            if (l.contains(text))
                return true;
        return false;
    }
}
