// Stand-in for the app's backend, a licence server: it refuses every request. Not the real server.
// Run: java stubs/LicenceServer.java PORT, and start the app with -Dmic.server=http://127.0.0.1:PORT
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    public static void main(String[] a) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        server.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            byte[] body = "{\"ok\":false,\"error\":\"This server grants no licence\"}".getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(403, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
            System.out.println("Refused " + x.getRequestMethod() + " " + x.getRequestURI());
        });
        server.start();
        System.out.println("Licence server stand-in on port " + a[0] + ": it refuses every request");
    }
}
