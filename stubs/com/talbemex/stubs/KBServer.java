package com.talbemex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the camera-settings KB server (none can be had): serves one KB file over HTTP on
 * loopback at /<file name>, read afresh on each request; 404 for other paths or while the file is
 * missing. Requests are answered while holding this object's monitor. Run alone with
 * `java KBServer [kb file]` (default stubs/data/CameraSettingsKB_Android.json), it prints the
 * address to set as camera_settings_kb_url.
 */
public class KBServer {
    private final HttpServer mServer;
    private final File mKB;

    public KBServer(File kb) throws IOException {
        mKB = kb;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        synchronized (this) {
            boolean found = exchange.getRequestURI().getPath().equals("/" + mKB.getName()) && mKB.isFile();
            byte[] body = found ? Files.readAllBytes(mKB.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + mKB.getName();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        KBServer server = new KBServer(new File(args.length > 0 ? args[0] : "stubs/data/CameraSettingsKB_Android.json"));
        System.out.println(server.getUrl());
    }
}
