/*
 * Builds request URLs for forecasts, time-based forecasts, geocoding and IP location. Most
 * builders write the real target as a query string: version=1, a numeric type, app_id, and
 * request= the target URL with an SRV_KEY placeholder. They encode that whole string with
 * WeatherFormatter.encodeParam and send it as the single param of the proxy endpoint.
 * buildIpFindUrl instead calls the lookup host directly with a key the caller supplies. Every
 * result goes through resolve, which can replace the host.
 */
package radar.accurate.weather.forecast.network;

import com.utility.DebugLog;

import java.util.regex.Matcher;

import radar.accurate.weather.forecast.helpers.WeatherFormatter;

public class UrlBuilder {

    public static String buildForecastUrl(double lat, double lng) {
        StringBuilder sb = new StringBuilder("version=1&");
        String url;
        sb.append("type=" + 2);
        sb.append("&app_id=radar.accurate.weather.forecast");
        sb.append("&request=https://api.forecast.io/forecast/SRV_KEY/" + lat + "," + lng);
        url = WeatherFormatter.encodeParam(sb.toString());
        DebugLog.logd("URL: " + sb.toString());
        return resolve(("https://api.weatherproxy.example/api.php?param=" + url).trim());
    }

    /**
     * Same as buildForecastUrl but with type 5, and time appended as a plain long after a third
     * comma.
     */
    public static String buildTimeMachineUrl(double lat, double lng, long time) {
        StringBuilder sb = new StringBuilder("version=1&");
        String url;
        sb.append("type=" + 5);
        sb.append("&app_id=radar.accurate.weather.forecast");
        sb.append("&request=https://api.forecast.io/forecast/SRV_KEY/" + lat + "," + lng + ",");
        sb.append(time);
        url = WeatherFormatter.encodeParam(sb.toString());
        DebugLog.logd("URL: " + sb.toString());
        return resolve(("https://api.weatherproxy.example/api.php?param=" + url).trim());
    }

    public static String buildGeocodeUrl(String address) {
        StringBuilder sb = new StringBuilder("version=1&");
        String url;
        sb.append("type=" + 4);
        sb.append("&app_id=radar.accurate.weather.forecast");
        sb.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // The address is encoded on its own here and again inside the whole string, so it is
        // encoded twice in the final URL.
        sb.append("address=" + WeatherFormatter.encodeParam(address));
        sb.append("&key=SRV_KEY");

        url = WeatherFormatter.encodeParam(sb.toString());
        DebugLog.logd("URL: " + sb.toString());
        return resolve(("https://api.weatherproxy.example/api.php?param=" + url).trim());
    }

    public static String buildReverseGeocodeUrl(double lat, double lng) {
        StringBuilder sb = new StringBuilder("version=1&");
        String url;
        sb.append("type=" + 4);
        sb.append("&app_id=radar.accurate.weather.forecast");
        sb.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // Coordinates are joined with a comma using Java's default double formatting.
        sb.append("latlng=" + lat + "," + lng);
        sb.append("&key=SRV_KEY");

        url = WeatherFormatter.encodeParam(sb.toString());
        DebugLog.logd("URL: " + sb.toString());
        return resolve(("https://api.weatherproxy.example/api.php?param=" + url).trim());
    }

    public static String buildIpLocationUrl() {
        StringBuilder sb = new StringBuilder("version=1&");
        String url;
        sb.append("type=" + 1);
        sb.append("&app_id=radar.accurate.weather.forecast");
        // A type 1 request for the IP lookup host with the key left as SRV_KEY. LocationDetector
        // stores the response text as the API key.
        sb.append("&request=https://ipfind.co/me?auth=SRV_KEY");

        url = WeatherFormatter.encodeParam(sb.toString());
        DebugLog.logd("URL: " + sb.toString());
        return resolve(("https://api.weatherproxy.example/api.php?param=" + url).trim());
    }
    public static String buildIpFindUrl(String key) {
       // No proxy and no encoding: the key is appended exactly as given.
       return resolve("https://ipfind.co/me?auth=" +key);
    }

    /**
     * Returns url unchanged, unless the system property {@code weather.server} is set (for example
     * "http://127.0.0.1:8123", no trailing slash): then the scheme and host of url are replaced by it,
     * and path and query are kept. Every URL naming an outside host goes through here.
     */
    public static String resolve(String url) {
        String server = System.getProperty("weather.server");
        if (server == null || server.isEmpty()) return url;
        return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(server));
    }
}
