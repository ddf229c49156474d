// Shared by the stand-ins that answer HTTP or HTTPS on 127.0.0.1 (AccountApiServer, FeedServer): running, stopping and the port.
package com.ixderia.standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every path of a created server with one handler on a cached thread pool.
 */
public abstract class LoopbackHttpServer {
    private HttpServer server;
    private ExecutorService executor;

    final void serve(HttpServer created, HttpHandler handler) {
        server = created;
        server.createContext("/", handler);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }
}
