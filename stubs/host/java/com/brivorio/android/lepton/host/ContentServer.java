package com.brivorio.android.lepton.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the content server (content-host.example): a static file server for one folder,
 * on 127.0.0.1 only, GET only, 404 for what the folder lacks. The app reaches it through its own
 * "qa" link, schneiderdcqa://127.0.0.1:PORT/. Tests start it in-process on port 0.
 *
 *     java stubs/host/java/com/brivorio/android/lepton/host/ContentServer.java <port> <folder>
 */
public class ContentServer {

    public static HttpServer start(int port, final File folder) throws IOException {
        final File root = folder.getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", (HttpExchange ex) -> {
            File f = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
            int status = !ex.getRequestMethod().equals("GET") ? 405
                    : f.isFile() && f.getPath().startsWith(root.getPath() + File.separator) ? 200 : 404;
            byte[] body = status == 200 ? Files.readAllBytes(f.toPath()) : new byte[0];
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
            ex.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
