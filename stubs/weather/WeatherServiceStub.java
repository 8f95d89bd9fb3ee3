/*
 * Stand-in for the Open-Meteo geocoding (/v1/search) and forecast (/v1/forecast) services, which no
 * machine here reaches. It runs on a free port of this machine with the JDK's own HTTP server and
 * serves only the requests WeatherClient sends and the fields it reads. Places come from the small
 * table in cities.tsv; forecasts can't be had here, so each value is computed by a plain formula
 * from the coordinates and the date (colder further north and in winter, wetter in summer).
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WeatherServiceStub implements AutoCloseable {
    private final List<String[]> places = new ArrayList<>();
    private final HttpServer server;

    public WeatherServiceStub() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherServiceStub.class.getResourceAsStream("cities.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) places.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/search", exchange -> reply(exchange, search(query(exchange))));
        server.createContext("/v1/forecast", exchange -> reply(exchange, forecast(query(exchange))));
        server.start();
    }

    /** The address that WeatherClient's two service settings take. */
    public String address() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
    }

    private String search(Map<String, String> query) {
        String name = query.getOrDefault("name", "").trim();
        for (String[] p : places) {
            if (p[0].equals(name) || p[1].equalsIgnoreCase(name)) {
                return String.format(Locale.ROOT, "{\"results\":[{\"name\":\"%s\",\"admin1\":\"%s\",\"country\":\"%s\","
                        + "\"latitude\":%s,\"longitude\":%s}],\"generationtime_ms\":0.1}", p[0], p[2], p[3], p[4], p[5]);
            }
        }
        return "{\"generationtime_ms\":0.1}";
    }

    /** Returns null, which replies HTTP 400, when the coordinates are missing or not numbers. */
    private String forecast(Map<String, String> query) {
        double lat, lon;
        try {
            lat = Double.parseDouble(query.get("latitude"));
            lon = Double.parseDouble(query.get("longitude"));
        } catch (RuntimeException missing) {
            return null;
        }
        LocalDate today = LocalDate.now();
        int day = today.getDayOfYear();
        // 1 in mid-July, -1 in mid-January; the south has the seasons the other way round.
        double season = Math.cos(2 * Math.PI * (day - 196) / 365.0) * Math.signum(lat);
        double mean = 27 - 0.45 * Math.abs(lat) + (3 + 0.3 * Math.abs(lat)) * season + 2 * Math.sin(day * 0.7 + lon);
        double wind = 8 + Math.abs(lon - 105) * 0.4 + 6 * (1 + Math.sin(day + lat));
        long rain = Math.max(0, Math.min(100, Math.round(35 + 30 * season + (35 - Math.abs(lat)) + 10 * Math.cos(day * 1.3 + lon))));
        int code = rain >= 80 && mean > 20 ? 95 : rain >= 60 ? (mean < 0 ? 71 : 61) : rain >= 40 ? 3 : rain >= 20 ? 2 : 0;
        double current = mean + 1;
        return String.format(Locale.ROOT, "{\"latitude\":%.4f,\"longitude\":%.4f,"
                + "\"current\":{\"temperature_2m\":%.1f,\"apparent_temperature\":%.1f,\"weather_code\":%d},"
                + "\"daily\":{\"time\":[\"%s\"],\"temperature_2m_min\":[%.1f],\"temperature_2m_max\":[%.1f],"
                + "\"precipitation_probability_max\":[%d],\"wind_speed_10m_max\":[%.1f]}}",
                lat, lon, current, current - wind * 0.1, code, today, mean - 5, mean + 5, rain, wind);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = (json == null ? "{\"error\":true,\"reason\":\"latitude and longitude are required\"}" : json)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(json == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
