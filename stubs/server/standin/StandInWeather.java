/*
 * Builds Dark Sky style forecast and time-machine JSON text from a deterministic per-hour model,
 * in which the current point, every hourly entry and every daily summary all come from the same at
 * function, so the blocks always agree with each other.
 */
package standin;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the forecast.io / Dark Sky forecast and time-machine answers that the proxy passes through
 * (units: °F, mph, inches, mbar). Every value is computed from latitude, longitude and time by a simple
 * deterministic model: the season by latitude and day of year, the hour by local solar time, and a slow
 * weather wave that moves with place and time, so two places or two times give different weather.
 */
public class StandInWeather {

    /** The forecast: currently = now, 48 hours from the current hour, 8 days from today's local midnight. */
    public static String forecast(double lat, double lng, long now) {
        return document(lat, lng, now, now / 3600 * 3600, 48, 8);
    }

    /** The time machine: currently = time, the 24 hours of that local day, that one day. */
    public static String timeMachine(double lat, double lng, long time) {
        return document(lat, lng, time, localMidnight(lng, time), 24, 1);
    }

    static int offsetHours(double lng) {
        return (int) Math.round(lng / 15);
    }

    /** A real tz id from the longitude: Etc/GMT-7 is UTC+7. */
    static String timezone(double lng) {
        int offset = offsetHours(lng);
        // Dark Sky reports the place's named IANA zone and its true offset, which can be
        // fractional and follows daylight saving; this stub derives a whole-hour Etc/GMT zone from
        // longitude alone, ignoring borders, so longitude 82.5 gives offset 6 and Etc/GMT-6 where
        // the real service would answer with the zone that actually applies there.
        return offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
    }

    private static long localMidnight(double lng, long time) {
        long shift = offsetHours(lng) * 3600L;
        return Math.floorDiv(time + shift, 86400L) * 86400L - shift;
    }

