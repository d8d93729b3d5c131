// Stands in for the agencies' websites, which can't be reached here: a local HTTP server on
// localhost:8321 that answers GET and POST of /<packageSuffix>/<key> with the page file
// <pages>/<packageSuffix>/<key>.html (404 when absent). The assets/<packageSuffix>.p URLs point at it.
package site;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AgencySite {

    public static final int PORT = 8321;
    private static HttpServer server;

    public static void start(File pages) throws IOException {
        start(pages, PORT);
    }

    public static void start(File pages, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                body.readAllBytes();
            }
            // The query is ignored; the path must be /<packageSuffix>/<key>
            String[] parts = exchange.getRequestURI().getPath().split("/");
            File page = parts.length == 3 ? new File(pages, parts[1] + "/" + parts[2] + ".html") : null;
            if (page == null || !page.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = Files.readAllBytes(page.toPath());
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        System.out.println("Agency site on http://localhost:" + server.getAddress().getPort() + "/");
    }
}
