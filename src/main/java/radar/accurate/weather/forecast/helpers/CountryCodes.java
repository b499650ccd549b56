package radar.accurate.weather.forecast.helpers;

public interface CountryCodes {

    /**
     * Every entry except PW also appears in regionCodesLong.
     */
    String[] regionCodesShort = {
        "BS",
        "BZ",
        "KY",
        "PW",
        "US",
    };

    String[] regionCodesLong = {
        "GB",   // - United Kingdom
        "US",   // - United States of America
        "WS",   // - Samoa
        "BS",   // - Bahamas
        "BZ",   // - Belize
        "VG",   // - British Virgin Islands
        "VI",   // - United States Virgin Islands
        "KY",   // - Cayman Islands
        "DM",   // - Dominica
        "DO",   // - Dominican Republic
        "GD",   // - Grenada
        "MM",   // - Myanmar
    };
}
