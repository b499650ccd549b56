/*
 * Turns a Location from the intent into an address string sent to the caller's ResultReceiver. It
 * asks the platform Geocoder for one address and builds a full text from all lines and a short
 * text from the last two lines. It sends the text WeatherFormatter.useFullAddress picks with code
 * 0, then caches both texts in CityStore under coordinates rounded to four decimals. When the
 * geocoder gives nothing or a step throws, the cached place for the same rounded coordinates is
 * sent, or code 1 if there is none.
 */
package radar.accurate.weather.forecast.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import radar.accurate.weather.forecast.helpers.CityStore;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.GeoPlace;

public class FetchAddressIntentService extends IntentService {
    /**
     * Read from the intent before any send. If that extra is absent, sending fails, and the
     * exception handlers below swallow the error, so no result is sent.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    /**
     * The text goes under RESULT_DATA_KEY. Code 0 means an address was found and 1 means none was.
     */
    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("radar.accurate.weather.forecast.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }

    private void fetchAddressFromLocation(Location location) {
        // "#.####" keeps at most four decimals and drops trailing zeros, so nearby points share a
        // key: 21.028511 gives "21.0285" and 21.5 gives "21.5". The decimal separator is a dot in
        // every locale.
        DecimalFormat decimalFormat = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
        // The lookup uses the same rounded strings that saveGeoPlace stores, so a hit needs
        // coordinates that round to the same values.
        GeoPlace geoPlace = CityStore.getGeoPlace(this,
                decimalFormat.format(location.getLatitude()),
                decimalFormat.format(location.getLongitude()));

        if (geoPlace != null) {
            if (!WeatherFormatter.useFullAddress(this)) {
                // The setting chooses between the short and full cached names, mirroring the
                // choice made for fresh geocoder results.
                sendResult(0, geoPlace.short_address_name);
            } else {
                sendResult(0, geoPlace.full_address_name);
            }
        } else {
            sendResult(1, "No address found");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        Location location;

        try {
            // If reading the extra throws, the work ends with no result sent, because the receiver
            // has not been read yet.
            location = intent.getParcelableExtra("radar.accurate.weather.forecast.LOCATION_DATA_EXTRA");
        } catch (Exception e) {
            return;
        }

        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());

            resultReceiver = intent.getParcelableExtra("radar.accurate.weather.forecast.RECEIVER");

            List<Address> addresses = null;

            try {
                // Geocoder I/O errors and invalid coordinates leave addresses null, which sends
                // the work to the cached fallback below.
                addresses = geocoder.getFromLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        // Get just a single address.
                        1);
            } catch (IOException | IllegalArgumentException e) {

            }
            DecimalFormat decimalFormat = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));


            if (addresses == null || addresses.size() == 0) {

                // No address from the geocoder, fall back to the stored place
                fetchAddressFromLocation(location);
            } else {
                Address address = addresses.get(0);
                ArrayList<String> addressFragments = new ArrayList<>();
                ArrayList<String> shortFragments = new ArrayList<>();

                // Collect the address lines
                try {
                    // Starts at line 0, which holds the whole address on current platforms. A
                    // maximum index of -1, meaning no lines, skips the loop.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i));
                    }
                } catch (Exception e) {

                }


                // Only more than two lines give a short address. For lines A, B and C the short
                // text is "B, C". With two or fewer lines the short list stays empty.
                if (addressFragments.size() > 2) {
                    shortFragments.add(addressFragments.get((addressFragments.size() - 2)));
                    shortFragments.add(addressFragments.get((addressFragments.size() - 1)));
                }

                // Lines are joined with ", ". For lines A and B the full text is "A, B".
                String formattedAddress = TextUtils.join(", ", addressFragments);

                String shortAddress = TextUtils.join(", ", shortFragments);

                if (!WeatherFormatter.useFullAddress(this)) {
                    sendResult(0, shortAddress);
                } else {
                    sendResult(0, formattedAddress);
                }

                // The cache entry is written only after the result is sent, keyed by the same
                // four-decimal strings that fetchAddressFromLocation looks up.
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = decimalFormat.format(location.getLatitude());
                geoPlace.longitude = decimalFormat.format(location.getLongitude());
                geoPlace.full_address_name = formattedAddress;
                geoPlace.short_address_name = shortAddress;

                CityStore.saveGeoPlace(this, geoPlace);
            }
        } catch (Exception e) {
            // Any exception above, including one from sending, falls back to the cached place. A
            // second failure is dropped, and nothing is sent.
            try {
                fetchAddressFromLocation(location);
            } catch (Exception ignored) {

            }
        }

    }

}
