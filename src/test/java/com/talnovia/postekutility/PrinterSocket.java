/*
 * Acts as a network printer on a loopback TCP port. One accept thread takes connections and starts
 * a reader thread for each. Every reader appends each line it receives to lines, and answers a
 * GETCONFIG line with reply plus CRLF. Tests read lines and set reply from their own thread, so
 * both fields are safe to share. close stops new connections, which ends the accept thread.
 */
package com.talnovia.postekutility;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a printer on a TCP port of this machine: keeps every line the app sends and answers
 * GETCONFIG with the reply set for it.
 */
public class PrinterSocket implements Closeable {
    /**
     * This is appended to by reader threads while the test reads it, hence the copy-on-write list.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * This is read again for every GETCONFIG, so a change affects the next answer. An empty reply
     * still sends a bare CRLF.
     */
    public volatile String reply = "";
    private final ServerSocket server;

    public PrinterSocket(int port) throws IOException {
        server = new ServerSocket();
        // Address reuse lets a later test bind the same port right after an earlier server closed
        // it.
        server.setReuseAddress(true);
        // The server binds to loopback only. A port of 0 lets the system pick one, which port()
        // then reports.
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    serve(server.accept());
                } catch (IOException closed) {
                    return;
                }
            }
        });
        // Daemon threads never keep the test JVM alive after the tests end.
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        Thread reader = new Thread(() -> {
            // The socket is closed when the app ends its stream or the read fails.
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = s.getOutputStream();
                String line;
                // readLine strips the CR and LF, so the recorded lines hold only the text.
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                    if (line.equals("GETCONFIG")) {
                        out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
            } catch (IOException ignored) {
                // the app closed the link
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
