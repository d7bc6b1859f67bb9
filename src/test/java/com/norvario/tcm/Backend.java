/*
 * A JUnit run listener that starts the backend Python script on a free local port before the tests
 * and stops it after them. The tests reach the script through the system property it sets.
 */
package com.norvario.tcm;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the backend stand-in (stubs/backend/server.py) on a free port before the tests run,
 * and points the app's services setting at it.
 */
public class Backend extends RunListener {
    static final String SETTING = "tcm.services";
    static final File LOG = new File("target/backend.log");
    private Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        // A property that is already set points at a running backend, so none is started.
        if (System.getProperty(SETTING) != null) {
            return;
        }
        int port;
        // Port 0 asks the system for a free port, which is closed again before the script binds to
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/backend/server.py", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(LOG).start();
        // Polls every 100 ms for up to 101 tries, about 10 s. It fails early if the process has
        // exited.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i == 100 || !server.isAlive()) {
                    throw new IllegalStateException("backend stand-in did not start, see " + LOG, e);
                }
                Thread.sleep(100);
            }
        }
        System.setProperty(SETTING, "http://127.0.0.1:" + port + "/services");
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null) {
            server.destroy();
        }
    }
}
