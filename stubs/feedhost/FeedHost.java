package com.mivorio.dev476632.app507460;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands in for the podcast host: serves this folder (the RSS feeds podcastNNNNN.xml of the four
 * podcast screens, their episodes under audio/ and the cover) over HTTP on localhost:47632, the
 * address the R.array.PodcastNNNNN_track_files point at.
 * Run from the project root: java stubs/feedhost/FeedHost.java
 */
public final class FeedHost implements HttpHandler {
    public static final int PORT = 47632;
    private final File root;

    private FeedHost(File root) {
        this.root = root;
    }

    /**
     * Serves the folder root on localhost:port until stop is called on the server. Waits up to a
     * minute for the port while another run on this machine holds it.
     */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = null;
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (BindException e) {
                if (i == 120) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
        server.createContext("/", new FeedHost(root.getCanonicalFile()));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getPath()) || file.getName().endsWith(".java")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".wav") ? "audio/wav" : name.endsWith(".png") ? "image/png" : "application/octet-stream");
        byte[] body = Files.readAllBytes(file.toPath());
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/feedhost");
        start(root, PORT);
        System.out.println("Serving " + root + " on http://localhost:" + PORT + "/");
    }
}
