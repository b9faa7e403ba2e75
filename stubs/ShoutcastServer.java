// Stand-in for a Shoutcast v1/v2 server, so the app's radio can be tried here: a small working
// replacement, not the real server. Run: java stubs/ShoutcastServer.java PORT PASSWORD
// Sources connect on PORT+1 (v1: the password line; v2: "password:#ID" for a stream ID above 1) and
// listeners on PORT ("GET /", or "/?sid=ID"); /7.html and /stats?sid=ID&json=1 count the listeners.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

public class ShoutcastServer {
    static String password;
    static final Map<Integer, List<OutputStream>> listeners = new ConcurrentHashMap<>();
    static final Map<Integer, Map<String, String>> sources = new ConcurrentHashMap<>();

    interface Handler { void handle(Socket s) throws IOException; }

    public static void main(String[] a) throws IOException {
        int port = Integer.parseInt(a[0]);
        password = a[1];
        ServerSocket source = new ServerSocket(port + 1), http = new ServerSocket(port);
        new Thread(() -> accept(source, ShoutcastServer::source)).start();
        System.out.println("Shoutcast stand-in: listeners on port " + port + ", sources on " + (port + 1));
        accept(http, ShoutcastServer::http);
    }

    static void accept(ServerSocket server, Handler h) {
        while (true) {
            try {
                Socket s = server.accept();
                new Thread(() -> {
                    try (s) { h.handle(s); } catch (IOException | RuntimeException e) { /* that client is gone */ }
                }).start();
            } catch (IOException e) { return; }
        }
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    static List<OutputStream> listeners(int sid) {
        return listeners.computeIfAbsent(sid, k -> new CopyOnWriteArrayList<>());
    }

    static void source(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String pass = line(in);
        int sid = 1, hash = pass.lastIndexOf(":#");
        if (hash >= 0) { sid = Integer.parseInt(pass.substring(hash + 2).trim()); pass = pass.substring(0, hash); }
        if (!pass.equals(password)) { out.write("Invalid password\r\n".getBytes()); return; }
        out.write("OK2\r\nicy-caps:11\r\n\r\n".getBytes());
        Map<String, String> head = new HashMap<>();
        for (String h; !(h = line(in)).isEmpty(); ) {
            int c = h.indexOf(':');
            if (c > 0) head.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
        }
        sources.put(sid, head);
        System.out.println("Stream " + sid + " is live: " + head.getOrDefault("icy-name", ""));
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                for (OutputStream l : listeners(sid)) {
                    try { l.write(buf, 0, n); } catch (IOException e) { listeners(sid).remove(l); }
                }
            }
        } finally {
            sources.remove(sid);
            System.out.println("Stream " + sid + " ended");
        }
    }

    static void http(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        String[] req = line(in).split(" ");
        while (!line(in).isEmpty()) { /* the request's headers */ }
        URI u = URI.create(req.length > 1 ? req[1] : "/");
        int sid = 1;
        for (String p : Objects.toString(u.getQuery(), "").split("&"))
            if (p.startsWith("sid=")) sid = Integer.parseInt(p.substring(4));
        Map<String, String> src = sources.getOrDefault(sid, Map.of());
        int n = listeners(sid).size();
        String body, type = "text/html";
        switch (u.getPath()) {
            case "/7.html":
                // A Shoutcast 7.html line gives current, status, peak, max and unique listeners,
                // bitrate and song title; here peak and unique repeat the current count, max is
                // fixed at 100 and the stream name takes the song title's place.
                body = "<html><body>" + n + "," + (src.isEmpty() ? 0 : 1) + "," + n + ",100," + n + ","
                    + src.getOrDefault("icy-br", "0") + "," + src.getOrDefault("icy-name", "") + "</body></html>";
                break;
            // The json parameter is never read, so this always answers JSON with only three
            // fields, while a Shoutcast v2 server answers XML unless json=1 is given, and lists
            // many more fields.
            case "/stats":
                type = "application/json";
                body = "{\"currentlisteners\":" + n + ",\"streamstatus\":" + (src.isEmpty() ? 0 : 1) + ",\"servertitle\":\""
                    + src.getOrDefault("icy-name", "").replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                break;
            case "/":
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes());
                listeners(sid).add(out);
                try { while (in.read() >= 0) { /* until the listener leaves */ } } finally { listeners(sid).remove(out); }
                return;
            default:
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
                return;
        }
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "; charset=utf-8\r\n\r\n" + body)
            .getBytes(StandardCharsets.UTF_8));
    }
}
