/*
 * Stand-in for GitHub's "latest release" REST endpoint, which no machine here can reach: a small
 * HTTP server on the loopback address that answers GET /repos/<owner>/<repo>/releases/latest
 * with the JSON file it was given for that repository, and 404 for any other repository or path.
 * UpdateChecker is pointed at it through the black.update.api system property.
 *
 * Run: java -cp target/classes releases.ReleasesServer owner/repo=release.json [...]
 */
package releases;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class ReleasesServer {
    private ReleasesServer() {
    }

    /** Serves each repository's file, keyed by "owner/repo", on a free loopback port. */
    public static HttpServer start(Map<String, File> releases) throws IOException {
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/repos/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String suffix = "/releases/latest";
            File file = "GET".equals(exchange.getRequestMethod()) && path.endsWith(suffix)
                ? releases.get(path.substring("/repos/".length(), path.length() - suffix.length()))
                : null;
            byte[] body = file != null ? Files.readAllBytes(file.toPath())
                : "{\"message\":\"Not Found\"}".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(file != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The base address to give black.update.api for a started server. */
    public static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        Map<String, File> releases = new HashMap<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            releases.put(arg.substring(0, equals), new File(arg.substring(equals + 1)));
        }
        System.out.println("Releases server on " + address(start(releases)));
    }
}
