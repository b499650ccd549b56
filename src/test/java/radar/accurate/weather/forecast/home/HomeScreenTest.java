/*
 * Exercises the home screen through its user actions. Most tests either reach it by a full first
 * run or seed a saved address with setUpApp and open it with home(). Each test then clicks views,
 * feeds activity results, permission results or broadcasts back into MainActivity, and checks
 * pages, preferences, started services and shown dialogs. The private helpers find a dialog by
 * searching its whole view tree for an exact text.
 */
package radar.accurate.weather.forecast.home;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.SharedPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.activities.MyLocationActivity;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.database.Preference;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.fragments.NavigationDrawerFragment;
import radar.accurate.weather.forecast.service.LocationService;
import radar.accurate.weather.forecast.service.ServiceLockScreen;
import radar.accurate.weather.forecast.weather.WeatherState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3 the home screen: splash, pager, title, current-location and lock buttons, gift, Back, pro prompt. */
public class HomeScreenTest extends HomeJourney {

    /** J3: after the splash the pager holds the current location; a city added in MyLocation (opened by the title) gets its page. */
    @Test
    public void firstRunHomeHoldsAPagePerAddress() throws Exception {
        // After the first run the pager holds 2 + 2 pages. Saving one more address below must
        // raise the count by exactly one.
        ActivityController<MainActivity> home = firstRun("Hanoi");
        MainActivity main = home.get();
        assertEquals(View.GONE, main.findViewById(R.id.rl_splash).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progress_loading).getVisibility());
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(2 + 2, pager.getAdapter().getCount());

