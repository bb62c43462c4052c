/*
 * Runs the example web app in an embedded Jetty server. start returns the running server so a
 * caller can join or stop it.
 */
package com.renrovik.examples;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/** Runs the example web app (examples/webapp) in Jetty on http://127.0.0.1:8080/. */
public class WebApp {

    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        WebAppContext app = new WebAppContext("examples/webapp", "/");
        // Parent-first loading lets the web app share the launcher's classes.
        app.setParentLoaderPriority(true);
        server.setHandler(app);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(8080).join();
    }
}
