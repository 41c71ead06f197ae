/*
 * Stand-in for the app's config server and object store, run on this machine by the start and the
 * tests (the app's settings point at it):
 *   GET /api/queryConfigByKey?key=K  answers the entry K of a JSON data file {"K": {...}},
 *                                    or {"code":404} when the file has none;
 *   PUT /oss/NAME                    stores the uploaded file;
 *   GET /oss/NAME                    gives it back.
 * Run alone: java stubserver.StubServer PORT DATA_FILE
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    private final HttpServer server;
    private final File dataFile;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public StubServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/queryConfigByKey", this::queryConfig);
        server.createContext("/oss/", this::objectStore);
    }

    public static void main(String[] args) throws IOException {
        new StubServer(Integer.parseInt(args[0]), new File(args[1])).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The data file is read on every request, so a changed file takes effect at once.
     */
    private void queryConfig(HttpExchange exchange) throws IOException {
        String key = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("key=")) {
                key = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            }
        }
        JsonObject data = JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject();
        String answer = data.has(key) ? data.get(key).toString() : "{\"code\":404}";
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void objectStore(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/oss/".length());
        if ("PUT".equals(exchange.getRequestMethod())) {
            files.put(name, exchange.getRequestBody().readAllBytes());
            send(exchange, 200, new byte[0]);
        } else if (files.containsKey(name)) {
            send(exchange, 200, files.get(name));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
