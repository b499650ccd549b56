/*
 * Caches weather data, past address searches and two city lists as JSON strings in shared
 * preferences, and builds the address lists used for lookup and offline search. Saved locations
 * come from Preference, with a current-location entry placed first when the KEY_CURRENT_LOCATION
 * flag is set; an address id is its formatted address, or "CURRENT_ADDRESS" for that entry. Each
 * store is read as a whole JSON object, changed and written back as a whole. saveAddressSearched
 * fills three linked maps that searchLocal later reads, together with the famous and local city
 * lists, to find matches without a network call. Hourly weather is keyed by "<date>_<time>", and
 * clearOldDataOfHourlyWeather prunes expired entries on an io thread.
 */
package radar.accurate.weather.forecast.database;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.FamousCity;
import radar.accurate.weather.forecast.models.LocalCity;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.location.Geometry;
import radar.accurate.weather.forecast.models.location.Location;
import radar.accurate.weather.forecast.models.search.SearchAddress;
import radar.accurate.weather.forecast.models.search.SearchAddressEntity;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;

public class ApplicationModules {
    /**
     * Created lazily by getInstance; the static helpers don't use it.
     */
    private static ApplicationModules applicationModules;

    /**
     * Maps a location string to a WeatherEntity serialized as a JSON string, not as a nested
     * object.
     */
    private static final String WEATHER_DATA = "radar.accurate.weather.forecastWEATHER_DATA";
    /**
     * Maps "<date>_<time>" to a WeatherEntity stored as a nested JSON object; the part before the
     * first underscore is read as seconds when pruning.
     */
    private static final String HOURLY_WEATHER_DATA_BY_TIME = "radar.accurate.weather.forecastHOURLY_WEATHER_DATA_BY_TIME";
    /**
     * Maps "<latitude>ll<longitude>" to a serialized search result, so one place saved twice keeps
     * a single entry.
     */
    private static final String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";
    /**
     * Maps a normalized result name to its coordinate key in ADDRESS_SEARCHED.
     */
    private static final String ADDRESS_NAME_SEARCH = "ADDRESS_NAME_SEARCH";
    /**
     * Maps a normalized search query to one coordinate key, so when a query returned several
     * results only the last one saved stays reachable through it.
     */
    private static final String ADDRESS_KEY_SEARCH = "ADDRESS_KEY_SEARCH";
    private static final String FAMOUS_CITIES = "FAMOUS_CITIES_DATA";
    private static final String LOCAL_CITIES = "LOCAL_CITIES_DATA";

