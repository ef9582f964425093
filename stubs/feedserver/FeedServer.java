// Stand-in for the maker's theme/game feed servers and file hosts: serves, on 127.0.0.1 only,
// the files of one folder (feed JSON, theme zips, thumbnails, icons) to GET and POST /NAME.
// It holds no data of its own; whoever runs it fills the folder.
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FeedServer {

    private final File folder;
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    public FeedServer(File folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            // The body of a POST (the feed request's form) is read and ignored.
            InputStream body = exchange.getRequestBody();
            byte[] skip = new byte[4096];
            while (body.read(skip) != -1) {
                // ignored
            }
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"POST".equals(method)) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            File file = resolve(exchange.getRequestURI().getPath());
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    // The file the path names inside the folder, or null when it is missing or lies outside it.
    private File resolve(String path) throws IOException {
        if (path == null || !path.startsWith("/") || path.length() < 2) {
            return null;
        }
        Path root = folder.getCanonicalFile().toPath();
        Path target = new File(root.toFile(), path.substring(1)).getCanonicalFile().toPath();
        if (!target.startsWith(root) || target.equals(root) || !target.toFile().isFile()) {
            return null;
        }
        return target.toFile();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".json")) {
            return "application/json";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: FeedServer folder [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        FeedServer feedServer = new FeedServer(new File(args[0]), port);
        feedServer.start();
        System.out.println("Feed server serving " + new File(args[0]).getAbsolutePath() + " at " + feedServer.url(""));
        System.out.println("-Dunlps.link_theme=" + feedServer.url("themes.json")
                + " -Dunlps.link_game=" + feedServer.url("games.json"));
    }
}
