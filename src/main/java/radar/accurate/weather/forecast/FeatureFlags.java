/*
 * Three boolean constants fixed by parsing literals: false, true and false in order.
 */
package radar.accurate.weather.forecast;

public final class FeatureFlags {
    public static final boolean FEATURE_FLAG_1 = Boolean.parseBoolean("false");

    public static final boolean FEATURE_FLAG_2 = Boolean.parseBoolean("true");

    public static final boolean FEATURE_FLAG_3 = Boolean.parseBoolean("false");
}
