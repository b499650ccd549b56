/*
 * Keeps two kinds of location data: reverse-geocoded places cached in shared preferences under
 * GEO_PLACES as one JSON object keyed by "latitude,longitude", and city lists parsed from
 * delimited text and inserted into the database through ApplicationModules. Reads of the place
 * cache run on the caller's thread. Every save goes through an RxJava Observable that does the
 * work on the io scheduler and delivers the result to an empty callback on the main thread.
 * Because saves are asynchronous, a read made straight after a save may not see the new data yet.
 */
package radar.accurate.weather.forecast.helpers;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.models.FamousCity;
import radar.accurate.weather.forecast.models.GeoPlace;
import radar.accurate.weather.forecast.models.LocalCity;

public class CityStore {

    /**
     * Returns null when the key is absent or the stored JSON cannot be parsed. A hit needs the
     * latitude and longitude strings to match exactly the text insertGeoPlace built from the saved
     * position, so "1.0" and "1" are different keys.
     */
    public static GeoPlace getGeoPlace(Context context, String latitude, String longitude) {
        GeoPlace formattedPlace = null;
        String places = SharedPreference.getString(context, "GEO_PLACES", "{}");
        JSONObject placesJsonObject;

        StringBuilder searchKey = new StringBuilder();
        searchKey.append(latitude).append(",").append(longitude);

        try {
            placesJsonObject = new JSONObject(places);
            if (placesJsonObject.has(searchKey.toString().trim())) {

                JSONObject obj = placesJsonObject.getJSONObject(searchKey.toString().trim());

                Type type = new TypeToken<GeoPlace>() {
                }.getType();
                // The stored object is turned back into a GeoPlace with Gson, mirroring the
                // Gson.toJson used when saving.
                formattedPlace = new Gson().fromJson(String.valueOf(obj), type);

                DebugLog.loge("Get Place:\n" + obj);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return formattedPlace;
    }

    /**
     * Loads local cities only for a code in CountryCodes.regionCodesLong (case-insensitive), and
     * only when the database holds none yet.
     */
    public static void ensureLocalCities(Context context, String code) {
        try {
            if (context == null || code == null || code.isEmpty()) return;

            for (int i = 0; i < CountryCodes.regionCodesLong.length; i++) {
                if (CountryCodes.regionCodesLong[i].equalsIgnoreCase(code)) {
                    List<LocalCity> cities = ApplicationModules.getInstance().getLocalCities(context);
                    if (cities != null && !cities.isEmpty()) {
                        return;
                    }
                    // saveLocalCities works in the background, so this method returns before the
                    // cities are in the database.
                    saveLocalCities(context, WeatherFormatter.getLocalCitiesData(context, code));
                    break;
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Parses records separated by the literal text [dev]. Each record is split on ';' and its
     * quotes are removed: field 1 is the country code, 2 the city, 3 the latitude and 4 the
     * longitude, while field 0 is ignored. For example, "x";"AA";"Town";"1.5";"2.5" becomes the
     * address "Town, AA" at 1.5, 2.5.
     */
    private static void insertLocalCities(Context context, String data, ObservableEmitter subscriber) {
        try {
            if (context != null && data != null && !data.isEmpty()) {

                String[] locations = data.split("\\[dev\\]");
                List<LocalCity> cities = new ArrayList<>();
                LocalCity localCity;
                for (int i = 0; i < locations.length; i++) {
                    try {
                        String location = locations[i];
                        String[] split = location.split("\\;");
                        String countryCode = split[1].replaceAll("\"", "");
                        String city = split[2].replaceAll("\"", "");
                        String addressName = city + ", " + countryCode;
                        double lat = Double.parseDouble(split[3].replaceAll("\"", ""));
                        double lng = Double.parseDouble(split[4].replaceAll("\"", ""));

                        localCity = new LocalCity();
                        localCity.address_name = addressName;
                        localCity.search_name = WeatherFormatter.normalizeText(addressName);
                        localCity.city_name = city;
                        localCity.country_name = countryCode;
                        localCity.latitude = lat;
                        localCity.longitude = lng;

                        cities.add(localCity);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                        DebugLog.loge(ex);
                    }
                }
                // All parsed cities go in as one batch, which is empty if every record failed.
                ApplicationModules.getInstance().insertLocalCities(context, cities);
            }

            // Signals true even when context or data was null or empty and nothing was inserted.
            subscriber.onNext(true);
        } catch (Exception ex) {
            DebugLog.loge(ex);
            subscriber.onError(ex);
        }

        subscriber.onComplete();
    }

    /**
     * Fire-and-forget: the caller is not told when the place is stored, because the result goes to
     * an empty callback.
     */
    public static void saveGeoPlace(Context context, GeoPlace position) {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> insertGeoPlace(context, position, emitter))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(CityStore::onGeoPlaceSaved);
    }

    private static void onGeoPlaceSaved(Object result) {
    }

    /**
     * Adds the place only when its key is new, so an existing entry at the same coordinates is
     * never overwritten.
     */
    private static void insertGeoPlace(Context context, GeoPlace position, final ObservableEmitter subscriber) {
        String places = SharedPreference.getString(context, "GEO_PLACES", "{}");
        JSONObject placesJsonObject;

        try {
            placesJsonObject = new JSONObject(places);

            StringBuilder searchKey = new StringBuilder();
            searchKey.append(position.latitude).append(",").append(position.longitude);

            if (!placesJsonObject.has(searchKey.toString().trim())) {
                JSONObject obj = new JSONObject(new Gson().toJson(position));

                DebugLog.loge("Save Place:\n" + obj.toString());

                placesJsonObject.put(searchKey.toString().trim(), obj);
                // The whole cache is written back as one string, which grows by one entry for each
                // distinct coordinate pair.
                SharedPreference.setString(context, "GEO_PLACES", placesJsonObject.toString());
            }

            subscriber.onNext(true);
        } catch (Exception ex) {
            DebugLog.loge(ex);
            subscriber.onError(ex);
        }

        subscriber.onComplete();
    }

    private static void onLocalCitiesSaved(Object result) {
    }

    /**
     * Uses the same record format as insertLocalCities.
     */
    private static void insertFamousCities(String data, Context context, final ObservableEmitter subscriber) {
        try {
            DebugLog.logd("insertFamousCities: \n" + data);

            if (context != null && data != null && !data.isEmpty()) {

                String[] locations = data.split("\\[dev\\]");
                List<FamousCity> cities = new ArrayList<>();
                FamousCity famousCity;


                for (int i = 0; i < locations.length; i++) {
                    try {
                        String location = locations[i];
                        String[] split = location.split("\\;");
                        String countryCode = split[1].replaceAll("\"", "");
                        String city = split[2].replaceAll("\"", "");
                        String addressName = city + ", " + countryCode;
                        double lat = Double.parseDouble(split[3].replaceAll("\"", ""));
                        double lng = Double.parseDouble(split[4].replaceAll("\"", ""));

                        // A record whose city equals its country code, such as "AA";"AA", gets the
                        // address "AA" instead of "AA, AA".
                        if (city.equals(countryCode))
                            addressName = countryCode;

                        famousCity = new FamousCity();
                        famousCity.address_name = addressName;
                        famousCity.search_name = WeatherFormatter.normalizeText(addressName);
                        famousCity.city_name = city;
                        famousCity.country_name = countryCode;
                        famousCity.latitude = lat;
                        famousCity.longitude = lng;
                        cities.add(famousCity);


                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                        DebugLog.loge(ex);
                    }
                }
                ApplicationModules.getInstance().insertFamousCity(context, cities);
            }

            subscriber.onNext(true);
        } catch (Exception ex) {
            DebugLog.loge(ex);
            subscriber.onError(ex);
        }

        subscriber.onComplete();
    }

    /**
     * The argument order differs here: insertFamousCities takes data before context.
     */
    public static void saveFamousCities(Context context, String data) {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> CityStore.insertFamousCities(data, context, emitter))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(CityStore::onFamousCitiesSaved);
    }

    private static void onFamousCitiesSaved(Object result) {
    }


    /**
     * Follows the same background pattern as saveGeoPlace; ensureLocalCities is the caller shown
     * in this code.
     */
    public static void saveLocalCities(Context context, String data) {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> insertLocalCities(context, data, emitter))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(CityStore::onLocalCitiesSaved);
    }
}
