/*
 * Looks up a city by name, takes the first match, fetches current and daily forecast data for its
 * coordinates, and formats a multi-line report with a clothing hint from PetMotion. Both calls go
 * through request, which requires HTTP 200, limits the body to about 1 MiB and parses it as a JSON
 * object. failureMessage turns the exceptions from fetch into user-facing text. The
 * IllegalArgumentException and IllegalStateException thrown here already carry that text, so their
 * message is passed through unchanged.
 */
package cn.zaltavik.doraemon;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WeatherClient {
    /** The geocoding and forecast service addresses; tests and the start point them at a stand-in. */
    static String geocodingAddress = "https://geocoding-api.open-meteo.com", forecastAddress = "https://api.open-meteo.com";

    static String failureMessage(Exception error) {
        if (error instanceof UnknownHostException) {
            return "无法连接天气服务地址，请检查网络或 DNS 后重试。";
        }
        if (error instanceof SocketTimeoutException) {
            return "天气服务连接超时，请稍后重试或切换网络。";
        }
        if (error instanceof SSLException) {
            return "安全连接失败，请检查平板日期时间和网络后重试。";
        }
        if (error instanceof IllegalArgumentException || error instanceof IllegalStateException) {
            return error.getMessage();
        }
        if (error instanceof JSONException) {
            return "天气服务返回的数据不完整，请稍后重试。";
        }
        // Any other exception is named only by its simple class name, such as IOException.
        return "天气查询失败（" + error.getClass().getSimpleName() + "），请检查网络后重试。";
    }

    static String fetch(String cityName) throws Exception {
        // A blank name stops the lookup before any network call.
        if (cityName.trim().isEmpty()) throw new IllegalArgumentException("请先填写城市");
        // The trimmed name is URL-encoded as UTF-8, so spaces and non-ASCII characters survive in
        // the query.
        String geoUrl = geocodingAddress + "/v1/search?count=1&language=zh&format=json&name="
                + URLEncoder.encode(cityName.trim(), StandardCharsets.UTF_8.name());
        JSONArray places = request(geoUrl).optJSONArray("results");
        // A missing results key and an empty array are handled the same way.
        if (places == null || places.length() == 0) throw new IllegalArgumentException("未找到城市，可尝试拼音名称");
        JSONObject place = places.getJSONObject(0);
        // admin1 and country fall back to empty strings when they are absent.
        String city = place.getString("name") + " · " + place.optString("admin1", "")
                + " " + place.optString("country", "");

        // Each daily array below is read only at index 0.
        String weatherUrl = forecastAddress + "/v1/forecast?latitude=" + place.getDouble("latitude")
                + "&longitude=" + place.getDouble("longitude")
                + "&current=temperature_2m,apparent_temperature,weather_code"
                + "&daily=temperature_2m_min,temperature_2m_max,precipitation_probability_max,wind_speed_10m_max"
                + "&timezone=auto&forecast_days=1";
        JSONObject weather = request(weatherUrl);
        JSONObject current = weather.getJSONObject("current");
        JSONObject daily = weather.getJSONObject("daily");
        int code = current.getInt("weather_code");
        // Code 0 maps to clear, 1–2 to cloudy, 3 to overcast, 45 and 48 to fog, and 95 and up to
        // thunderstorm. 71–77, 85 and 86 map to snow, and any other code falls through to rain, so
        // 61, for example, gives rain.
        String condition = code == 0 ? "晴" : code <= 2 ? "多云" : code == 3 ? "阴"
                : code == 45 || code == 48 ? "雾" : code >= 95 ? "雷雨"
                : (code >= 71 && code <= 77) || code == 85 || code == 86 ? "雪" : "雨";
        // Temperatures print rounded to whole degrees, the probability prints as an integer
        // followed by a percent sign, and the time is the device's local HH:mm at the moment of
        // formatting.
        return String.format(Locale.CHINA,
                "%s\n%s  %.0f°C · 体感 %.0f°C\n今日 %.0f–%.0f°C · 降水概率 %d%%\n%s\n更新 %s · Open-Meteo",
                city, condition, current.getDouble("temperature_2m"), current.getDouble("apparent_temperature"),
                daily.getJSONArray("temperature_2m_min").getDouble(0), daily.getJSONArray("temperature_2m_max").getDouble(0),
                daily.getJSONArray("precipitation_probability_max").getInt(0),
                PetMotion.clothing((float) current.getDouble("apparent_temperature"),
                        daily.getJSONArray("precipitation_probability_max").getInt(0),
                        (float) daily.getJSONArray("wind_speed_10m_max").getDouble(0)),
                new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()));
    }

    private static JSONObject request(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URI(url).toURL().openConnection();
        // Connecting and reading each time out after 8 s, which surfaces as a
        // SocketTimeoutException.
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        try {
            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, is reported as unavailable,
            // with the code in the message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("天气服务暂不可用（HTTP " + status + "），请稍后重试。");
            }
            try (InputStream stream = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                    // The size check runs after each chunk, so up to one 4096-byte buffer past
                    // 1,048,576 bytes may be read before the throw.
                    if (body.size() > 1_048_576) throw new IllegalStateException("响应过大");
                }
                // The body is decoded as UTF-8 and must be a JSON object, or a JSONException is
                // thrown.
                return new JSONObject(body.toString("UTF-8"));
            }
        } finally {
            // disconnect runs on every path, including the status and size failures.
            connection.disconnect();
        }
    }
}
