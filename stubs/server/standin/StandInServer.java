/*
 * Every route goes through one handler that answers from the fixed place table and StandInWeather,
 * not from live services. Geocoding, reverse geocoding and the IP lookup can only ever name one of
 * these 24 places. The IP lookup always names the place chosen with setIpPlace, whoever asks. Any
 * RuntimeException thrown while answering becomes a 400 reply.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local stand-in for the outside hosts the app calls (the app reaches it when the system property
 * weather.server holds {@link #baseUrl()}, see UrlBuilder.resolve):
 * - /api.php?param=... the weather proxy (type 1 IP-lookup key, 2 forecast.io forecast, 4 Google geocode
 *   by address or latlng, 5 forecast.io time machine); forecasts come from {@link StandInWeather};
 * - /me?auth=KEY the ipfind.co IP lookup; /pep/gcc the gsp1.apple.com country code (both for the IP-lookup place);
 * - /en/radar-mobile the radar map page with the W JavaScript API the app drives.
 */
public class StandInServer {

    /** Real places: name, region, country, country code, latitude, longitude. */
    static final String[][] PLACES = {
            {"New York", "New York", "United States", "US", "40.7128", "-74.0060"},
            {"Los Angeles", "California", "United States", "US", "34.0522", "-118.2437"},
            {"Chicago", "Illinois", "United States", "US", "41.8781", "-87.6298"},
            {"Toronto", "Ontario", "Canada", "CA", "43.6532", "-79.3832"},
            {"Mexico City", "Mexico City", "Mexico", "MX", "19.4326", "-99.1332"},
            {"S\u00e3o Paulo", "S\u00e3o Paulo", "Brazil", "BR", "-23.5505", "-46.6333"},
            {"Buenos Aires", "Buenos Aires", "Argentina", "AR", "-34.6037", "-58.3816"},
            {"London", "England", "United Kingdom", "GB", "51.5074", "-0.1278"},
            {"Paris", "\u00cele-de-France", "France", "FR", "48.8566", "2.3522"},
            {"Berlin", "Berlin", "Germany", "DE", "52.5200", "13.4050"},
            {"Madrid", "Community of Madrid", "Spain", "ES", "40.4168", "-3.7038"},
            {"Rome", "Lazio", "Italy", "IT", "41.9028", "12.4964"},
            {"Moscow", "Moscow", "Russia", "RU", "55.7558", "37.6173"},
            {"Cairo", "Cairo Governorate", "Egypt", "EG", "30.0444", "31.2357"},
            {"Nairobi", "Nairobi County", "Kenya", "KE", "-1.2921", "36.8219"},
            {"Cape Town", "Western Cape", "South Africa", "ZA", "-33.9249", "18.4241"},
            {"Dubai", "Dubai", "United Arab Emirates", "AE", "25.2048", "55.2708"},
            {"Mumbai", "Maharashtra", "India", "IN", "19.0760", "72.8777"},
            {"Bangkok", "Bangkok", "Thailand", "TH", "13.7563", "100.5018"},
            {"Hanoi", "Hanoi", "Vietnam", "VN", "21.0285", "105.8542"},
            {"Ho Chi Minh City", "Ho Chi Minh City", "Vietnam", "VN", "10.8231", "106.6297"},
            {"Beijing", "Beijing", "China", "CN", "39.9042", "116.4074"},
            {"Tokyo", "Tokyo", "Japan", "JP", "35.6762", "139.6503"},
            {"Sydney", "New South Wales", "Australia", "AU", "-33.8688", "151.2093"},
    };
    static final String[] OVERLAYS = {"wind", "rain", "temp", "clouds", "rh", "pressure", "waves", "currents"};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "stand-in-server");
        thread.setDaemon(true);
        return thread;
    });
    /** The place the IP lookup (/me, /pep/gcc) answers with. */
    private volatile String[] ipPlace = PLACES[0];

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Sets the IP-lookup place to the first table place whose name contains the text (case-insensitive). */
    public void setIpPlace(String name) {
        for (String[] place : PLACES) {
            if (place[0].toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                ipPlace = place;
                return;
            }
        }
        throw new IllegalArgumentException("No place named " + name);
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("Stand-in server at " + standIn.baseUrl() + " (run the app with -Dweather.server=" + standIn.baseUrl() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), true);
        try {
            if (path.equals("/api.php") && query.containsKey("param")) {
                proxy(exchange, query.get("param"));
            } else if (path.equals("/me")) {
                String auth = query.getOrDefault("auth", "");
                // Any non-empty auth value passes, and only a missing or empty one gets the 401,
                // unlike ipfind.co, which checks the key itself.
                if (auth.isEmpty()) reply(exchange, 401, "application/json", "{\"error\":\"No API key\"}");
                else reply(exchange, 200, "application/json", ipLookup(ipPlace));
            } else if (path.equals("/pep/gcc")) {
                reply(exchange, 200, "text/plain", ipPlace[3]);
            } else if (path.endsWith("/radar-mobile")) {
                reply(exchange, 200, "text/html", radarPage(query));
            } else {
                reply(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "text/plain", "Bad request: " + e);
        }
    }

    /** param (already decoded once by the query parsing) is "version=1&type=N&app_id=...&request=<upstream URL>". */
    private void proxy(HttpExchange exchange, String param) throws IOException {
        int at = param.indexOf("request=");
        Map<String, String> head = parse(param.substring(0, at), false);
        String request = param.substring(at + "request=".length());
        String type = head.get("type");
        if ("1".equals(type)) {
            reply(exchange, 200, "text/plain", "key" + Integer.toHexString((head.get("app_id") + request).hashCode()));
        } else if ("2".equals(type) || "5".equals(type)) {
            String[] values = request.substring(request.indexOf("/forecast/") + "/forecast/".length()).split("/")[1].split(",");
            double lat = Double.parseDouble(values[0]), lng = Double.parseDouble(values[1]);
            reply(exchange, 200, "application/json", "2".equals(type)
                    ? StandInWeather.forecast(lat, lng, System.currentTimeMillis() / 1000)
                    : StandInWeather.timeMachine(lat, lng, Long.parseLong(values[2])));
        } else if ("4".equals(type)) {
            reply(exchange, 200, "application/json", geocode(parse(request.substring(request.indexOf('?') + 1), true)));
        } else {
            reply(exchange, 400, "text/plain", "Unknown type " + type);
        }
    }

    /** Google geocode: by address (name search over the table) or by latlng (the nearest place). */
    private static String geocode(Map<String, String> query) {
        StringBuilder results = new StringBuilder();
        // Always answers with the nearest table place, however far away it is. For example, latlng
        // 0,0 in open sea gives Nairobi (squared distance about 1357, ahead of Cape Town at about
        // 1488), where Google reverse geocoding describes the point itself.
        if (query.containsKey("latlng")) {
            String[] values = query.get("latlng").split(",");
            double lat = Double.parseDouble(values[0]), lng = Double.parseDouble(values[1]);
            String[] nearest = null;
            double best = Double.MAX_VALUE;
            for (String[] place : PLACES) {
                double dLat = Double.parseDouble(place[4]) - lat;
                double dLng = (Double.parseDouble(place[5]) - lng) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLng * dLng < best) {
                    best = dLat * dLat + dLng * dLng;
                    nearest = place;
                }
            }
            result(results, nearest);
        } else {
            String text = query.getOrDefault("address", "").trim().toLowerCase(Locale.ROOT);
            for (String[] place : PLACES) {
                String name = place[0].toLowerCase(Locale.ROOT);
                // Only table places can match, unlike the Geocoding API's worldwide search. A text
                // that starts with a place name also matches, so "london uk" finds London;
                // anything else gives ZERO_RESULTS.
                if (!text.isEmpty() && (formatted(place).toLowerCase(Locale.ROOT).contains(text) || text.startsWith(name))) {
                    result(results, place);
                }
            }
        }
        return results.length() == 0 ? "{\"status\":\"ZERO_RESULTS\",\"results\":[]}"
                : "{\"status\":\"OK\",\"results\":[" + results + "]}";
    }

    private static String formatted(String[] place) {
        return place[0].equals(place[1]) ? place[0] + ", " + place[2] : place[0] + ", " + place[1] + ", " + place[2];
    }

    private static void result(StringBuilder sb, String[] place) {
        if (sb.length() > 0) sb.append(',');
        sb.append("{\"formatted_address\":\"").append(formatted(place)).append("\",\"geometry\":{\"location\":{\"lat\":")
                .append(place[4]).append(",\"lng\":").append(place[5]).append("}},\"address_components\":[");
        component(sb, place[0], place[0], "\"locality\",\"political\"").append(',');
        component(sb, place[1], place[1], "\"administrative_area_level_1\",\"political\"").append(',');
        component(sb, place[2], place[3], "\"country\",\"political\"").append("],\"types\":[\"locality\",\"political\"]}");
    }

    private static StringBuilder component(StringBuilder sb, String longName, String shortName, String types) {
        return sb.append("{\"long_name\":\"").append(longName).append("\",\"short_name\":\"").append(shortName)
                .append("\",\"types\":[").append(types).append("]}");
    }

    /** ipfind.co's answer for the place. */
    private static String ipLookup(String[] place) {
        double lng = Double.parseDouble(place[5]);
        return "{\"ip_address\":\"127.0.0.1\",\"country\":\"" + place[2] + "\",\"country_code\":\"" + place[3]
                + "\",\"city\":\"" + place[0] + "\",\"region\":\"" + place[1] + "\",\"timezone\":\"" + StandInWeather.timezone(lng)
                + "\",\"latitude\":" + place[4] + ",\"longitude\":" + place[5] + "}";
    }

    /** The radar page: window.W with maps.setView, store.set('overlay', key) and overlays.<key>.setMetric(unit). */
    private static String radarPage(Map<String, String> query) {
        double lat = number(query.get("lat")), lng = number(query.get("lng"));
        String overlay = "rain";
        for (String key : OVERLAYS) if (key.equals(query.get("overlay"))) overlay = key;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Radar</title></head><body>\n"
                + "<p>Position: <span id=\"position\"></span></p><p>Layer: <span id=\"layer\"></span></p>"
                + "<p>Metric: <span id=\"metric\"></span></p>\n<script>\n"
                + "var W = window.W = {calls: [], state: {lat: " + lat + ", lng: " + lng + ", overlay: '" + overlay + "', metric: ''}};\n"
                + "W.show = function () {\n"
                + "  document.getElementById('position').textContent = W.state.lat + ', ' + W.state.lng;\n"
                + "  document.getElementById('layer').textContent = W.state.overlay;\n"
                + "  document.getElementById('metric').textContent = W.state.metric;\n};\n"
                + "W.record = function (call) { W.calls.push(call); if (W.calls.length > 50) W.calls.shift(); W.show(); };\n"
                + "W.maps = {setView: function (p) { W.state.lat = p[0]; W.state.lng = p[1]; W.record('setView(' + p + ')'); }};\n"
                + "W.store = {set: function (k, v) { W.state[k] = v; W.record('store.set(' + k + ',' + v + ')'); }};\n"
                + "W.overlays = {};\n"
                + "['" + String.join("','", OVERLAYS) + "'].forEach(function (key) {\n"
                + "  W.overlays[key] = {setMetric: function (unit) { W.state.metric = key + ' ' + unit; W.record(key + '.setMetric(' + unit + ')'); }};\n"
                + "});\nW.show();\n</script></body></html>\n";
    }

    private static double number(String text) {
        try {
            return text == null ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> parse(String query, boolean decode) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int at = pair.indexOf('=');
            if (at < 0) continue;
            String value = pair.substring(at + 1);
            map.put(pair.substring(0, at), decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
