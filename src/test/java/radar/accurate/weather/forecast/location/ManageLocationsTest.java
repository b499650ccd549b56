/*
 * Walks the saved-locations screens like a user. MainActivity opens MyLocationActivity, which
 * opens SearchLocationActivity once for each city added. Robolectric only records activity starts,
 * so each activity is built from the recorded intent, and its result is handed back with
 * receiveResult. Rows are read from the RecyclerView after forcing a layout, because view holders
 * exist only for laid-out positions.
 */
package radar.accurate.weather.forecast.location;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.AppTestBase;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.MyLocationActivity;
import radar.accurate.weather.forecast.activities.SearchLocationActivity;
import radar.accurate.weather.forecast.database.Preference;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.fragments.WeatherHomeFragment;
import radar.accurate.weather.forecast.models.location.Address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 + J9 from the home screen: two cities found by name are added, one is removed, a picked city's forecast shows. */
public class ManageLocationsTest extends AppTestBase {

    @Test
    public void addTwoCitiesRemoveOnePickOne() throws Exception {
        setUpApp(address("London, GB", 51.5074, -0.1278));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        idle(8000);
        main.findViewById(R.id.llTitleToolbar).performClick();
        Intent openMyLocation = shadowOf(main).getNextStartedActivity();
        // Home is paused and stopped as if covered by MyLocationActivity, so the later restart,
        // result and resume come in lifecycle order.
        home.pause().stop();
        MyLocationActivity myLocation = Robolectric.buildActivity(MyLocationActivity.class, openMyLocation).setup().get();

        addCity(myLocation, "Nairobi", "Nairobi, Nairobi County, Kenya"); // no local hit: the geocode stand-in
        addCity(myLocation, "Toky", "Tokyo, JP");                          // a famous city, found locally
        assertEquals(List.of("London, GB", "Nairobi, Nairobi County, Kenya", "Tokyo, JP"), rows(myLocation));

        myLocation.findViewById(R.id.iv_edit_location).performClick();
        // In edit mode a row tap selects it; position 1 is Nairobi.
        row(myLocation, 1).performClick();
        myLocation.findViewById(R.id.iv_delete_location).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(List.of("London, GB", "Tokyo, JP"), rows(myLocation));
        // Both the shown rows and the stored address list must shrink to two.
        assertEquals(2, Preference.getAddressList(context).size());

        myLocation.findViewById(R.id.iv_delete_location).performClick(); // nothing selected: leaves edit mode
        // Outside edit mode a row tap picks Tokyo, and the activity finishes with a result.
        row(myLocation, 1).performClick();
        assertTrue(myLocation.isFinishing());
        home.restart();
        // The result is delivered between restart and resume, as when really returning to home.
        shadowOf(main).receiveResult(openMyLocation, shadowOf(myLocation).getResultCode(), shadowOf(myLocation).getResultIntent());
        home.resume();
        idle(100);
        assertEquals("Tokyo, JP", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        waitFor("Tokyo's forecast", () -> shownTemperature(main).length() > 0);
    }

    /** The temperature on the page the pager shows. */
    private static String shownTemperature(MainActivity main) {
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            // The pager keeps neighbouring pages alive, so only the page whose visible hint is set
            // counts; with none visible the text is empty.
            if (page instanceof WeatherHomeFragment && page.getUserVisibleHint()) return ((TextView) page.getView().findViewById(R.id.tvTemperature)).getText().toString();
        }
        return "";
    }

    @Test
    public void backNeedsASavedCityOrCurrentLocation() {
        setUpApp(address("London, GB", 51.5074, -0.1278));
        MyLocationActivity myLocation = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        // Removes the only saved city through its row's delete icon, and the confirm dialog
        // follows.
        row(myLocation, 0).findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(List.of(), rows(myLocation));
        assertEquals(0, Preference.getAddressList(context).size());
        myLocation.onBackPressed();
        assertEquals("Add at least one location or turn on current location", ShadowToast.getTextOfLatestToast());
        assertFalse(myLocation.isFinishing());
        myLocation.findViewById(R.id.tg_current_location).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
        myLocation.onBackPressed();
        assertTrue(myLocation.isFinishing());
        // Back finishes only once current location is on, and the result then carries the
        // changed-list flag.
        assertTrue(shadowOf(myLocation).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }

    private void addCity(MyLocationActivity myLocation, String typed, String pick) throws Exception {
        myLocation.findViewById(R.id.ll_add_location).performClick();
        Intent openSearch = shadowOf(myLocation).getNextStartedActivity();
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, openSearch).setup().get();
        ((EditText) search.findViewById(R.id.et_search_location)).setText(typed);
        ListView list = search.findViewById(R.id.lv_search_location);
        // Results may come from the local city list or from the geocode request, so the list is
        // polled until it fills.
        waitFor("a result for " + typed, () -> list.getCount() > 0);
        int at = -1;
        // Finds the row whose formatted address equals pick; if several match, the last one wins.
        for (int i = 0; i < list.getCount(); i++) if (pick.equals(((Address) list.getItemAtPosition(i)).getFormatted_address())) at = i;
        list.getAdapter().getView(at, null, list).findViewById(R.id.ll_item_search).performClick();
        assertTrue(search.isFinishing());
        shadowOf(myLocation).receiveResult(openSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    private static View row(MyLocationActivity myLocation, int position) {
        RecyclerView list = myLocation.findViewById(R.id.rv_my_location);
        // A fixed measure and layout makes the RecyclerView bind holders, without which
        // findViewHolderForAdapterPosition would find none.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> rows(MyLocationActivity myLocation) {
        List<String> names = new ArrayList<>();
        // Each call to row lays the list out again before reading position i.
        for (int i = 0; i < ((RecyclerView) myLocation.findViewById(R.id.rv_my_location)).getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(myLocation, i).findViewById(R.id.tvInfoLocation)).getText().toString());
        }
        return names;
    }
}
