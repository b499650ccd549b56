/*
 * Calls each network endpoint the way the app does, through WeatherFetcher, HttpRequester with
 * UrlBuilder, and LocationDetector, and parses the bodies with WeatherFormatter or Gson. Every
 * asynchronous result comes back through one WeatherCallback. It stores either the body or "ERROR
 * " plus the code in answers, keyed by RequestType, and each test waits for its key before reading
 * it. Because answers is shared across calls, a test must clear or remove an entry before asking
 * again with the same type.
 */
package radar.accurate.weather.forecast.network;

import com.google.gson.Gson;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import radar.accurate.weather.forecast.AppTestBase;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.LocationNetwork;
import radar.accurate.weather.forecast.models.address.CurrentLocation;
import radar.accurate.weather.forecast.models.location.ResultSearch;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Each endpoint, asked through the app's own URL builders, requesters and parsers, against the stand-in. */
public class StandInEndpointsTest extends AppTestBase {
    /**
     * Holds one entry per RequestType; a later answer of the same type overwrites the earlier one.
     */
    private final Map<RequestType, String> answers = new HashMap<>();
    private final WeatherCallback callback = new WeatherCallback() {
        @Override
        public void onWeatherError(RequestType requestType, int volleyCode, String volleyResponse) {
            // The error is stored as a string so that tests can compare it with assertEquals;
            // volleyResponse is dropped.
            answers.put(requestType, "ERROR " + volleyCode);
        }

        @Override
        public void onWeatherSuccess(RequestType requestType, String response, String updateTime) {
            answers.put(requestType, response);
        }
    };

    private WeatherEntity forecast(double lat, double lng) throws Exception {
        // Without this clear, waitFor would find the previous place's forecast at once and parse
        // it a second time.
        answers.clear();
        new WeatherFetcher(RequestType.WEATHER_REQUEST, callback).getWeatherData(lat, lng, 0L);
        waitFor("forecast", () -> answers.containsKey(RequestType.WEATHER_REQUEST));
        return WeatherFormatter.parseWeatherEntity(answers.get(RequestType.WEATHER_REQUEST));
    }

    @Test
    public void forecastsOfTwoPlacesDifferAndTheTimeMachineAnswersForItsDay() throws Exception {
        WeatherEntity hanoi = forecast(21.0285, 105.8542);
        WeatherEntity oslo = forecast(59.9139, 10.7522);
        assertNotEquals(hanoi.getTimezone(), oslo.getTimezone());
        // A 0.01 tolerance is enough here: any real difference between the two temperatures
        // passes.
        assertNotEquals(hanoi.getCurrently().getTemperature(), oslo.getCurrently().getTemperature(), 0.01);
        assertFalse(hanoi.getDaily().getData().isEmpty());
        assertFalse(oslo.getHourly().getData().isEmpty());

        long time = 1719835200L; // 2024-07-01 12:00 UTC
        new WeatherFetcher(callback).getHourlyWeatherData(59.9139, 10.7522, time);
        waitFor("time machine", () -> answers.containsKey(RequestType.WEATHER_REQUEST_HOURLY));
        WeatherEntity day = WeatherFormatter.parseWeatherEntity(answers.get(RequestType.WEATHER_REQUEST_HOURLY));
        // 86400 is the number of seconds in a day. The answer's current time must fall within a
        // day of the requested time, so the server answered for the day that was asked.
        assertTrue(Math.abs(day.getCurrently().getTime() - time) < 86400);
        // The time-machine temperature must differ from Oslo's current one, so the server did not
        // simply return the same data for the same place.
        assertNotEquals(oslo.getCurrently().getTemperature(), day.getCurrently().getTemperature(), 0.01);
    }

    @Test
    public void geocodeByNameAndByPositionFindPlaces() throws Exception {
        new HttpRequester().sendRequestWithTag(UrlBuilder.buildGeocodeUrl("Paris"), "SEARCH_ADDRESS", true, callback, RequestType.LOCATION_REQUEST, "Paris");
        waitFor("geocode", () -> answers.containsKey(RequestType.LOCATION_REQUEST));
        ResultSearch found = new Gson().fromJson(answers.get(RequestType.LOCATION_REQUEST), ResultSearch.class);
        assertTrue(found.getResults().get(0).getFormatted_address().contains("Paris"));
        // Paris's latitude must come back as 48.85 within 0.1, so the position is parsed correctly
        // as well as the name.
        assertEquals(48.85, found.getResults().get(0).getGeometry().getLocation().getLat(), 0.1);

        // Reverse geocoding goes through sendRequestWithErrorCodes, and its body is parsed as
        // CurrentLocation instead of ResultSearch.
        new HttpRequester().sendRequestWithErrorCodes(UrlBuilder.buildReverseGeocodeUrl(51.50, -0.12), "GET_ADDRESS_FROM_LAT_LNG", true, callback, RequestType.ADDRESS_DETAILS);
        waitFor("reverse geocode", () -> answers.containsKey(RequestType.ADDRESS_DETAILS));
        CurrentLocation nearest = new Gson().fromJson(answers.get(RequestType.ADDRESS_DETAILS), CurrentLocation.class);
        assertTrue(nearest.getResults().get(0).getFormatted_address().contains("London"));
    }

    @Test
    public void ipLookupFetchesTheKeyThenThePlace() throws Exception {
        server.setIpPlace("Tokyo");
        new LocationDetector(callback).detectLocation(context);
        // Any answer ends the wait, because the lookup's final answer is read by value and not by
        // a known key.
        waitFor("IP location", () -> !answers.isEmpty());
        String body = answers.values().iterator().next();
        LocationNetwork place = new Gson().fromJson(body, LocationNetwork.class);
        assertEquals("Tokyo", place.getCity());
        assertEquals(35.68, place.getLatitude(), 0.1);
    }

    @Test
    public void failedRequestIsReportedAsFailure() throws Exception {
        List<Boolean> outcomes = new ArrayList<>();
        // This overload reports through a two-argument callback with a success flag. A path the
        // server does not serve must produce exactly one false.
        new HttpRequester().sendRequest(server.baseUrl() + "/nowhere", "NOWHERE", true, (success, response) -> outcomes.add(success));
        waitFor("the 404", () -> !outcomes.isEmpty());
        assertEquals(List.of(false), outcomes);
    }

    /** A step of the IP lookup that gets no answer in 10 s is reported, and the lookup is over. */
    @Test
    public void ipLookupTimeoutEndsTheLookup() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("weather.server", "http://127.0.0.1:" + silent.getLocalPort()); // a host that never answers
            LocationDetector detector = new LocationDetector(callback);
            // The first call goes to the key fetch. After 10 s of silence, -101 is reported under
            // CURRENT_LOCATION_IP and the detector is no longer locating.
            detector.detectLocation(context);  // no key yet: the key fetch
            idle(10_000);
            // remove both checks and clears the entry, so the second assertion can only match a
            // new error.
            assertEquals("ERROR -101", answers.remove(RequestType.CURRENT_LOCATION_IP));
            assertFalse(detector.isLocating());
            // Calling again reaches the lookup itself, which shows the key fetch is tried only
            // once. This step must also time out at 10 s and end the lookup.
            detector.detectLocation(context);  // the key was asked for once: now the lookup itself
            idle(10_000);
            assertEquals("ERROR -101", answers.remove(RequestType.CURRENT_LOCATION_IP));
            assertFalse(detector.isLocating());
        }
    }
}
