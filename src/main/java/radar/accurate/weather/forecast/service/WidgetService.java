/*
 * Refreshes stored weather for the address named in a widget intent and then refreshes the
 * widgets. onHandleWork reads ADDRESS_ID, loads that address, calls refreshWidget, then holds the
 * worker thread while isRefreshing is true or until 120 s pass. refreshWidget ends early with no
 * network, no address or no location provider. A current-location address without coordinates goes
 * through an IP location lookup, resolved on an io thread, that re-enters refreshWidget. Otherwise
 * weather is fetched when the cache is at least 30 minutes old, parsed and saved on an io thread,
 * and finishWidgetUpdate then clears isRefreshing.
 */
package radar.accurate.weather.forecast.service;

import radar.accurate.weather.forecast.helpers.AppUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.PermissionHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.LocationNetwork;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.location.Geometry;
import radar.accurate.weather.forecast.models.location.Location;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.network.LocationDetector;
import radar.accurate.weather.forecast.network.RequestType;
import radar.accurate.weather.forecast.network.WeatherCallback;
import radar.accurate.weather.forecast.network.WeatherFetcher;
import radar.accurate.weather.forecast.widgets.WidgetStore;

public class WidgetService extends JobIntentService implements WeatherCallback {

    private WeatherFetcher weatherFetcher;
    private LocationDetector locationTracker;
    /**
     * Set to this service in onCreate; every helper call here uses it, so none may run before
     * onCreate.
     */
    private Context context;
    private Address address;
    /**
     * Id of the address being refreshed, taken from the intent; the WidgetStore marks are keyed by
     * it.
     */
    private String addressId = "";
    private Handler handler = new Handler();
    /**
     * Set by refreshWidget and cleared in finishWidgetUpdate, often from handler callbacks;
     * volatile so the spinning loop in onHandleWork sees those writes.
     */
    private volatile boolean isRefreshing = false;
    /**
     * Start of the current job and the base of the 120000 ms timeout in onHandleWork.
     */
    private long startTime = 0;

    private void requestWeatherByLocation(double latitude, double longitude) {
        weatherFetcher.getWeatherDataIfStale30Min(latitude, longitude, 0);
    }

    public static void startWidgetUpdate(Context context, Intent intent) {
        // Job id 114 routes every widget refresh intent to this one service.
        enqueueWork(context, WidgetService.class, 114, intent);
    }