    private static String document(double lat, double lng, long current, long firstHour, int hours, int days) {
        // The answer only ever holds latitude, longitude, timezone, offset, currently, hourly and
        // daily; unlike the real service, it never writes the flags block, and never a minutely or
        // alerts block either, whatever the location.
        StringBuilder sb = new StringBuilder("{");
        field(sb, "latitude", lat).append(',');
        field(sb, "longitude", lng).append(',');
        field(sb, "timezone", timezone(lng)).append(',');
        field(sb, "offset", offsetHours(lng)).append(",\"currently\":");
        at(lat, lng, current).write(sb);
        Map<String, Integer> icons = new HashMap<>();
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < hours; i++) {
            Point point = at(lat, lng, firstHour + i * 3600L);
            icons.merge(point.icon, 1, Integer::sum);
            point.write(data.append(i == 0 ? "" : ","));
        }
        String icon = mostFrequent(icons);
        sb.append(",\"hourly\":{");
        field(sb, "summary", summaryOf(icon, "") + " throughout the day.").append(',');
        field(sb, "icon", icon).append(",\"data\":[").append(data).append("]}");
        icons.clear();
        data.setLength(0);
        long midnight = localMidnight(lng, firstHour);
        double peak = -999;
        for (int i = 0; i < days; i++) {
            Point[] hoursOfDay = new Point[24];
            for (int h = 0; h < 24; h++) hoursOfDay[h] = at(lat, lng, midnight + (i * 24L + h) * 3600);
            Day day = new Day(lat, lng, midnight + i * 86400L, hoursOfDay);
            icons.merge(day.icon, 1, Integer::sum);
            peak = Math.max(peak, day.temperatureMax);
            data.append(i == 0 ? "" : ",").append(day.json);
        }
        icon = mostFrequent(icons);
        sb.append(",\"daily\":{");
        field(sb, "summary", summaryOf(icon, "") + String.format(Locale.US,
                " this week, with high temperatures peaking at %.0f°F.", peak)).append(',');
        field(sb, "icon", icon).append(",\"data\":[").append(data).append("]}");
        return sb.append('}').toString();
    }

    private static String mostFrequent(Map<String, Integer> counts) {
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    }

    /** Sine of the sun's elevation at that place and time (local solar time). */
    private static double sunElevation(double lat, double lng, long time) {
        double hour = ((time / 3600.0 + lng / 15) % 24 + 24) % 24;
        double declination = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (dayOfYear(lng, time) + 10) / 365));
        double phi = Math.toRadians(lat);
        return Math.sin(phi) * Math.sin(declination)
                + Math.cos(phi) * Math.cos(declination) * Math.cos(Math.toRadians(15 * (hour - 12)));
    }

    private static int dayOfYear(double lng, long time) {
        return LocalDate.ofEpochDay(Math.floorDiv(time + (long) (lng / 15 * 3600), 86400L)).getDayOfYear();
    }

    static Point at(double lat, double lng, long time) {
        Point p = new Point();
        p.time = time;
        double days = time / 86400.0;
        double hour = ((time / 3600.0 + lng / 15) % 24 + 24) % 24;
        double season = Math.cos(2 * Math.PI * (dayOfYear(lng, time) - 197) / 365.0) * Math.signum(lat);
        double wave = 0.6 * Math.sin(2 * Math.PI * days / 3.7 + lat * 0.31 + lng * 0.17)
                + 0.4 * Math.sin(2 * Math.PI * days / 1.3 + lng * 0.23 - lat * 0.11);
        double sun = sunElevation(lat, lng, time);
        p.cloudCover = clamp(0.45 + 0.55 * wave, 0, 1);
        p.humidity = clamp(0.55 + 0.25 * wave + 0.15 * Math.cos(Math.toRadians(lat)) - 0.1 * Math.max(sun, 0), 0.1, 1);
        double celsius = 27 - 0.4 * Math.abs(lat) + 0.27 * Math.abs(lat) * season
                + 5.5 * Math.cos(2 * Math.PI * (hour - 15) / 24) * (1 - 0.5 * p.cloudCover);
        p.temperature = celsius * 9 / 5 + 32;
        p.dewPoint = (celsius - (100 - p.humidity * 100) / 5) * 9 / 5 + 32;
        p.windSpeed = 4 + 6 * (0.5 + 0.5 * Math.sin(days * 2.1 + lng * 0.05)) + 14 * Math.abs(wave) * Math.abs(wave);
        p.windBearing = (int) (((lng * 7 + lat * 3 + days * 75) % 360 + 360) % 360);
        p.pressure = 1013 - 14 * wave + 4 * Math.cos(2 * Math.PI * hour / 12);
        p.precipProbability = clamp((p.cloudCover - 0.65) / 0.3, 0, 1);
        p.precipIntensity = p.precipProbability > 0.3 ? (p.precipProbability - 0.3) * 0.12 : 0;
        p.precipType = p.temperature < 32 ? "snow" : p.temperature < 36 ? "sleet" : "rain";
        p.uvIndex = (int) Math.round(Math.max(sun, 0) * 11 * (1 - 0.6 * p.cloudCover));
        p.ozone = 290 + 30 * season + 0.5 * Math.abs(lat);
        p.apparentTemperature = p.temperature + (p.temperature > 80 ? (p.humidity - 0.4) * 15 : 0)
                - (p.temperature < 50 ? p.windSpeed * 0.7 : 0);
        p.icon = iconOf(p.precipIntensity, p.precipType, p.windSpeed, p.humidity, p.cloudCover, sun > 0);
        p.summary = summaryOf(p.icon, p.precipIntensity < 0.02 ? "Light " : "");
        return p;
    }

    private static String iconOf(double intensity, String type, double wind, double humidity, double cloud, boolean day) {
        if (intensity >= 0.005) return type;
        if (wind > 20) return "wind";
        if (humidity > 0.95) return "fog";
        if (cloud > 0.85) return "cloudy";
        if (cloud > 0.35) return day ? "partly-cloudy-day" : "partly-cloudy-night";
        return day ? "clear-day" : "clear-night";
    }

    private static String summaryOf(String icon, String light) {
        switch (icon) {
            case "rain": return light + "Rain";
            case "snow": return light + "Snow";
            case "sleet": return light + "Sleet";
            case "wind": return "Windy";
            case "fog": return "Foggy";
            case "cloudy": return "Overcast";
            case "partly-cloudy-day": case "partly-cloudy-night": return "Partly Cloudy";
            default: return "Clear";
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    static StringBuilder field(StringBuilder sb, String name, Object value) {
        sb.append('"').append(name).append("\":");
        if (value instanceof String) return sb.append('"').append(((String) value).replace("\"", "\\\"")).append('"');
        if (value instanceof Double) return sb.append(String.format(Locale.US, "%.4f", (Double) value));
        return sb.append(value);
    }

    /** One hour (or the current moment). */
    static class Point {
        long time;
        String summary, icon, precipType;
        double temperature, apparentTemperature, dewPoint, humidity, pressure, windSpeed, cloudCover, precipIntensity,
                precipProbability, ozone;
        int windBearing, uvIndex;

        void write(StringBuilder sb) {
            // Each hour carries only these sixteen fields; Dark Sky hourly points also carry
            // fields such as windGust and visibility, which are never written here.
            Object[] values = {time, summary, icon, temperature, apparentTemperature, dewPoint, humidity, pressure, windSpeed,
                    windBearing, cloudCover, uvIndex, precipIntensity, precipProbability, precipType, ozone};
            String[] names = {"time", "summary", "icon", "temperature", "apparentTemperature", "dewPoint", "humidity", "pressure",
                    "windSpeed", "windBearing", "cloudCover", "uvIndex", "precipIntensity", "precipProbability", "precipType", "ozone"};
            for (int i = 0; i < names.length; i++) field(sb.append(i == 0 ? '{' : ','), names[i], values[i]);
            sb.append('}');
        }
    }

    /** One local day, summed up from its 24 hours. */
    static class Day {
        final StringBuilder json = new StringBuilder("{");
        final String icon;
        final double temperatureMax;

        Day(double lat, double lng, long midnight, Point[] hours) {
            double max = -999, min = 999, appMax = -999, appMin = 999, uv = 0, probability = 0;
            double[] sums = new double[7];
            Point wettest = hours[0];
            for (Point h : hours) {
                max = Math.max(max, h.temperature);
                min = Math.min(min, h.temperature);
                appMax = Math.max(appMax, h.apparentTemperature);
                appMin = Math.min(appMin, h.apparentTemperature);
                uv = Math.max(uv, h.uvIndex);
                probability = Math.max(probability, h.precipProbability);
                if (h.precipIntensity > wettest.precipIntensity) wettest = h;
                double[] values = {h.dewPoint, h.humidity, h.pressure, h.windSpeed, h.cloudCover, h.ozone, h.precipIntensity};
                for (int i = 0; i < sums.length; i++) sums[i] += values[i] / hours.length;
            }
            temperatureMax = max;
            icon = iconOf(sums[6] * 4, wettest.precipType, sums[3], sums[1], sums[4], true);
            // Sunrise and sunset from the hour angle of the sun at noon's declination; polar days are clamped.
            double declination = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (dayOfYear(lng, midnight + 43200) + 10) / 365));
            double halfDay = Math.toDegrees(Math.acos(clamp(-Math.tan(Math.toRadians(lat)) * Math.tan(declination), -1, 1))) / 15;
            long solarNoon = midnight + (long) ((12 - lng / 15 + offsetHours(lng)) * 3600);
            double moonPhase = (((midnight + 43200 - 947182440L) / 86400.0) / 29.530588 % 1 + 1) % 1;
            long sunrise = solarNoon - (long) (halfDay * 3600), sunset = solarNoon + (long) (halfDay * 3600);
            // Daily entries likewise lack the real service's extra fields, such as windGust and
            // the times of the high, low and maximum values, so only these twenty-one keys appear.
            Object[] values = {midnight, summaryOf(icon, sums[6] < 0.01 ? "Light " : "") + " throughout the day.", icon, sunrise,
                    sunset, Math.round(moonPhase * 100) / 100.0, max, min, appMax, appMin, sums[0], sums[1], sums[2], sums[3], sums[4],
                    sums[5], sums[6], hours[12].windBearing, (int) uv, probability, wettest.precipType};
            String[] names = {"time", "summary", "icon", "sunriseTime", "sunsetTime", "moonPhase", "temperatureMax", "temperatureMin",
                    "apparentTemperatureMax", "apparentTemperatureMin", "dewPoint", "humidity", "pressure", "windSpeed", "cloudCover",
                    "ozone", "precipIntensity", "windBearing", "uvIndex", "precipProbability", "precipType"};
            for (int i = 0; i < names.length; i++) field(json.append(i == 0 ? "" : ","), names[i], values[i]);
            json.append('}');
        }
    }
}
