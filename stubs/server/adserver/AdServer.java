/*
 * Stand-in for the ad server and the APK download host, which are not rebuilt here. It uses only
 * the JDK, and is started as
 *   java stubs/server/adserver/AdServer.java PORT ADS_FILE FILES_FOLDER
 * - POST /open?slot=S&count=N and POST /feeds?spot=S&count=N answer {"id": "...", "ads": [...]}
 *   with at most N of the ads that ADS_FILE lists under S (none for an unknown S; 400 without S);
 * - GET /monitor/... answers 200, so that monitor hits can be seen;
 * - any other GET serves the file of FILES_FOLDER at that path, honouring a Range header with 206;
 * - a request for an absolute URI whose host is alicdn.com or ends in .alicdn.com is answered as
 *   an HTTP proxy from the same folder, so that the library's download host check stays in force.
 * It prints one line for each request it gets.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

    /** Every request it got, as it printed them. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, List<String>> ads;
    private final File folder;
    private final HttpServer server;
    private int answers = 0;

    public AdServer(int port, File adsFile, File folder) throws IOException {
        this.ads = parseAds(new String(Files.readAllBytes(adsFile.toPath()), StandardCharsets.UTF_8));
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new AdServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("[ad server] listening on http://localhost:" + args[0] + "/");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String range = exchange.getRequestHeaders().getFirst("Range");
            String line = exchange.getRequestMethod() + " " + uri + (range == null ? "" : " range=" + range);
            requests.add(line);
            System.out.println("[ad server] " + line);
            String path = uri.getPath();
            if (uri.getHost() != null) {
                String host = uri.getHost().toLowerCase();
                if (host.equals("alicdn.com") || host.endsWith(".alicdn.com")) {
                    serveFile(exchange, path, range);
                } else {
                    send(exchange, 403, "host not served: " + host);
                }
            } else if (path.equals("/open") || path.equals("/feeds")) {
                answerAds(exchange, uri.getRawQuery());
            } else if (path.startsWith("/monitor/")) {
                send(exchange, 200, "");
            } else {
                serveFile(exchange, path, range);
            }
        } finally {
            exchange.close();
        }
    }

    private void answerAds(HttpExchange exchange, String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String key = params.containsKey("slot") ? params.get("slot") : params.get("spot");
        if (key == null || key.isEmpty()) {
            send(exchange, 400, "missing slot or spot");
            return;
        }
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 1;
        List<String> list = ads.getOrDefault(key, Collections.<String>emptyList());
        List<String> chosen = list.subList(0, Math.max(0, Math.min(count, list.size())));
        String id;
        synchronized (this) {
            id = key + "-" + (++answers);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, "{\"id\": \"" + id + "\", \"ads\": [" + String.join(",", chosen) + "]}");
    }

    private void serveFile(HttpExchange exchange, String path, String range) throws IOException {
        File file = new File(folder, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "not found");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int start = 0;
        int end = data.length - 1;
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] bounds = range.substring(6).split("-", -1);
            if (bounds[0].isEmpty()) {
                start = Math.max(0, data.length - Integer.parseInt(bounds[1]));
            } else {
                start = Integer.parseInt(bounds[0]);
                if (!bounds[1].isEmpty()) {
                    end = Math.min(end, Integer.parseInt(bounds[1]));
                }
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(exchange, 416, "");
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        exchange.sendResponseHeaders(partial ? 206 : 200, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, start, end - start + 1);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /**
     * Reads the ads file, a JSON object that maps each slot or spot to an array of ads, and keeps
     * each ad as its JSON text.
     */
    static Map<String, List<String>> parseAds(String json) {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        int i = skipSpace(json, json.indexOf('{') + 1);
        while (i < json.length() && json.charAt(i) == '"') {
            int end = endOfValue(json, i);
            String key = json.substring(i + 1, end - 1);
            i = skipSpace(json, json.indexOf('[', end) + 1);
            List<String> list = new ArrayList<String>();
            while (json.charAt(i) != ']') {
                end = endOfValue(json, i);
                list.add(json.substring(i, end).trim());
                i = skipSpace(json, end);
                if (json.charAt(i) == ',') {
                    i = skipSpace(json, i + 1);
                }
            }
            result.put(key, list);
            i = skipSpace(json, i + 1);
            if (i < json.length() && json.charAt(i) == ',') {
                i = skipSpace(json, i + 1);
            }
        }
        return result;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /** The index just past the JSON value that starts at i. */
    private static int endOfValue(String s, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                    if (depth == 0) {
                        return i + 1;
                    }
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) {
                    return i;
                }
                if (--depth == 0) {
                    return i + 1;
                }
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
        return i;
    }
}