    /**
     * Any casing of "CURRENT_ADDRESS" returns the stored current address, which may be null, even
     * when the current-location entry is switched off. Any other id returns the first listed
     * address whose formatted address equals it exactly, or null.
     */
    public static Address getAddressById(Context context, String id) {
        if (context != null && id != null) {
            List<Address> addressList = ApplicationModules.getAddressList(context);
            if (id.equalsIgnoreCase("CURRENT_ADDRESS")) {
                return ApplicationModules.getCurrentAddress(context);
            } else if (addressList != null && !addressList.isEmpty()) {
                for (Address address : addressList) {
                    if (address.getFormatted_address().equals(id)) {
                        return address;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Unlike getAddressById, "CURRENT_ADDRESS" here only matches an entry flagged isCurrentAddress
     * in the list, which exists only while KEY_CURRENT_LOCATION is set and may be the placeholder
     * with no geometry.
     */
    public static Address getAddressByName(Context context, String addressName) {
        if (context != null && addressName != null) {
            List<Address> addressList = ApplicationModules.getAddressList(context);
            if (addressList != null && !addressList.isEmpty()) {
                for (Address address : addressList) {
                    try {
                        // The formatted-address test runs first, so a saved address literally
                        // named "CURRENT_ADDRESS" is returned before the current-location entry.
                        if (address != null && address.getFormatted_address().equals(addressName)) {
                            return address;
                        } else if (address != null && address.isCurrentAddress && addressName.equals("CURRENT_ADDRESS")) {
                            return address;
                        }
                    } catch (Exception ex) {
                        // A failure on one entry is only logged, and the loop moves on to the
                        // next.
                        ex.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Produces the id that getAddressById and getAddressByName resolve: "CURRENT_ADDRESS" for the
     * current entry, otherwise the trimmed formatted address, or "" when there is none. A null
     * address throws inside the try and also yields "".
     */
    public static String getAddressId(Address address) {
        try {
            StringBuilder builder = new StringBuilder();
            if (address.isCurrentAddress) {
                builder.append("CURRENT_ADDRESS");
            } else if (address.getFormatted_address() != null) {
                builder.append(address.getFormatted_address());
            }
            return builder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    /**
     * Returns the current-location entry first (when enabled), then the saved addresses in their
     * stored order.
     */
    public static List<Address> getAddressList(Context context) {
        try {
            List<Address> addressList = new ArrayList<>();
            if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
                Address current = ApplicationModules.getCurrentAddress(context);
                // With no stored current address or none with geometry yet, a placeholder named by
                // txt_current_location keeps the first slot, flagged as current.
                if (current == null || current.getGeometry() == null) {
                    current = new Address();
                    current.setFormatted_address(context.getString(R.string.txt_current_location));
                    current.isCurrentAddress = true;
                }
                addressList.add(current);
            }
            addressList.addAll(Preference.getAddressList(context));
            DebugLog.logd("mListAddress: " + addressList.size());
            return addressList;
        } catch (Exception e) {
            // Any failure returns an empty list, losing the current entry as well.
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Yields an empty object when context is null or the stored text doesn't parse, so callers can
     * look up keys without null checks.
     */
    private JSONObject getAddressSearched(Context context) {
        if (context != null) {
            try {
                return new JSONObject(SharedPreference.getString(context, ApplicationModules.ADDRESS_SEARCHED, "{}"));
            } catch (Exception ignored) {

            }
        }

        return new JSONObject();
    }

    /**
     * Forces isCurrentAddress on the loaded object so getAddressId maps it to "CURRENT_ADDRESS"
     * whatever flag was stored with it.
     */
    public static Address getCurrentAddress(Context context) {
        try {
            Type type = new TypeToken<Address>() {
            }.getType();
            Address address = (Address) PreferenceHelper.getObjectSPR(
                    "KEY_OBJECT_ADDRESS", type, context);
            if (address != null) {
                address.isCurrentAddress = true;
            }

            return address;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ApplicationModules getInstance() {
        if (ApplicationModules.applicationModules == null) {
            ApplicationModules.applicationModules = new ApplicationModules();
        }

        return ApplicationModules.applicationModules;
    }

    /**
     * Word-prefix match: a space is put in front of both strings, so text2 must start where a word
     * in text1 starts. Example: text1 "New York", text2 "york" gives " new york" containing "
     * york", which is true; text2 "ork" gives " ork", which is false. Only text2 is trimmed, and
     * words count as split by spaces only.
     */
    private boolean isMatch(String text1, String text2) {
        return (" " + text1.toLowerCase()).contains(" " + text2.toLowerCase().trim());
    }

    /**
     * Checks the query against the saved result names and against earlier queries, and collects
     * the matching coordinate keys in a set, so a place found both ways is added once. It then
     * rebuilds each Address from its ADDRESS_SEARCHED entry. The set is a HashSet, so the order of
     * the results isn't the order they were saved in.
     */
    private void searchAddressHaveBeenSearchedInLocal(Context context, String txtSearch, List<Address> addressList) {
        try {
            JSONObject rootData = getAddressSearched(context);
            HashSet<String> matchedKeys = new HashSet<>();
            String strMapAddress = SharedPreference.getString(context, ApplicationModules.ADDRESS_NAME_SEARCH, "{}");
            String strMapKeySearch = SharedPreference.getString(context, ApplicationModules.ADDRESS_KEY_SEARCH, "{}");
            JSONObject mapAddressName = new JSONObject(strMapAddress);
            JSONObject mapKeySearch = new JSONObject(strMapKeySearch);

            Iterator<String> nameIterator = mapAddressName.keys();
            while (nameIterator.hasNext()) {
                String key = nameIterator.next();
                if (isMatch(key, WeatherFormatter.normalizeText(txtSearch))) {
                    String value = mapAddressName.getString(key);
                    matchedKeys.add(value);
                }
            }

            Iterator<String> queryIterator = mapKeySearch.keys();
            while (queryIterator.hasNext()) {
                String key = queryIterator.next();
                if (isMatch(key, WeatherFormatter.normalizeText(txtSearch))) {
                    String value = mapKeySearch.getString(key);
                    matchedKeys.add(value);
                }
            }
            DebugLog.loge("hashSet: " + matchedKeys);

            for (String latlng : matchedKeys) {
                try {
                    Type type = new TypeToken<SearchAddressEntity>() {
                    }.getType();
                    SearchAddressEntity addressEntity = new Gson().
                            fromJson(String.valueOf(rootData.getJSONObject(latlng)), type);

                    Address address = new Address();
                    Location location = new Location(addressEntity.latitude, addressEntity.longitude);
                    address.setFormatted_address(addressEntity.address_name);
                    address.setGeometry(new Geometry(location));

                    addressList.add(address);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any other failure ends the search early, but addresses already added stay in the
            // caller's list.
            e.printStackTrace();
        }
    }

    @SuppressLint("CheckResult")
    public void clearOldDataOfHourlyWeather(final Context context) {
        // Runs on an io thread and logs the result on the main thread. The subscription isn't
        // kept, which is why CheckResult is suppressed.
        Observable.create((ObservableOnSubscribe<Boolean>) e -> {
            try {
                final String hourlyDataByTime = SharedPreference.getString(context, ApplicationModules.HOURLY_WEATHER_DATA_BY_TIME, "{}");
                JSONObject rootData = new JSONObject(hourlyDataByTime);
                JSONObject result = new JSONObject();
                Iterator<?> iterator = rootData.keys();
                long currentTimeMillis = System.currentTimeMillis();
                while (iterator.hasNext()) {
                    try {
                        // Keys start with a timestamp in seconds, followed by "_"
                        String key = iterator.next().toString();
                        // The leading number is multiplied by 1000 before comparing with
                        // System.currentTimeMillis(). A key "100_x" becomes 100000, and the entry is
                        // kept only if that is not earlier than now. A key that fails to parse is
                        // dropped, because only kept entries are copied into result.
                        long expirationTimeMillis = Long.parseLong(key.split("\\_")[0]) * 1000;
                        if (expirationTimeMillis >= currentTimeMillis) {
                            result.put(key, rootData.getJSONObject(key));
                        } else {
                            DebugLog.loge("Remove old data: " + key);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Overwrites the stored object with result, so only the entries copied above
                // remain.
                SharedPreference.setString(context, ApplicationModules.HOURLY_WEATHER_DATA_BY_TIME, result.toString());
                e.onNext(true);
            } catch (Exception ex) {
                // Reached when the stored text isn't valid JSON or the write fails. A parse
                // failure happens before anything is written, so the stored value is left
                // unchanged.
                DebugLog.loge(ex);
                e.onError(ex);
            }
            e.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> DebugLog.loge("success: " + success), throwable -> DebugLog.loge(throwable.getMessage()));
    }

    /**
     * Returns an empty list when context is null, nothing is stored or parsing fails. The stored
     * list replaces it wholesale otherwise.
     */
    public List<FamousCity> getFamousCities(Context context) {
        List<FamousCity> cities = new ArrayList<>();
        if (context != null) {
            try {
                String famousCities = SharedPreference.getString(context, ApplicationModules.FAMOUS_CITIES, "");
                if (!famousCities.isEmpty()) {
                    Type type = new TypeToken<List<FamousCity>>() {
                    }.getType();
                    cities = new Gson().fromJson(famousCities, type);
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }

        return cities;
    }

    /**
     * Builds the key the same way saveHourlyWeatherData does, from date's string form. For
     * example, date 100 and time "9" give "100_9". Returns null when the key is absent or any step
     * fails.
     */
    public WeatherEntity getHourlyWeatherData(Context context, Object date, String time) {
        if (context != null) {
            try {
                String hourlyWeatherData = SharedPreference.getString(context, ApplicationModules.HOURLY_WEATHER_DATA_BY_TIME, "{}");
                JSONObject rootData = new JSONObject(hourlyWeatherData);
                String key = date + "_" + time;
                if (rootData.has(key)) {
                    DebugLog.logd("Exist data for: " + key);

                    Type type = new TypeToken<WeatherEntity>() {
                    }.getType();
                    return new Gson().fromJson(String.valueOf(rootData.get(key)), type);
                }
            } catch (Exception ignored) {

            }
        }
        return null;
    }

    /**
     * Same as getFamousCities but reads LOCAL_CITIES, and only JSON syntax errors are swallowed
     * here.
     */
    public List<LocalCity> getLocalCities(Context context) {
        List<LocalCity> cities = new ArrayList<>();
        if (context != null) {
            try {
                String localCities = SharedPreference.getString(context, ApplicationModules.LOCAL_CITIES, "");
                if (!localCities.isEmpty()) {
                    Type type = new TypeToken<List<LocalCity>>() {
                    }.getType();
                    cities = new Gson().fromJson(localCities, type);
                }
            } catch (JsonSyntaxException ignored) {

            }
        }

        return cities;
    }

    /**
     * Values were stored as JSON strings by saveWeatherData, so the value is read back as text and
     * parsed into a WeatherEntity. Exceptions and OutOfMemoryError both end in null rather than a
     * crash.
     */
    public WeatherEntity getWeatherData(Context context, String locationString) {
        if (context != null) {
            try {
                String strRootData = SharedPreference.getString(context, ApplicationModules.WEATHER_DATA, "{}");
                JSONObject rootData = new JSONObject(strRootData);
                if (rootData.has(locationString)) {
                    DebugLog.logd("Exist data for: " + locationString);
                    return DataUtils.parserObject(String.valueOf(rootData.get(locationString)), WeatherEntity.class);
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            } catch (OutOfMemoryError error) {
                DebugLog.loge(error);
            }
        }

        return null;
    }

    /**
     * Replaces the whole stored list; nothing is merged with earlier data.
     */
    public void insertFamousCity(Context context, List<FamousCity> cities) {
        if (context != null && cities != null) {
            String data = new Gson().toJson(cities);
            DebugLog.logd("cities: " + cities.size());
            SharedPreference.setString(context, ApplicationModules.FAMOUS_CITIES, data);
        }
    }

    /**
     * Replaces the whole local city list, as insertFamousCity does for famous cities.
     */
    public void insertLocalCities(Context context, List<LocalCity> cities) {
        if (context != null && cities != null) {
            String data = new Gson().toJson(cities);
            SharedPreference.setString(context, ApplicationModules.LOCAL_CITIES, data);
        }
    }

    /**
     * Returns a cold Observable: nothing is written until a caller subscribes, and null comes back
     * when context or result is null, so callers must check before subscribing. It emits true once
     * the three maps are saved, or true with no write when result.results is null.
     */
    public Observable saveAddressSearched(Context context, SearchAddress result) {
        if (context != null && result != null) {
            return Observable.create((ObservableOnSubscribe<Object>) e -> {
                try {
                    if (result.results != null) {
                        final String strRootData = SharedPreference.getString(context, ApplicationModules.ADDRESS_SEARCHED, "{}");
                        final String strMapAddress = SharedPreference.getString(context, ApplicationModules.ADDRESS_NAME_SEARCH, "{}");
                        final String strMapKeySearch = SharedPreference.getString(context, ApplicationModules.ADDRESS_KEY_SEARCH, "{}");
                        JSONObject rootData = new JSONObject(strRootData);
                        JSONObject mapAddressName = new JSONObject(strMapAddress);
                        JSONObject mapKeySearch = new JSONObject(strMapKeySearch);
                        for (int index = 0; index < result.results.size(); index++) {
                            String strDataAddressSearched = new Gson().toJson(result.results.get(index));
                            // Each result is stored under "<latitude>ll<longitude>"
                            StringBuilder builder = new StringBuilder();
                            builder.append(result.results.get(index).latitude).append("ll").append(result.results.get(index).longitude);
                            // A later result at the same coordinates replaces the earlier stored
                            // entry.
                            rootData.put(builder.toString().trim(), new JSONObject(strDataAddressSearched));
                            // A later result whose normalized name matches an earlier one repoints
                            // that name to the newer coordinates.
                            mapAddressName.put(WeatherFormatter.normalizeText(result.results.get(index).address_name), builder.toString().trim());
                            // The same query key is written for every result, so after the loop it
                            // points at the last result only.
                            mapKeySearch.put(WeatherFormatter.normalizeText(result.key), builder.toString().trim());
                        }
                        DebugLog.logd("rootData: " + rootData);
                        DebugLog.logd("mapAddressName: " + mapAddressName);
                        DebugLog.logd("mapKeySearch: " + mapKeySearch);
                        // All three maps are written only after the loop succeeds, so a failure
                        // part way leaves all of them as they were.
                        SharedPreference.setString(context, ApplicationModules.ADDRESS_SEARCHED, rootData.toString());
                        SharedPreference.setString(context, ApplicationModules.ADDRESS_NAME_SEARCH, mapAddressName.toString());
                        SharedPreference.setString(context, ApplicationModules.ADDRESS_KEY_SEARCH, mapKeySearch.toString());
                    }

                    e.onNext(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    e.onError(ex);
                }
                e.onComplete();
            });
        }

        return null;
    }

    /**
     * Adds or replaces the entry under "<dateValue>_<keyTime>". Pruning parses the part before the
     * first underscore as seconds, so a dateValue that isn't a whole number makes the entry be
     * dropped at the next clearOldDataOfHourlyWeather.
     */
    public void saveHourlyWeatherData(Context context, Object dateValue, String keyTime, WeatherEntity weatherEntity) {
        if (context != null && weatherEntity != null) {
            try {
                final String strRootData = SharedPreference.getString(context, ApplicationModules.HOURLY_WEATHER_DATA_BY_TIME, "{}");
                JSONObject rootData = new JSONObject(strRootData);
                String saveKeyTime = dateValue + "_" + keyTime;
                DebugLog.logd("saveWeatherData: " + saveKeyTime);
                String strWeatherEntity = new Gson().toJson(weatherEntity);
                rootData.put(saveKeyTime, new JSONObject(strWeatherEntity));
                SharedPreference.setString(context, ApplicationModules.HOURLY_WEATHER_DATA_BY_TIME, rootData.toString());
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    public void saveWeatherData(Context context, String locationString, WeatherEntity weatherEntity) {
        if (context != null && weatherEntity != null) {
            try {
                final String strRootData = SharedPreference.getString(context, ApplicationModules.WEATHER_DATA, "{}");
                JSONObject rootData = new JSONObject(strRootData);
                DebugLog.loge("saveWeatherData: " + locationString);
                // Stamps the save time onto the entity before serializing, so a reader can tell
                // how old the cached weather is.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                // Stored as a JSON string value rather than a nested object; getWeatherData
                // reverses this.
                rootData.put(locationString, new Gson().toJson(weatherEntity));
                SharedPreference.setString(context, ApplicationModules.WEATHER_DATA, rootData.toString());
            } catch (Exception ex) {
                DebugLog.loge(ex);
            } catch (OutOfMemoryError error) {
                DebugLog.loge(error);
            }
        }
    }

    /**
     * Gathers matches in a fixed order: past searches, then famous cities, then local cities.
     * Duplicates across the sources aren't removed. The listener gets the query back on the main
     * thread so it can match results to the text that produced them.
     */
    @SuppressLint("CheckResult")
    public void searchLocal(Context context, String txtSearch, SearchLocalListener listener) {
        Observable.create((ObservableOnSubscribe<Object>) e -> {
            try {
                List<Address> addressList = new ArrayList<>();
                searchAddressHaveBeenSearchedInLocal(context, txtSearch, addressList);
                List<FamousCity> famousCityList = ApplicationModules.this.getFamousCities(context);
                List<LocalCity> localCityList = ApplicationModules.this.getLocalCities(context);

                for (int index = 0; index < famousCityList.size(); index++) {
                    // A city matches when the normalized query starts a word of its search_name,
                    // following isMatch.
                    if (ApplicationModules.this.isMatch(famousCityList.get(index).search_name, WeatherFormatter.normalizeText(txtSearch))) {
                        Address address = new Address();
                        Location location = new Location(famousCityList.get(index).latitude, famousCityList.get(index).longitude);
                        address.setFormatted_address(famousCityList.get(index).address_name);
                        address.setGeometry(new Geometry(location));
                        addressList.add(address);
                    }
                }

                for (int i = 0; i < localCityList.size(); i++) {
                    if (ApplicationModules.this.isMatch(localCityList.get(i).search_name, WeatherFormatter.normalizeText(txtSearch))) {
                        Address address = new Address();
                        Location location = new Location(localCityList.get(i).latitude, localCityList.get(i).longitude);
                        address.setFormatted_address(localCityList.get(i).address_name);
                        address.setGeometry(new Geometry(location));
                        addressList.add(address);
                    }
                }

                e.onNext(addressList);
            } catch (Exception ex) {
                DebugLog.loge(ex);
                e.onError(ex);
            }
            e.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (listener != null) {
                        // The cast holds because the only value emitted above is the
                        // List<Address>.
                        listener.onSuccess(txtSearch, (List<Address>) result);
                    }
                }, error -> {
                    if (listener != null) {
                        // Failures are reported as an empty result through onSuccess, so the
                        // listener can't tell an error from no matches.
                        listener.onSuccess(txtSearch, new ArrayList<>());
                    }
                });
    }

    /**
     * Called on the main thread with the original query and its matches, an empty list on failure.
     */
    public interface SearchLocalListener {
        void onSuccess(String txtSearch, List<Address> addressList);
    }
}
