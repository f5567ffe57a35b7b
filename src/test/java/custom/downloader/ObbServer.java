/*
 * Minimal HTTP server on a system-chosen localhost port. The constructor points the JVM's
 * http.proxyHost and http.proxyPort at it, so clients that honour those properties land here
 * whatever http host they name. Tests register bodies by path through serve(), also while it is
 * running. handle looks the path up per request. close() stops the server and clears both
 * properties.
 */
package custom.downloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for obb-host.example on this machine: http.proxyHost and http.proxyPort send the host's
 * URLs here. Serves the files it is given by path (honouring Range, or with no length when chunked),
 * and 404 for the rest.
 */
public class ObbServer implements AutoCloseable {
    /**
     * Every Range header received, in order. Concurrent collections are used because the server's
     * thread writes them while the test thread reads.
     */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Boolean> chunked = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ObbServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public ObbServer serve(String path, byte[] body, boolean withoutLength) {
        files.put(path, body);
        // true makes handle send length 0, which HttpServer sends chunked with no Content-Length.
        chunked.put(path, withoutLength);
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = files.get(path);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (body == null) {
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            int from = 0;
            if (range != null) {
                ranges.add(range);
                // Only the start offset is read: "bytes=30000-" gives from = 30000, and the
                // response always runs to the end of the body.
                from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            // 206 for ranged requests, else 200; a 100 000-byte body requested from 30000 sends 70
            // 000 bytes.
            exchange.sendResponseHeaders(range != null ? 206 : 200, chunked.get(path) ? 0 : body.length - from);
            exchange.getResponseBody().write(body, from, body.length - from);
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
