/*
 * Answers HTTP requests on the loopback address from a pipe-separated data file loaded once and
 * grouped by its first field. The handler parses the query string and picks one of four paths:
 * current weather, forecast, countries or cities. It builds JSON from the matching rows. A city
 * with no rows, and any other path, gets status 404 with a fixed "city not found" body.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the two outside services the app reads, which can't be reached here: the weather
 * service (current weather and forecast by city name) and the country/city directory. It serves
 * the four requests that Weather makes on 127.0.0.1, computing each answer from the request and
 * the data file beside it (weather-data.txt).
 *
 * Run on its own: java -cp target/classes standin.StandInServer [PORT [DATA_FILE]]
 */
public class StandInServer {
    public static final String DATA = "stubs/standin/weather-data.txt";

    /** Lines of the data file, split on '|', by their first field. */
    private final Map<String, List<String[]>> rows = new HashMap<>();

    private StandInServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            rows.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
        }
    }

    /** Starts serving on 127.0.0.1 at the port given (0 picks a free one). */
    public static HttpServer start(int port, Path data) throws IOException {
        StandInServer standIn = new StandInServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : DATA));
        System.out.println("Stand-in serving on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String body;
        switch (path) {
            case "/data/2.5/weather":
            case "/data/2.5/forecast":
                body = weather(path.endsWith("forecast"), query.getOrDefault("q", ""));
                break;
            case "/method/database.getCountries":
                body = countries(Integer.parseInt(query.getOrDefault("count", "1000")));
                break;
            case "/method/database.getCities":
                body = cities(query.getOrDefault("country_id", ""));
                break;
            default:
                body = null;
        }
        int status = body == null ? 404 : 200;
        if (body == null) body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Current weather ("now" rows) or forecast ("forecast" rows) of a city; null if unknown. */
    private String weather(boolean forecast, String city) {
        StringBuilder list = new StringBuilder();
        String now = null;
        for (String[] f : rows.getOrDefault(forecast ? "forecast" : "now", List.of())) {
            if (!f[1].equalsIgnoreCase(city.trim())) continue;
            // f: kind|city|dt|temp K|humidity %|pressure hPa|wind m/s|icon
            now = "\"main\":{\"temp\":" + f[3] + ",\"humidity\":" + f[4] + ",\"pressure\":" + f[5]
                    + "},\"wind\":{\"speed\":" + f[6] + "},\"weather\":[{\"icon\":" + text(f[7]) + "}]";
            list.append(list.length() == 0 ? "" : ",").append("{\"dt\":").append(f[2]).append(',').append(now).append('}');
        }
        if (now == null) return null;
        return forecast ? "{\"cod\":\"200\",\"list\":[" + list + "]}" : "{\"cod\":200," + now + "}";
    }

    private String countries(int count) {
        List<String[]> all = rows.getOrDefault("country", List.of());
        StringBuilder items = new StringBuilder();
        for (String[] f : all.subList(0, Math.min(count, all.size()))) {
            items.append(items.length() == 0 ? "" : ",").append("{\"id\":").append(f[1]).append(",\"title\":").append(text(f[2])).append('}');
        }
        return "{\"response\":{\"count\":" + all.size() + ",\"items\":[" + items + "]}}";
    }

    private String cities(String countryId) {
        StringBuilder items = new StringBuilder();
        for (String[] f : rows.getOrDefault("city", List.of())) {
            if (!f[1].equals(countryId)) continue;
            items.append(items.length() == 0 ? "" : ",").append("{\"cid\":").append(f[2]).append(",\"title\":").append(text(f[3])).append('}');
        }
        return "{\"response\":[" + items + "]}";
    }

    private static String text(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
