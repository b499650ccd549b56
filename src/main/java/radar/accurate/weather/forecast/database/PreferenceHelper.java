/*
 * Static helpers that read and write app settings in three Android SharedPreferences stores. The
 * default store holds strings, ints, Gson-serialised objects, the radar type and the location API
 * key. A file named after the app package holds booleans and ints keyed by String.valueOf. For the
 * SPR boolean pair, each key gets a file named after the key itself. Writes use apply(), so they
 * reach memory at once and disk asynchronously. Each getter has its own default for a missing
 * entry, and the stores share no entries, so a value must be read back with the getter that
 * matches its setter.
 */
package radar.accurate.weather.forecast.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.utility.DebugLog;

import java.lang.reflect.Type;

public class PreferenceHelper {
    private static String TAG = "PreferenceHelper";
    private static final String PREFERENCE_NAME = "preference";
    private static final String RADAR_TYPE = "RADAR_TYPE";
    private static Context context;
    /**
     * Cached store for setInt and getInt. It is refreshed from the package-named file whenever a
     * non-null context is passed, and reused as is when context is null.
     */
    private static SharedPreferences sharedPreferences;
    private PreferenceHelper (){
    }


    private static SharedPreferences getPreference() {
        return context.getSharedPreferences(PREFERENCE_NAME, 0);
    }

    /**
     * Each key gets its own preference file with the same name as the key, holding one boolean
     * entry. Only getBooleanSPR reads it back, so the value is not visible to getBoolean or to the
     * default store.
     */
    public static void saveBooleanSPR(String key, boolean value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(key, 0).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * A null context makes this a silent no-op. The value goes to the package-named file, the same
     * file getBoolean and setInt use.
     */
    public static void saveBoolean(Context context, String key, boolean value) {
        if (context == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), 0).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The key may be any object and is stored under its string form, so setInt(ctx, 5, v) writes
     * under "5". With a null context the store cached by an earlier call is used. If none exists
     * yet, the resulting exception is only logged and nothing is saved.
     */
    public static void setInt(Context context, Object key, Integer value) {
        try {
            if (context != null)
                sharedPreferences = context.getSharedPreferences(context.getPackageName(), 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(String.valueOf(key), value);
            editor.apply();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Serialises object to JSON with Gson and stores it as a string in the default store, where
     * getObjectSPR with a matching Type can restore it. Any null argument makes this a no-op, and
     * serialisation errors are printed, not thrown.
     */
    public static void saveObjectSPR(Object object, String key, Context context) {
        if (object == null || key == null || context == null) {
            return;
        }
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            Gson gson = new Gson();
            String json = gson.toJson(object);
            if (json == null) {
                return;
            }
            editor.putString(key, json);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveStringSPR(String key, String value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveIntSPR(String key, int value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Reads from the per-key file written by saveBooleanSPR and returns false when nothing was
     * saved.
     */
    public static boolean getBooleanSPR(String key, Context context) {
        SharedPreferences settings = context.getSharedPreferences(key, 0);
        return settings.getBoolean(key, false);
    }

    /**
     * Returns false, not defaultValue, when context is null.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (context == null) return false;
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), 0);
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * Uses the same key conversion and cached-store rule as setInt. Any exception during the read
     * is logged and defaultValue is returned.
     */
    public static Integer getInt(Context context, Object key, Integer defaultValue) {
        if (context != null)
            sharedPreferences = context.getSharedPreferences(context.getPackageName(), 0);
        try {
            return sharedPreferences.getInt(String.valueOf(key), defaultValue);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return defaultValue;
    }

    /**
     * A missing key reads as an empty string, which Gson turns into null. Malformed JSON also
     * yields null after the trace is printed. Callers cast the result to the type described by
     * type.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        try {
            SharedPreferences appSharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            Gson gson = new Gson();
            String json = appSharedPrefs.getString(key, "");
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A missing key returns the literal "fail", not null or empty, so callers must compare against
     * that string.
     */
    public static String getStringKey(String key, Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return appSharedPrefs.getString(key, "fail");
    }

    /**
     * A missing key returns 0.
     */
    public static int getIntSPR(String key, Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return appSharedPrefs.getInt(key, 0);
    }

    public static void setRadarType(Context context,String type) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(RADAR_TYPE,type);
        editor.apply();
    }

    public static String getRadarType(Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Defaults to "TEMPERATURE" until setRadarType stores another value.
        return appSharedPrefs.getString(RADAR_TYPE,"TEMPERATURE");
    }

    private static final String KEY_LOCK_SCREEN = "KEY_LOCK_SCREEN";

    /**
     * The lock-screen flag lives in its own per-key file through the SPR boolean pair, so it
     * defaults to false.
     */
    public static boolean isLockScreenEnable(Context context) {
        return getBooleanSPR(KEY_LOCK_SCREEN, context);
    }
    private static final String API_KEY = "API_KEY";
    public static String getApiKeyFindLocation(Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Returns an empty string when no key was saved. LocationDetector treats that as the
        // signal to fetch one.
        return appSharedPrefs.getString(API_KEY,"");
    }
    public static void saveApiKeyFindLocation(Context context, String key) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(API_KEY, key);
        editor.apply();
    }
}
