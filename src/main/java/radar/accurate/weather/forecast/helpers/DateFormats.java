/*
 * Holds constant data only: ten date patterns for the unit settings list and an enum of the three
 * screens the radar navigation menu can open.
 */
package radar.accurate.weather.forecast.helpers;

/**
 * Date patterns offered in the unit settings (valid for both SimpleDateFormat and Joda), and the
 * targets of the radar screen's navigation menu.
 */
public class DateFormats {

    public static final String[] PATTERNS = {"MMM d, yyyy", "d MMM yyyy", "EEE, MMM d, yyyy", "dd/MM/yyyy",
            "MM/dd/yyyy", "yyyy/MM/dd", "dd-MM-yyyy", "MM-dd-yyyy", "yyyy-MM-dd", "dd.MM.yyyy"};

    public enum NavigationTarget {HOME, MANAGER_LOCATION, WEATHER_FORECAST}
}
