/*
 * Keeps the device's current address up to date as a started background service. Each connection
 * of the Play services client asks for a single high-accuracy fix and arms a three-minute timer. A
 * new fix is stored in lastLocation and handed to FetchAddressIntentService, whose result comes
 * back through AddressResultReceiver. An empty or failed lookup falls back to an HTTP
 * reverse-geocode request, whose JSON reply is parsed on an io thread in processResponse. Results
 * are saved as the current Address and a GeoPlace, then announced by a broadcast, a widget refresh
 * and an EventBus event; failures send the same broadcast action with DETECT_LOCATION set to
 * false.
 */
package radar.accurate.weather.forecast.service;

import radar.accurate.weather.forecast.helpers.AppUtils;
import com.utility.UtilsLib;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.CityStore;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.network.HttpRequester;
import radar.accurate.weather.forecast.network.RequestType;
import radar.accurate.weather.forecast.network.UrlBuilder;
import radar.accurate.weather.forecast.network.WeatherCallback;
import radar.accurate.weather.forecast.models.Event;
import radar.accurate.weather.forecast.models.GeoPlace;
import radar.accurate.weather.forecast.models.address.AddressLocation;
import radar.accurate.weather.forecast.models.address.Components;
import radar.accurate.weather.forecast.models.address.CurrentLocation;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.location.Geometry;

/**
 * Acts as its own listener for the client callbacks, the location fix and the HTTP results, so
 * every callback shares lastLocation and addressPending.
 */
public class LocationService extends Service implements Response.ErrorListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        WeatherCallback {

    /**
     * Created when the service object is constructed, on the main thread, so intervalRunnable runs
     * there.
     */
    private Handler handler = new Handler();
    /**
     * Reacts to any location provider change. With GPS on it reconnects to get a fresh fix; with
     * GPS off it only repeats the address lookup for the fix already held, and does nothing if no
     * fix has arrived yet.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                startLocationUpdates();
            } else {
                fetchAddressIfKnown();
            }
        }
    };

    /**
     * Created once so that removeCallbacks in scheduleRefresh and onDestroy matches the same
     * instance that was posted.
     */
    private Runnable intervalRunnable = this::onIntervalTick;