        // Tapping the title must open MyLocationActivity for a result with request code 110. That
        // same code is replayed below as the result.
        main.findViewById(R.id.llTitleToolbar).performClick();
        ShadowActivity.IntentForResult myLocation = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MyLocationActivity.class.getName(), myLocation.intent.getComponent().getClassName());
        assertEquals(110, myLocation.requestCode);
        // Stops the home screen the way MyLocation covering it would, then saves Tokyo the way
        // MyLocation would, before the result arrives.
        home.pause().stop();
        Preference.saveAddress(context, TOKYO);
        // The result flags the address list as changed and names "Tokyo, Japan", which must add a
        // page and switch the title to it.
        shadowOf(main).receiveResult(myLocation.intent, Activity.RESULT_OK,
                new Intent().putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true).putExtra("KEY_FORMATTED_ADDRESS", "Tokyo, Japan"));
        home.restart().resume();
        assertEquals(3 + 2, pager.getAdapter().getCount());
        // Waits for both the title and the temperature, since the new page loads its forecast
        // after the title changes.
        waitFor("Tokyo's page", () -> "Tokyo, Japan".equals(text(main.findViewById(R.id.toolbar), R.id.tvTitle))
                && !text(page(main).getView(), R.id.tvTemperature).isEmpty());
        assertShows(page(main).getView(), served(TOKYO));
    }

    /** J3: the current-location button asks for permission; refused, or when the location service fails, the IP lookup fills the place. */
    @Test
    public void locationButtonStartsTheServiceOrFallsBackToIpLookup() throws Exception {
        MainActivity main = firstRun("Hanoi").get();
        // The IP answer is changed after the first run, so a title of Tokyo proves the fallback
        // lookup ran again.
        server.setIpPlace("Tokyo");
        main.findViewById(R.id.ivLocation).performClick();
        // Without granted permission the button requests it with code 1004. That code is passed
        // back here with a denial.
        assertEquals(1004, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The name from the IP lookup has no space after the comma, unlike TOKYO's formatted
        // address.
        waitFor("the current place found by IP", () -> "Tokyo,Japan".equals(text(main.findViewById(R.id.toolbar), R.id.tvTitle)));

        // With the permissions granted and GPS enabled, the button skips the request and starts
        // LocationService instead.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.ivLocation).performClick();
        List<String> started = new ArrayList<>();
        // Drains every started service, because the home screen may have started others before
        // LocationService.
        for (Intent service = shadowOf(main).getNextStartedService(); service != null; service = shadowOf(main).getNextStartedService()) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(LocationService.class.getName()));
        server.setIpPlace("Berlin");
        // Sends the broadcast with DETECT_LOCATION false, standing for the service reporting that
        // it found no location. The fallback must then look the place up by IP, which now answers
        // Berlin.
        main.sendBroadcast(new Intent("radar.accurate.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION").putExtra("DETECT_LOCATION", false));
        // Checks the stored current address rather than the title.
        waitFor("the place found by IP after the service failed", () -> "Berlin,Germany".equals(ApplicationModules.getCurrentAddress(context).getFormatted_address()));
    }

    /** J3: the lock button first asks for the overlay permission, then turns the lock screen on; off asks to confirm. */
    @Test
    public void lockButtonAsksForOverlayThenTogglesTheLockScreen() throws Exception {
        // Seeds Tokyo as a saved place so the home screen opens without the settings screen.
        setUpApp(TOKYO);
        MainActivity main = home(new Intent(context, MainActivity.class)).get();
        // With overlays refused, the lock button must send the user to the overlay permission
        // screen with request code 1102.
        ShadowSettings.setCanDrawOverlays(false);
        main.findViewById(R.id.ll_lock_home).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        assertEquals(1102, ask.requestCode);
        // Overlays are allowed before the result is delivered, so the result handler's check finds
        // the permission granted and turns the lock on.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // Turning the lock on must also start ServiceLockScreen.
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // A second tap while the lock is on must show a confirmation. Its positive button turns
        // the lock off and stops ServiceLockScreen.
        main.findViewById(R.id.ll_lock_home).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
    }

    /** J3: Back pops a detail page, then closes the drawer, then offers rating; once rated it asks to exit, with "never again". */
    @Test
    public void backPopsThenClosesTheDrawerThenRatesThenAsksToExit() throws Exception {
        setUpApp(TOKYO);
        MainActivity main = home(new Intent(context, MainActivity.class)).get();
        // Opening more days must push exactly one back-stack entry. The first Back must pop it.
        page(main).getView().findViewById(R.id.llMoreDay).performClick();
        idle(100);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        back(main);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        // Opens the drawer without animation so it is fully open at once. Closing it on Back still
        // slides, hence the waits below.
        NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerContainer, false);
        back(main);
        idle(1000);
        NavigationDrawerFragment.drawerLayout.computeScroll(); // a frame drawn once the closing slide is over
        idle(100);
        assertFalse(NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START));
        // With no back stack and the drawer closed, Back must offer rating. Its negative button
        // finishes the activity.
        back(main);
        assertEquals("Rate Weather Radar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(200);
        assertTrue(main.isFinishing());

        // Marking the rating as done makes Back show the exit dialog instead of the rating one.
        SharedPreference.setBoolean(context, "com.bisoft.lib.RATE_DONE", true);
        MainActivity again = home(new Intent(context, MainActivity.class)).get();
        back(again);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(exit, context.getString(R.string.msg_exit_app)));
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).performClick();
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(again.isFinishing());
        back(again);
        assertTrue(again.isFinishing());
    }

    /** J3: the pro prompt comes on the 3rd launch and every 5th after; OK opens the store and nothing more. The gift finds no ad. */
    @Test
    public void proPromptOnTheThirdAndEveryFifthLaunch() throws Exception {
        setUpApp(TOKYO);
        // Seeds the launch counter at 1. The first launch must show no prompt, and the second must
        // show it and leave the counter at 5.
        SharedPreference.setInt(context, "GET_PRO_APP_VERSION", 1);
        home(new Intent(context, MainActivity.class));
        assertNull(proPrompt());
        home(new Intent(context, MainActivity.class));
        assertTrue(proPrompt() != null && SharedPreference.getInt(context, "GET_PRO_APP_VERSION", 0) == 5);
        // Dismisses the prompt so proPrompt(), which looks only at showing dialogs, does not find
        // it on the next launch.
        proPrompt().dismiss();

        // Seeding 9 makes this launch the tenth, which must show the prompt again.
        SharedPreference.setInt(context, "GET_PRO_APP_VERSION", 9);
        MainActivity tenth = home(new Intent(context, MainActivity.class)).get();
        while (shadowOf(tenth).getNextStartedActivity() != null) ;
        // The loop above drained every activity started while the home screen opened. The only
        // intent left must come from OK.
        proPrompt().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=radar.accurate.weather.forecast", shadowOf(tenth).getNextStartedActivity().getDataString());
        // OK must start nothing but the store page and must not finish the home screen.
        assertNull(shadowOf(tenth).getNextStartedActivity());
        assertFalse(tenth.isFinishing());

        // With no interstitial ad loaded, tapping the gift hides it.
        tenth.findViewById(R.id.iv_gift_home).performClick();
        assertFalse(WeatherState.interstitialAd.isLoaded());
        assertEquals(View.GONE, tenth.findViewById(R.id.iv_gift_home).getVisibility());
    }

    /** Offline the home screen says "Network not found" and so does the page; online with current location off it says nothing. */
    @Test
    public void offlineTheHomeScreenAndThePageSayNetworkNotFound() throws Exception {
        setUpApp(TOKYO);
        String notFound = context.getString(R.string.network_not_found);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection. The saved network info is
        // restored later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Builds the activity directly instead of calling home(), because offline the forecast
        // never arrives and home() would wait for it.
        Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        idle(7100);
        // Some dialog must show the exact "network not found" text, and so must the latest toast.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> shows(dialog, notFound)));
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());

        // Clears the dialogs recorded while offline, so only the online run's dialogs are checked
        // below.
        ShadowDialog.reset();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        home(new Intent(context, MainActivity.class));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(shows(dialog, notFound));
    }

    /** J3: with no saved place the only page is the add-location page, and it is shown as such. */
    @Test
    public void withNoSavedPlaceTheOnlyPageIsTheAddLocationPage() throws Exception {
        // No address is saved, so there is no forecast for home() to wait on. The splash is passed
        // by hand instead.
        setUpApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
        idle(7100);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        // The single page shows its ad view and hides the weather block.
        assertEquals(View.VISIBLE, page(main).getView().findViewById(R.id.ll_adsview).getVisibility());
        assertEquals(View.GONE, page(main).getView().findViewById(R.id.ll_home_weather).getVisibility());
    }

    /** J3: a home screen closed during the splash starts nothing afterwards: no location request, no dialog. */
    @Test
    public void homeClosedDuringTheSplashStartsNothingLater() {
        setUpApp(TOKYO);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        // Destroys the home screen before its splash time runs out.
        home.pause().stop().destroy();
        // Clears dialogs shown during setup, so the check below only sees dialogs from after the
        // destroy.
        ShadowDialog.reset();
        // Runs past the splash so any work still scheduled would fire now.
        idle(7100);
        assertNull(shadowOf(home.get()).getLastRequestedPermission());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    private static MaterialDialog proPrompt() {
        // Looks only at dialogs still showing, so a dismissed prompt from an earlier launch is not
        // found. A match is cast to MaterialDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shows(dialog, dialog.getContext().getString(R.string.lbl_get_pro_version_title))) return (MaterialDialog) dialog;
        }
        return null;
    }

    /** Whether the dialog shows a text equal to the one given. */
    private static boolean shows(Dialog dialog, String text) {
        // Null-safe: with no dialog shown at all the answer is false. Otherwise the whole window
        // is searched.
        return dialog != null && shows(dialog.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // Searches depth-first through every child view and needs the whole text to match exactly,
        // so "Network not found." would not match "Network not found".
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