    @SuppressLint("CheckResult")
    private void handleWeatherResponse(String jsonResponse) {
        // Parsing and the database write run on an io thread; the result or error is delivered on
        // the main thread.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> parseAndSaveWeather(jsonResponse, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<Object>) this::updateWidgetResult,
                        (io.reactivex.functions.Consumer<Throwable>) this::onWeatherParseError);
    }

    private void parseAndSaveWeather(String jsonResponse, ObservableEmitter emitter) {
        try {
            WeatherEntity weatherEntity = WeatherFormatter.parseWeatherEntity(jsonResponse);
            boolean result = false;
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                // FINALLY - SAVE WEATHER DATA => DB
                ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(address), weatherEntity);
                // The emitted result is true only when an entity was parsed and saved; a null
                // parse emits false.
                result = true;
            }
            emitter.onNext(result);
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    private void updateWidgetResult(Object result) {
        // A true result clears the update mark for addressId and false sets it; either way the job
        // ends 1000 ms later.
        if ((Boolean) result)
            WidgetStore.clearUpdateMark(addressId);
        else
            WidgetStore.markUpdated(addressId);

        handler.postDelayed(this::finishWidgetUpdate, 1000);
    }

    private void onWeatherParseError(Throwable throwable) {
        // A parse or save exception ends the job the same way as a null parse result.
        WidgetStore.markUpdated(addressId);
        handler.postDelayed(this::finishWidgetUpdate, 1000);
    }

    @SuppressLint("CheckResult")
    private void handleIpLocationResponse(String ipResponse) {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> resolveCurrentLocation(ipResponse, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<Object>) this::onAddressLoaded,
                        (io.reactivex.functions.Consumer<Throwable>) this::onLocationError);
    }

    private void resolveCurrentLocation(String ipResponse, ObservableEmitter emitter) {
        try {
            LocationNetwork locationNetwork = parseLocationNetwork(ipResponse);
            Address address = new Address();
            address.isCurrentAddress = true;
            try {
                // Example: a null city and a country "X" give ",X". A null locationNetwork makes
                // these calls throw, and the catch below leaves geometry unset.
                address.setFormatted_address(String.format("%s,%s", locationNetwork.getCity() == null ? "" : locationNetwork.getCity() , locationNetwork.getCountry()));
                address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));

                // Save current address
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
            } catch (Exception e) {
                // Falls back to a generic label with no geometry, so onAddressLoaded ends the job
                // through scheduleNextUpdate.
                address.setFormatted_address(context.getString(R.string.txt_current_location));
            }

            emitter.onNext(address);
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    private LocationNetwork parseLocationNetwork(final String response) {
        try {
            Gson gson = new Gson();
            // Parses to a JsonObject first, then maps it to LocationNetwork; any failure returns
            // null, which resolveCurrentLocation turns into the fallback label.
            JsonObject jsonElement = gson.fromJson(response, JsonObject.class);
            Type type = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jsonElement, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void onLocationError(Throwable throwable) {
        scheduleNextUpdate();
    }

    private void onAddressLoaded(Object result) {
        Address address = (Address) result;
        // Geometry is set only when the lookup parsed, so null here means there are no coordinates
        // to fetch with.
        if (address.getGeometry() == null) {
            scheduleNextUpdate();
            return;
        }
        AppUtils.refreshWidgets(context);
        // Re-enters refreshWidget with the resolved address, which now has geometry, so the
        // current-location branch is skipped this time.
        refreshWidget(address);
    }

    private void finishWidgetUpdate() {
        try {
            DebugLog.loge("Address: " + ApplicationModules.getAddressId(address));
            // Clearing the flag is what releases the loop in onHandleWork; the ending paths of a
            // refresh all come here.
            isRefreshing = false;
            WidgetStore.removeCachedAddressId(ApplicationModules.getAddressId(address));
            AppUtils.refreshWidgets(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleNextUpdate() {
        WidgetStore.markUpdated(addressId);
        handler.postDelayed(this::finishWidgetUpdate, 1000);
    }

    private void startIpLocationLookup() {
        locationTracker.detectLocation(context);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent.getExtras() != null) {
            try {
                startTime = System.currentTimeMillis();
                Bundle bundle = intent.getExtras();
                // Only intents carrying this key start a refresh; others leave isRefreshing false
                // and the job returns at once.
                if (bundle.containsKey("radar.accurate.weather.forecastWIDGET_REFRESH")) {
                    // UPDATE WIDGET
                    addressId = bundle.getString("ADDRESS_ID");
                    address = ApplicationModules.getAddressByName(context, addressId);
                    // A null addressId skips the refresh; the address itself may still be null
                    // here and is checked in refreshWidget.
                    if (addressId != null) refreshWidget(address);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Spins until finishWidgetUpdate clears isRefreshing. After 120000 ms the loop calls
            // finishWidgetUpdate itself, which clears the flag so the next check ends the loop.
            while (isRefreshing) {
                // Wait for all request done!
                if (System.currentTimeMillis() - startTime >= 120000) {
                    DebugLog.loge("TIME_OUT");
                    finishWidgetUpdate();
                }
            }
        }
    }

    @Override
    public void onWeatherError(RequestType requestType, int statusCode, String message) {
        DebugLog.loge("\nTAG: " + requestType + "\naddress_id: " + addressId);
        scheduleNextUpdate();
    }

    @Override
    @SuppressLint("CheckResult")
    public void onWeatherSuccess(RequestType requestType, String jsonResponse, String updateTime) {
        // Responses arriving after the job has finished, for example after the timeout, are
        // ignored.
        if (!isRefreshing) return;
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            handleWeatherResponse(jsonResponse);
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            handleIpLocationResponse(jsonResponse);
        }
    }

    public void refreshWidget(Address address) {
        isRefreshing = true;
        // isRefreshing is set before these checks, so each early exit must still reach
        // finishWidgetUpdate to release onHandleWork.
        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            // No network or no address
            handler.postDelayed(this::finishWidgetUpdate, 1500);
            return;
        }

        DebugLog.loge("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());

        // With the location provider off the job ends at once, even for a saved address with
        // coordinates.
        if (!WeatherFormatter.isLocationProviderEnabled(context)) {
            finishWidgetUpdate();
            return;
        }

        // Fresh GPS Status
        if (PermissionHelper.getInstance().hasLocationPermission(context) && WeatherFormatter.isLocationProviderEnabled(context)) {
            try {
                context.startService(new Intent(context, LocationService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // CURRENT LOCATION
        if (address.isCurrentAddress && address.getGeometry() == null) {
            // A current-location address with no coordinates needs the IP lookup first; its result
            // comes back into this method through onAddressLoaded.
            handler.post(this::startIpLocationLookup);
            return;
        }

        double latitude = address.getGeometry().getLocation().getLat();
        double longitude = address.getGeometry().getLocation().getLng();

        WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
        // If either coordinate is exactly 0 neither branch runs and nothing is posted, so
        // isRefreshing stays true until the 120 s timeout ends the job.
        if (latitude != 0 && longitude != 0) {
            // Example: data saved 40 minutes ago is 2400000 ms old, past the 1800000 ms limit, so
            // a request is posted; at 10 minutes the job just ends after 3000 ms.
            if (weatherEntity == null
                    || (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 30 * 60 * 1000) {

                weatherFetcher.setUpdateTime(address.getFormatted_address());
                handler.post(() -> requestWeatherByLocation(latitude, longitude));
            } else {
                handler.postDelayed(this::finishWidgetUpdate, 3000);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The fields are built here, before onHandleWork runs, and all callbacks share them.
        context = this;
        locationTracker = new LocationDetector(this);
        weatherFetcher = new WeatherFetcher(this);
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }
}
