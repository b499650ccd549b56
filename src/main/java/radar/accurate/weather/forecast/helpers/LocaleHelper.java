/*
 * Stores the chosen language tag in preferences and turns it into a Locale when a context is
 * wrapped. wrapContext reads the tag, builds the Locale, makes it the process default and returns
 * a context carrying it. A change therefore shows only in contexts wrapped after it is saved.
 */
package radar.accurate.weather.forecast.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.utility.SharedPreference;

import java.util.Locale;

/**
 * The app language chosen in the drawer: "auto" (the device language, the default) or a tag from
 * R.array.key_language_support such as "de" or "pt-BR".
 */
public class LocaleHelper {

    public static String getLanguage(Context context) {
        return SharedPreference.getString(context, "KEY_LANGUAGE", "auto");
    }

    /**
     * Takes effect when contexts are next wrapped, so callers restart the app afterwards.
     */
    public static void setLanguage(Context context, String language) {
        SharedPreference.setString(context, "KEY_LANGUAGE", language);
    }

    /**
     * Applies the chosen language to the context's resources and returns a context configured
     * for it (for attachBaseContext).
     */
    public static Context wrapContext(Context context) {
        String language = getLanguage(context);
        // "pt-BR" splits into language "pt" and country "BR"; a bare "de" gives one part and
        // becomes new Locale("de").
        String[] parts = language.split("-");
        // "auto" reads the system resources rather than the app's, so the device language wins
        // even after an earlier wrap changed this app's configuration.
        Locale locale = language.equalsIgnoreCase("auto") ? getLocale(Resources.getSystem())
                : parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(language);
        // Also changes the JVM-wide default, which String.format and SimpleDateFormat use when
        // given no locale.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // Updates the passed context's own resources in addition to returning the new
        // configuration context.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }

    public static Locale getLocale(Resources resources) {
        return resources.getConfiguration().locale;
    }
}
