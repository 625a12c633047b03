/*
 * Stand-in for the download site http://downloads.example/ANDROID_DOWNLOAD/ that Main logs in to.
 * Serves the files of FOLDER under /ANDROID_DOWNLOAD/ on port 80, to USER and PASSWORD given by
 * HTTP Basic authentication (the scheme word in any case). With "chunked" it sends each answer chunked,
 * without a length.
 * Run: java stubs/DownloadSite.java FOLDER USER PASSWORD [chunked]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public class DownloadSite {

    private static boolean chunked;

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[0]);
        chunked = args.length > 3 && args[3].equals("chunked");
        String expected = "basic " + Base64.getEncoder().encodeToString(
                (args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/ANDROID_DOWNLOAD/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/ANDROID_DOWNLOAD/".length()));
            if (auth == null || !auth.equalsIgnoreCase(expected)) {
                send(exchange, 401, "<strong>You are not authorized to access this resource.</strong>"
                        .getBytes(StandardCharsets.UTF_8));
            } else if (!Files.isRegularFile(file)) {
                send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, Files.readAllBytes(file));
            }
        });
        server.start();
        System.out.println("Download site on port 80, serving " + folder.toAbsolutePath());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // 0 sends the answer chunked; -1 makes an empty answer still carry Content-Length: 0
        exchange.sendResponseHeaders(status, chunked ? 0 : body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
