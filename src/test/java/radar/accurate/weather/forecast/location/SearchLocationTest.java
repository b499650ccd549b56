/*
 * Drives SearchLocationActivity through Robolectric to check when typed text is searched locally
 * and when the geocode server is asked. open fills the stores and builds the activity, type sets
 * the text and checks that nothing shows during the debounce, shown reads what the list displays,
 * and pick taps one entry. The system property "weather.server" chooses the host that the app's
 * requests go to. Each test points it at the test server or at a local socket that never replies,
 * so a result can only have come from the side that was reachable.
 */
package radar.accurate.weather.forecast.location;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.AppTestBase;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.SearchLocationActivity;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.database.Preference;
import radar.accurate.weather.forecast.helpers.CityStore;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.location.Address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9's rules: local search first (after 400 ms), the geocode stand-in only without a local hit or on the IME search action. */
public class SearchLocationTest extends AppTestBase {
    /**
     * Set by open and replaced partway through pickedCityIsSavedUnlessAlreadySaved; every helper
     * reads its views from whichever activity is held here.
     */
    private SearchLocationActivity search;

    /**
     * Saved addresses go to setUpApp before the activity is built, so it starts with them. The
     * famous cities must be readable before setup, or the first local search could come back
     * empty.
     */
    private SearchLocationActivity open(Address... saved) throws Exception {
        setUpApp(saved);
        CityStore.saveFamousCities(context, WeatherFormatter.readAssetJson(context, "Famous_Cities")); // as MainActivity does
        // waitFor polls until getFamousCities returns something, so the activity is never built
        // over an empty famous-city store.
        waitFor("the famous cities", () -> !ApplicationModules.getInstance().getFamousCities(context).isEmpty());
        return search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
    }

    /** Types the text into the emptied field: nothing is searched for 400 ms, then the local search runs. */
    private void type(String text) throws InterruptedException {
        ((EditText) search.findViewById(R.id.et_search_location)).setText("");
        ((EditText) search.findViewById(R.id.et_search_location)).setText(text);
        // Clearing the field first makes the text change even when the same text is typed twice.
        // At 250 ms the 400 ms debounce has not run out, so the list must still be empty after
        // idle(0).
        Thread.sleep(250);
        idle(0);
        assertEquals("debounced", List.of(), shown());
    }

    private List<String> shown() {
        ListView list = search.findViewById(R.id.lv_search_location);
        List<String> names = new ArrayList<>();
        // The loop ends at once when no adapter is set, so a list that was never filled reads as
        // empty instead of throwing. Each item is cast to Address and read by its formatted
        // address.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) names.add(((Address) list.getItemAtPosition(i)).getFormatted_address());
        return names;
    }

    /**
     * A visible progress bar is the only sign the tests use that a geocode request is still
     * pending.
     */
    private boolean askingServer() {
        return search.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
    }

