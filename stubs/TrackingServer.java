/*
 * Stand-in for the tracking server that TrackingService sends its fixes to; the real server is
 * not part of this project. Run it with the JDK alone:
 *
 *     java stubs/TrackingServer.java <port> <file>
 *
 * It takes GET <any path>?id=&lat=&lon=&alt=&speed=&heading=&time=, answers 400 when id, lat, lon
 * or time is missing or empty, else appends one line per fix to <file>
 * (id,time,lat,lon,alt,speed,heading) and answers OK.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class TrackingServer {
    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> handle(exchange, file));
        server.start();
        System.out.println("Tracking server listening on 127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(HttpExchange exchange, Path file) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int code = 400;
        String answer = "missing id, lat, lon or time";
        if (!query.getOrDefault("id", "").isEmpty() && !query.getOrDefault("lat", "").isEmpty()
                && !query.getOrDefault("lon", "").isEmpty() && !query.getOrDefault("time", "").isEmpty()) {
            String line = String.join(",", query.get("id"), query.get("time"), query.get("lat"), query.get("lon"),
                    query.getOrDefault("alt", ""), query.getOrDefault("speed", ""), query.getOrDefault("heading", ""));
            Files.writeString(file, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            code = 200;
            answer = "OK";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
