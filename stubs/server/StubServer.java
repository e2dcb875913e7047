// Stand-in for the app's remote servers (update, template and thumbnail hosts): a static-file HTTP server
// reached as an HTTP proxy. A request for http://<host>/<path> answers <data>/<host>/<path>; a folder
// answers its listing as plain text, one name a line, sub-folders ending with "/". Missing files, and files
// asked for as folders (a trailing "/"), get 404.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class StubServer {

    /** Starts serving dataDir on 127.0.0.1:port (0 picks a free port: see getAddress()). */
    public static HttpServer start(int port, final File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                URI uri = exchange.getRequestURI().normalize();
                File file = new File(new File(dataDir, uri.getHost()), uri.getPath());
                byte[] body;
                String type;
                if (file.isDirectory()) {
                    File[] children = file.listFiles();
                    Arrays.sort(children);
                    StringBuilder listing = new StringBuilder();
                    for (File child : children) {
                        listing.append(child.getName()).append(child.isDirectory() ? "/" : "").append('\n');
                    }
                    body = listing.toString().getBytes(StandardCharsets.UTF_8);
                    type = "text/plain; charset=utf-8";
                } else if (file.isFile() && !uri.getPath().endsWith("/")) {
                    body = Files.readAllBytes(file.toPath());
                    type = URLConnection.guessContentTypeFromName(file.getName());
                } else {
                    body = ("Not found: " + uri + "\n").getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(404, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }
}