    private void pick(String name) throws InterruptedException {
        waitFor(name, () -> shown().contains(name));
        ListView list = search.findViewById(R.id.lv_search_location);
        // Builds the row for the name's position from the adapter and clicks its ll_item_search
        // view; a pick is expected to finish the activity.
        list.getAdapter().getView(shown().indexOf(name), null, list).findViewById(R.id.ll_item_search).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void localFirstThenGeocodeWithoutLocalHitOrOnSearchAction() throws Exception {
        open();
        // Port 0 picks a free port. The socket never calls accept, so connections to it open but
        // no reply ever comes, and a request sent there waits until it times out.
        // try-with-resources closes it when the test ends.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            String standIn = server.baseUrl(), never = "http://127.0.0.1:" + silent.getLocalPort(); // never answers
            System.setProperty("weather.server", never);
            type("Tok");                                   // a famous city: found locally, the server not asked
            waitFor("the local hit", () -> shown().equals(List.of("Tokyo, JP")));
            assertFalse(askingServer());
            System.setProperty("weather.server", standIn);
            type("Nairobi");                               // no local hit: only the geocode stand-in knows it
            waitFor("the geocode results", () -> shown().equals(List.of("Nairobi, Nairobi County, Kenya")));
            // Switching back to the silent host proves that the "Nair" result comes from the
            // search cache and not from a fresh server answer.
            System.setProperty("weather.server", never);
            type("Nair");                                  // now in the search cache: found locally
            waitFor("the cached result", () -> shown().equals(List.of("Nairobi, Nairobi County, Kenya")));
            assertFalse(askingServer());
            System.setProperty("weather.server", standIn);
            ((EditText) search.findViewById(R.id.et_search_location)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            assertTrue(askingServer());                    // the search action asks the stand-in despite the local hit
            // The progress bar must go away before the next step, so the following type starts
            // with no request in flight.
            waitFor("the geocode answer", () -> !askingServer());
            type("Atlantis");                              // found nowhere: the app's message
            waitFor("the no-result message", () -> "No result found".equals(ShadowToast.getTextOfLatestToast()));
            // With no local hit and no geocode hit, the list stays empty and only the toast
            // reports it.
            assertEquals(List.of(), shown());
        }
    }

    @Test
    public void geocodeTimeoutFallsBackToLocalSearch() throws Exception {
        open();
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Only the silent host is reachable, so the search action's request can end only by
            // timing out.
            System.setProperty("weather.server", "http://127.0.0.1:" + silent.getLocalPort()); // a host that never answers
            ((EditText) search.findViewById(R.id.et_search_location)).setText("Tok");
            ((EditText) search.findViewById(R.id.et_search_location)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // 650 ms is past the 400 ms debounce. idle(9900) and then idle(100) add up to 10 s: at
            // 9.9 s the request is still pending and the local results are held back, and at 10 s
            // it times out and the local results appear.
            Thread.sleep(650);
            idle(9900);
            assertEquals(List.of(), shown());              // the debounced local search waits for the server's answer
            assertTrue(askingServer());
            idle(100);
            waitFor("the local results after 10 s", () -> shown().equals(List.of("Tokyo, JP")));
            assertFalse(askingServer());
        }
    }

    @Test
    public void searchActionOnTextWithTrailingSpaceShowsTheGeocodeResults() throws Exception {
        open();
        // The trailing space still gives the local hit, so the search action below runs with the
        // local results already on screen.
        type("Tok ");
        waitFor("the local hit", () -> shown().equals(List.of("Tokyo, JP")));
        ((EditText) search.findViewById(R.id.et_search_location)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The server's "Tokyo, Japan" result replacing the local list shows that the search
        // action's answer is displayed, and the hidden progress bar shows that the request has
        // ended.
        waitFor("the geocode results", () -> shown().contains("Tokyo, Japan"));
        assertFalse(askingServer());
    }

    /** A tap that takes the focus from the search field still hides the keyboard (Robolectric keeps the activity's focus in its shadow). */
    @Test
    public void tapThatTakesTheFocusFromTheFieldHidesTheKeyboard() throws Exception {
        open();
        EditText field = search.findViewById(R.id.et_search_location);
        View close = search.findViewById(R.id.iv_close);
        // Focus is set in the shadow because the class comment says Robolectric keeps the
        // activity's focus there.
        shadowOf(search).setCurrentFocus(field);
        InputMethodManager keyboard = context.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(field, 0);
        // The listener consumes both events and clears the focus only on ACTION_UP, like a view
        // that takes the focus when the tap is released.
        close.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP) shadowOf(search).setCurrentFocus(null); // the tap's release takes the focus
            return true;
        });
        int[] at = new int[2];
        close.getLocationOnScreen(at);
        // The events go through the activity's dispatchTouchEvent at a point 1 pixel inside the
        // close icon, so any touch handling in the activity sees the tap before the icon's
        // listener does.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            search.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 1, at[1] + 1, 0));
        }
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void pickedCityIsSavedUnlessAlreadySaved() throws Exception {
        // The saved name is lower case. Picking "Tokyo, JP" below must be matched against it
        // regardless of case, giving RESULT_CANCELED and leaving the list at one address.
        open(address("tokyo, jp", 35.6762, 139.6503));
        type("Tok");
        pick("Tokyo, JP");                                 // same name, other case: not saved again, no result
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        assertEquals(1, Preference.getAddressList(context).size());
        // A fresh activity is built because the first one is finishing after its pick.
        search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        type("Pari");
        pick("Paris, FR");
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The new city is appended after the one already saved, so it sits at index 1.
        assertEquals("Paris, FR", Preference.getAddressList(context).get(1).getFormatted_address());
    }

    /** A blank record, as a trailing separator leaves, is skipped and the other cities are still saved. */
    @Test
    public void blankCityRecordIsSkipped() throws Exception {
        setUpApp();
        // Appending to the asset text leaves a blank last record. Both stores are then filled from
        // that text and must still load non-empty lists.
        String cities = WeatherFormatter.readAssetJson(context, "Famous_Cities") + "[dev]\n";
        CityStore.saveFamousCities(context, cities);
        CityStore.saveLocalCities(context, cities);
        waitFor("the famous cities", () -> !ApplicationModules.getInstance().getFamousCities(context).isEmpty());
        waitFor("the local cities", () -> !ApplicationModules.getInstance().getLocalCities(context).isEmpty());
    }
}
