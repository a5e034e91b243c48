// Stand-in for the add-on's problem-report service: a local server, only so that Send can be tried here.
package velox.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accepts problem reports and feedback POSTed to {@code <endpoint>/report} and {@code /feedback} on
 * 127.0.0.1, stores each body as a file in a folder and answers with a confirmation number.
 * Start: {@code ReportServer [port] [folder]}, then set {@code supportEndpoint} to the printed address.
 */
public final class ReportServer {
    private final HttpServer server;
    private final Path folder;
    private final AtomicInteger count = new AtomicInteger();

    public ReportServer(int port, Path folder) throws IOException {
        this.folder = folder;
        Files.createDirectories(folder);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/support", this::handle);
        server.start();
    }

    /** The address to put in {@code supportEndpoint}. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/support";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String kind = path.endsWith("/report") ? "report" : path.endsWith("/feedback") ? "feedback" : null;
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer;
        int status;
        if (!"POST".equals(exchange.getRequestMethod()) || kind == null) {
            status = 404;
            answer = "{\"error\":\"not found\"}";
        } else {
            String id = "LOCAL-" + count.incrementAndGet();
            Files.write(folder.resolve(id + "-" + kind + ".json"), body);
            status = 200;
            answer = "{\"confirmation\":\"" + id + "\"}";
        }
        byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path folder = args.length > 1 ? Paths.get(args[1])
                : Paths.get(System.getProperty("user.home"), ".pipper", "received-reports");
        ReportServer server = new ReportServer(port, folder);
        System.out.println("Reports are stored in " + folder + "; supportEndpoint=" + server.endpoint());
    }
}
