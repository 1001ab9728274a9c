/*
 * Stand-in for the upload server, which can't be had here: an HTTP server on 127.0.0.1 with a
 * free port (the JDK's com.sun.net.httpserver) that answers 200 to each POST and keeps the bodies
 * it received, for the tests and the example.
 */
package app.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadServer {
    private final HttpServer server;
    private final List<String> bodies = new CopyOnWriteArrayList<>();

    public UploadServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            bodies.add(body.toString("UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public List<String> getBodies() {
        return bodies;
    }

    public void stop() {
        server.stop(0);
    }
}