    /**
     * Latest fix, also read by the address receiver and by onWeatherSuccess, so it must be set
     * before any lookup starts.
     */
    protected Location lastLocation;
    private Context context;
    private GoogleApiClient apiClient;
    /**
     * Created in onCreate with a main-thread Handler, so results from FetchAddressIntentService
     * are delivered there.
     */
    private AddressResultReceiver addressReceiver;
    /**
     * Set when an address lookup starts and cleared when its result arrives or it cannot start.
     * While it is still set, onConnected sends the lookup again.
     */
    protected boolean addressPending = false;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        addressReceiver = new AddressResultReceiver(new Handler());
        // If Play services are unavailable, apiClient stays null and the later connect calls are
        // skipped.
        connectApiClient();
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver);
        stopLocationUpdates();
        // Removing the pending tick keeps it from reconnecting after the service is gone.
        if (handler != null) handler.removeCallbacks(intervalRunnable);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLocationUpdates();
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is never read.
        return START_STICKY;
    }

    /**
     * Builds the client but does not connect it. On any exception it broadcasts the plain action,
     * with no DETECT_LOCATION extra.
     */
    protected synchronized void connectApiClient() {
        try {
            if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception ex) {
            sendBroadcast(new Intent("radar.accurate.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION"));
        }
    }

    private void startLocationUpdates() {
        // Disconnecting first means each call leads to a new onConnected, which is where the
        // single-update request and the timer are set up.
        stopLocationUpdates();
        if (apiClient == null) {
            connectApiClient();
        }
        if (apiClient != null) apiClient.connect();
    }

    private void stopLocationUpdates() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * Removing before posting keeps at most one tick pending, so repeated calls restart the 180000
     * ms (three-minute) countdown instead of stacking ticks.
     */
    private void scheduleRefresh() {
        if (handler == null) handler = new Handler();
        handler.removeCallbacks(intervalRunnable);
        handler.postDelayed(intervalRunnable, 180000L);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnecting leads back to onConnected, which sets up the request and the timer again.
        apiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            DebugLog.logd("\n----\n" + "latitude: " + location.getLatitude() + "\n" + "longitude: " + location.getLongitude() + "\n----");
            lastLocation = location;
            // Each fix starts a new lookup, and the lookup is marked pending first.
            startAddressFetch();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // context is set in onCreate; without it this returns before doing anything.
        if (context == null) {
            return;
        }
        try {
            if (hasLocationPermission(context)) {
                // The timer is armed only when permission is held. Without permission no tick is
                // scheduled, so the cycle stops until a start command or a provider change
                // reconnects.
                scheduleRefresh();
                LocationRequest request = LocationRequest.create();
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                request.setInterval(180000L);
                request.setFastestInterval(30000L);
                // One update per connection: later fixes come from reconnecting through the timer
                // or a provider change, not from the 180000 ms interval.
                request.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }
            // A lookup still pending from an earlier attempt is sent again with the stored fix.
            if (addressPending) {
                startAddressFetch();
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley errors are reported the same way as the other lookup failures.
        broadcastFailure();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Sends the action with no DETECT_LOCATION extra, unlike broadcastFailure.
        stopLocationUpdates();
        sendBroadcast(new Intent("radar.accurate.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION"));
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int fineResult = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseResult = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineResult == android.content.pm.PackageManager.PERMISSION_GRANTED &&
                coarseResult == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public boolean isGpsEnabled() {
        try {
            // Any failure, such as a missing system service, is reported as GPS off.
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    private void fetchAddressIfKnown() {
        if (lastLocation != null) {
            startAddressFetch();
        }
    }

    private void broadcastFailure() {
        Intent resultIntent = new Intent("radar.accurate.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION");
        // Receivers tell a failure from a success by this false extra; success broadcasts carry no
        // extra.
        resultIntent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(resultIntent);
    }

    public void startAddressFetch() {
        // Set before starting, so onConnected can resend the lookup if it never completes.
        addressPending = true;
        startFetchAddressService();
    }

    protected void startFetchAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            // The receiver and the fix travel in the intent; the result arrives in
            // AddressResultReceiver.onReceiveResult.
            intent.putExtra("radar.accurate.weather.forecast.RECEIVER", addressReceiver);
            intent.putExtra("radar.accurate.weather.forecast.LOCATION_DATA_EXTRA", lastLocation);
            // If starting the service throws, no lookup is pending and the failure is broadcast.
            context.startService(intent);
        } catch (Exception ex) {
            addressPending = false;
            broadcastFailure();
        }
    }

    /**
     * Called after each saved address, so widgets, the ongoing notification (below Android O, and
     * only when the setting is on) and CURRENT_ADDRESS_CHANGED listeners all see the address just
     * stored.
     */
    public void notifyAddressChanged() {
        AppUtils.refreshWidgets(context);
        if (WeatherFormatter.isOngoingEnabled(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            OngoingNotificationService.startOngoing(context, new Intent());
        }
        EventBus.getDefault().post(Event.CURRENT_ADDRESS_CHANGED);
    }

    /**
     * Receives the FetchAddressIntentService result through the main-thread handler given in
     * onCreate.
     */
    class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared first, so whatever happens next, onConnected no longer resends this lookup.
            addressPending = false;
            String addressOutput = resultData.getString("radar.accurate.weather.forecast.RESULT_DATA_KEY");

            // With no stored fix, the result is dropped and nothing is broadcast.
            if (lastLocation != null) {
                // Code 0 with text is a success. Code 0 with empty text, and any other code, both
                // fall back to the HTTP reverse geocode.
                if (resultCode == 0) {
                    if (addressOutput == null || addressOutput.isEmpty()) {
                        requestAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
                    } else {
                        Address address = new Address();
                        address.setFormatted_address(addressOutput);
                        address.isCurrentAddress = true;
                        address.setGeometry(new Geometry(new radar.accurate.weather.forecast.models.location.Location(lastLocation.getLatitude(),
                                lastLocation.getLongitude())));

                        // Stored under KEY_OBJECT_ADDRESS before the broadcast and the
                        // notification, so listeners read the new address.
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                        sendBroadcast(new Intent("radar.accurate.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION"));
                        notifyAddressChanged();
                    }
                } else {
                    DebugLog.loge("ERROR: " + addressOutput);
                    requestAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }
    }

    /**
     * Without a network connection nothing is sent and nothing is broadcast. Otherwise the reply
     * comes to onWeatherSuccess or onWeatherError tagged ADDRESS_DETAILS.
     */
    private void requestAddress(double latitude, double longitude) {
        try {
            if (UtilsLib.isNetworkConnect(this)) {
                String url = UrlBuilder.buildReverseGeocodeUrl(latitude, longitude);
                // Any exception while building or sending the request is swallowed, also without a
                // broadcast.
                new HttpRequester().sendRequestWithErrorCodes(url, "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Runs on the handler three minutes after the last scheduleRefresh. With the screen on it
     * reconnects, and onConnected arms the timer again; with the screen off it only waits another
     * interval, so no fix is requested while the screen is off.
     */
    private void onIntervalTick() {
        if (WeatherFormatter.isScreenOn(this)) {
            DebugLog.logd("Screen is ON -> update location");
            startLocationUpdates();
        } else {
            DebugLog.logd("Screen is OFF -> do nothing -> start interval delay");
            scheduleRefresh();
        }
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {
        // Only address requests count; errors for other request types are ignored.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            broadcastFailure();
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onWeatherSuccess(RequestType requestType, String response, String updateTime) {
        // A null or empty body leads to neither a save nor a broadcast.
        if (requestType == RequestType.ADDRESS_DETAILS && response != null && !response.isEmpty()) {
            // processResponse does the parsing and saving, with the fix read here on the main
            // thread, where new fixes arrive. onAddressError, passed as the second handler,
            // broadcasts the failure.
            Location location = lastLocation;
            Observable.create((ObservableOnSubscribe<Boolean>) emitter -> processResponse(response, location, emitter))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(LocationService::ignoreValue,
                            this::onAddressError);
        }
    }

    // The emitted value carries no data; only errors are handled.
    private static void ignoreValue(Object ignored) {
    }

    /**
     * Runs on an io thread. A null parse or an empty results list emits an error, which
     * onAddressError turns into a failure broadcast; otherwise only the first result is used.
     */
    private void processResponse(String response, Location location, ObservableEmitter<Boolean> emitter) {
        CurrentLocation result = parseCurrentLocation(response);

        if (result == null || result.getResults().isEmpty()) {
            emitter.onError(new NullPointerException(""));
        } else {
            try {
                String description = result.getResults().get(0).getFormatted_address();
                // The short form is built from region and country. It replaces the full formatted
                // address unless the full-address setting is on.
                String shortDescription = formatAddress(result.getResults().get(0));

                if (!WeatherFormatter.useFullAddress(context)) {
                    description = shortDescription;
                }

                Address address = new Address();
                Geometry geometry = new Geometry(new radar.accurate.weather.forecast.models.location.Location(location.getLatitude(),
                        location.getLongitude()));
                address.setFormatted_address(description);
                address.setGeometry(geometry);
                address.isCurrentAddress = true;
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                notifyAddressChanged();
                sendBroadcast(new Intent("radar.accurate.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION"));

                // "#.####" keeps at most four decimals and drops trailing zeros, with a dot in every
                // locale. For example, 51.507351 becomes "51.5074" and 2.5 stays "2.5".
                DecimalFormat decimalFormat = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
                // Both forms are kept in the GeoPlace whatever the setting, with the coordinates
                // as four-decimal strings.
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = decimalFormat.format(location.getLatitude());
                geoPlace.longitude = decimalFormat.format(location.getLongitude());
                geoPlace.full_address_name = description;
                geoPlace.short_address_name = shortDescription;
                CityStore.saveGeoPlace(this, geoPlace);

                emitter.onNext(true);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
        }
        emitter.onComplete();
    }

    /**
     * Builds "region, country" from the components in list order. For example, a component typed
     * administrative_area_level_1 with long_name "Bavaria", followed by one typed country with
     * "Germany", gives "Bavaria, Germany". Any exception, such as a null component list, falls
     * back to the result's full formatted address; a null input gives "".
     */
    private String formatAddress(AddressLocation addressLocation) {
        if (addressLocation == null) return "";
        try {
            StringBuilder stringBuilder = new StringBuilder();
            ArrayList<Components> componentsArrayList = addressLocation.address_components;
            for (int i = 0; i < componentsArrayList.size(); i++) {
                if (componentsArrayList.get(i).types.contains("administrative_area_level_1")) {
                    stringBuilder.append(componentsArrayList.get(i).long_name);
                }
                if (componentsArrayList.get(i).types.contains("country")) {
                    stringBuilder.append(", ").append(componentsArrayList.get(i).long_name);
                }
            }
            return stringBuilder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return addressLocation.getFormatted_address();
        }
    }

    /**
     * Parses the text into a JsonObject, then maps that tree onto CurrentLocation. Malformed JSON
     * or any other exception returns null, which processResponse treats like an empty result.
     */
    private CurrentLocation parseCurrentLocation(String response) {
        try {
            Gson gson = new Gson();
            JsonObject object = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(object, new com.google.gson.reflect.TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Receives the errors emitted by processResponse, delivered on the main thread.
     */
    private void onAddressError(Throwable error) {
        broadcastFailure();
    }

}
