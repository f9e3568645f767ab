/*
 * Stand-in for the beacon server, which can't be had here: an HTTP server on 127.0.0.1 that answers
 * a POST to /index.php?r=beacon/getbeacon with {"data":[...]}, the beacons that its JSON data file
 * (map id to its list of beacons) holds for the form's mapId; a map it doesn't hold gets an empty list.
 * The library still asks http://beacons.example/...; the JVM's http.proxyHost and http.proxyPort
 * send that request here.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconServer {

    /** The form of each request received, in order. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();

    private final JSONObject maps;
    private final HttpServer server;

    public BeaconServer(String dataFile) throws IOException, JSONException {
        maps = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/index.php", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())
                || !"r=beacon/getbeacon".equals(exchange.getRequestURI().getQuery())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        received.add(form);
        JSONArray beacons = maps.optJSONArray(String.valueOf(form.get("mapId")));
        byte[] answer = ("{\"data\":" + (beacons == null ? new JSONArray() : beacons) + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
