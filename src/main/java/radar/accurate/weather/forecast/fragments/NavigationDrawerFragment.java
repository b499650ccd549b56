/*
 * Drives the app's side navigation drawer: it wires a drawer toggle to the host activity's
 * toolbar, routes row clicks to screens, dialogs and share actions, and keeps a set of feature
 * toggles (lock screen, daily notification, ongoing notification, daily news, dark background) in
 * step with stored preferences. Toggle handlers write preferences, schedule or cancel jobs and
 * services, and then ask MainActivity to refresh its auto-start warning. Two flags,
 * suppressToggleEvents and ignoreToggles, let code set toggles without running the handlers that
 * would act on them. A broadcast receiver, an EventBus subscription and onResume re-read the
 * preferences so the toggles track changes made elsewhere. The language chooser resolves a country
 * code off the main thread, first from the SIM and then from a network lookup, before building its
 * dialog.
 */
package radar.accurate.weather.forecast.fragments;

import radar.accurate.weather.forecast.helpers.AppUtils;
import com.utility.RuntimePermissions;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import radar.accurate.weather.forecast.FeatureFlags;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.AlarmScheduler;
import radar.accurate.weather.forecast.helpers.AppShareHelper;
import radar.accurate.weather.forecast.helpers.LocaleHelper;
import radar.accurate.weather.forecast.helpers.NotificationPermissionChecker;
import radar.accurate.weather.forecast.helpers.OverlayPermissionHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.job.OngoingNotificationJob;
import radar.accurate.weather.forecast.models.Event;
import radar.accurate.weather.forecast.network.HttpClient;
import radar.accurate.weather.forecast.network.UrlBuilder;
import radar.accurate.weather.forecast.news.WeatherNewsPrefs;
import radar.accurate.weather.forecast.service.ServiceLockScreen;
import radar.accurate.weather.forecast.weather.listeners.OnResultListener;
import radar.accurate.weather.forecast.widget_guide.AppWidgetsGuideActivity;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, OnResultListener {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private static ActionBarDrawerToggle drawerToggle;

    /**
     * Static, so the drawer layout and container set by setUp are shared by every instance of this
     * fragment; closeDrawer and selectItem do nothing to the drawer while drawerLayout is still
     * null.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerContainer;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Defaults to 1, the position llHome selects; it is written to the saved state and restored in
     * onCreate.
     */
    private int selectedPosition = 1;

    /**
     * Current context activity
     */
    private MainActivity hostActivity;


    private View rootView;

    /**
     * Set in onCreateView and released in onDestroyView; the two ButterKnife fields below are only
     * valid between those calls.
     */
    Unbinder unbinder;

    @BindView(R.id.ll_auto_start_manager)
    LinearLayout llAutoStartManager;
    @BindView(R.id.rl_auto_start_manager)
    RelativeLayout rlAutoStartManager;

    /**
     * Looked up by id in setupViews, so they are null until onCreateView has run; onResume and the
     * receivers dereference them directly.
     */
    private ToggleButton lockScreenToggle, alarmToggle, ongoingNotificationToggle, dailyNewsToggle, darkBackgroundToggle;
    private View fullVersionView;

    private NotificationPermissionChecker notificationChecker;

    /**
     * Receives lock-screen results from this fragment's own toggle handling; it must be set before
     * the lock toggle is used, since it is called without a null check.
     */
    private OnResultListener weatherListener;
    /**
     * Mirrors the "navigation_drawer_learned" preference so it is written only the first time the
     * drawer opens.
     */
    private boolean userLearnedDrawer;
    private String lastSource;
    private LinearLayout rateLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the saved drawer position and registers the unlock receiver and the EventBus
        // subscriber here, so both exist for the whole fragment lifetime and are released only in
        // onDestroy.
        super.onCreate(savedInstanceState);
        notificationChecker = new NotificationPermissionChecker(getContext());

        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // Cast is unchecked beyond Java's own check; a host that is not MainActivity fails here
        // with a ClassCastException.
        hostActivity = (MainActivity) getActivity();
        // This is paired with unregisterReceiver and the EventBus unregister in onDestroy().
        hostActivity.registerReceiver(unlockReceiver, new IntentFilter("radar.accurate.weather.forecast.weather.unlock"));

        setHasOptionsMenu(true);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Converts a plain cast failure into a message saying what the host must implement;
            // the fragment cannot work without these callbacks.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding must happen before setupViews, because setupViews uses the ButterKnife-bound
        // rlAutoStartManager.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        setHasOptionsMenu(true);
        setupViews();
        // Registers this fragment as the activity's lock callback, which is how onResult below
        // receives lock-screen outcomes.
        hostActivity.setLockCallback(this);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem stops calling into a detached activity.
        callbacks = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }


    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The Toolbar of the activity.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Must be called after the activity's layout is set, since it looks the container up by
        // id; it also builds the static drawerToggle that onOptionsItemSelected depends on.
        drawerContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(getActivity(),                    /* host Activity */
                drawerLayout,                    /* DrawerLayout object */
                toolbar,
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Drawer callbacks can arrive after the fragment has left its activity, where
                // getActivity would no longer be usable.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                // Records the first manual open in default shared preferences; later opens skip
                // the write.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit()
                            .putBoolean("navigation_drawer_learned", true).apply();
                }
                // Rebuilds the options menu so it can reflect the drawer's open or closed state.
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Defer code dependent on restoration of previous instance state.
        NavigationDrawerFragment.this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // The hamburger indicator is turned off, so the toggle keeps its listener role
                // without showing the drawer icon.
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    /**
     * Stores the position first, so it is saved in onSaveInstanceState even when no callbacks are
     * attached; the drawer is closed only when isSelected is true.
     */
    public void selectItem(int position, boolean isSelected) {
        selectedPosition = position;
        if (drawerLayout != null && isSelected) {
            drawerLayout.closeDrawer(drawerContainer);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle consume home/up presses before normal menu handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once per view creation; it reads every view from rootView, sets initial toggle states
     * before attaching listeners so that setup itself triggers no handlers, and then starts the
     * one-second timer that unblocks the ongoing-notification handler.
     */
    @SuppressLint("ObsoleteSdkInt")
    public void setupViews() {
        TextView tvVersion = rootView.findViewById(R.id.tv_version);

        try {
            // Any failure while reading the package version leaves the version label as inflated.
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + packageInfo.versionName);
        } catch (Exception ignored) {
        }

        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout viewReport = rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llGetFullVersion = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llWeatherWidgets = rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
        LinearLayout llLanguageSettings = rootView.findViewById(R.id.ll_languages_settings);
        rateLayout = rootView.findViewById(R.id.llRate);

        // The dark background row is always hidden here, although its toggle is still wired below.
        View darkBackgroundView = rootView.findViewById(R.id.rl_dark_background);
        darkBackgroundView.setVisibility(View.GONE);

        rlAutoStartManager.setVisibility(View.GONE);


        fullVersionView = rootView.findViewById(R.id.rl_get_full_version);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        alarmToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        darkBackgroundToggle = rootView.findViewById(R.id.tg_dark_background);


        // Radar entry is hidden on platform versions below Lollipop.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            llWeatherRadar.setVisibility(View.GONE);
        }

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        viewReport.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llGetFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);
        llLanguageSettings.setOnClickListener(this);


        // Without notification permission the daily alarm toggle is made non-clickable; the
        // checked state set on the ongoing toggle is then replaced by the stored preference two
        // lines below.
        if (notificationChecker.canPostNotifications()) {
            alarmToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            alarmToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }
        // The daily notification flag is stored as the string "true" or "false", hence
        // parseBoolean rather than a boolean read.
        alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));


        // Listeners are attached only after the initial setChecked calls, so loading saved state
        // does not schedule jobs or start services.
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onLockScreenToggled(buttonView, isChecked);
        });

        alarmToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onDailyNotificationToggled(buttonView, isChecked);
        });

        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onNotificationToggled(buttonView, isChecked);
        });

        dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onDailyNewsToggled(buttonView, isChecked);
        });

        darkBackgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onDarkBackgroundToggled(buttonView, isChecked);
        });

        hideFullVersionIfPurchased();

        // ignoreToggles starts true; after 1000 ms only the ongoing-notification handler begins
        // reacting, while the other handlers are live immediately.
        new Handler().postDelayed(() -> {
            enableToggleEvents();
        }, 1000);
    }

    /**
     * Null check covers calls made before onCreateView has bound the view or after it has been
     * unbound.
     */
    public void showAutoStartManager() {
        if (rlAutoStartManager != null) {
            rlAutoStartManager.setVisibility(View.VISIBLE);
        }
    }

    public void updateAutoStartManager() {
        // Hides the auto-start row only when all four background features are off; if any one is
        // on, the row is left as it is.
        if (WeatherFormatter.isOngoingEnabled(getContext())
                || WeatherFormatter.isDailyNotificationEnabled(getContext())
                || PreferenceHelper.isLockScreenEnable(getContext())
                || WeatherNewsPrefs.isWeatherNewsEnabled(getContext())) {
            DebugLog.loge("RETURN when has at less one background running function have enabled");
        } else {
            if (rlAutoStartManager != null) {
                rlAutoStartManager.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("CheckResult")
    void showLanguageChooser() {
        // Concat subscribes to the SIM source first; first() stops at the first non-empty code, so
        // the network lookup runs only when the SIM step yields nothing usable, and "US" is used
        // when neither produces a code.
        Observable.concat(createSimCountryObservable(), createIpCountryObservable())
                .filter(code -> isNonEmpty(code))
                .first("US")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCountryCodeLoaded, error -> {
                    onLanguageLoadFailed(error);
                });
    }

    public Observable<String> createIpCountryObservable() {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            detectCountryByIp(emitter);
        });
    }

    private Observable<String> createSimCountryObservable() {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            detectCountryBySim(emitter);
        });
    }

    /**
     * A non-empty cached code from an earlier lookup is emitted without a network call; a failure
     * while reading the cache emits an empty string, which the filter discards.
     */
    private void detectCountryByIp(ObservableEmitter<String> emitter) {
        lookup:
        {
            try {
                String countryCode = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
                if (!countryCode.isEmpty()) {
                    emitter.onNext(countryCode);
                    break lookup;
                }
            } catch (Exception e) {
                emitter.onNext("");
                break lookup;
            }

            try {
                // Only reached when no cached code exists; a non-empty response is cached for next
                // time, and if the fetch throws, nothing is emitted and the stream just completes.
                String countryLetter = new HttpClient().fetchUrl(UrlBuilder.resolve("http://gsp1.apple.com/pep/gcc"));

                if (countryLetter != null && !countryLetter.isEmpty()) {
                    SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", countryLetter);
                }

                emitter.onNext(countryLetter.toLowerCase());
            } catch (Exception ignored) {
            }
        }

        emitter.onComplete();
    }

    /**
     * Accepts only two-letter ISO codes, lower-cased with Locale.US; the network country is tried
     * only when the SIM code is unusable and the phone is not CDMA.
     */
    private void detectCountryBySim(ObservableEmitter<String> emitter) {
        try {
            TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = manager.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                emitter.onNext(simCountry.toLowerCase(Locale.US));
            } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = manager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    emitter.onNext(networkCountry.toLowerCase(Locale.US));
                }
            }
        } catch (Exception e) {
            // An exception emits an empty string, which the filter drops, so concat moves on to
            // the network source.
            emitter.onNext("");
        }
        emitter.onComplete();
    }

    private void onCountryCodeLoaded(String countryCode) {
        showLanguageDialog(countryCode);
    }

    private void onLanguageLoadFailed(Throwable error) {
        showLanguageDialog("US");
    }

    /**
     * Builds the list shown to the user as: Auto, English, the country's suggested language when
     * supported and not English, then the remaining supported languages sorted by their
     * own-language names; for example, with entries en, fr, de and a French suggestion, the list
     * is Auto, English, French, German, French, because the suggestion also stays in the sorted
     * part.
     */
    private void showLanguageDialog(String countryCode) {
        String[] languageSupport = getContext().getResources().getStringArray(R.array.key_language_support);
        List<String> listName = new ArrayList<>();
        String currentLanguage = getContext().getString(R.string.lbl_auto);
        String defaultLanguage = WeatherFormatter.getLanguageByCountry(getContext(), countryCode);
        boolean isSuggestLangSupport = false;
        for (String lang : languageSupport) {

            // Entries may be a bare language or language-region such as "pt-BR"; the part after
            // the hyphen becomes the locale's country.
            String[] localeParts = lang.split("-");

            Locale locale = (localeParts.length > 1) ? new Locale(localeParts[0], localeParts[1]) : new Locale(lang);

            // currentLanguage starts as the Auto label, so when the stored language matches no
            // entry, Auto ends up preselected.
            if (lang.equalsIgnoreCase(LocaleHelper.getLanguage(getContext()))) {
                currentLanguage = locale.getDisplayName(locale);
            }

            // English is left out here and always added near the top after sorting.
            if (lang.equalsIgnoreCase("en")) {
                continue;
            }

            if (lang.equalsIgnoreCase(defaultLanguage)) {
                isSuggestLangSupport = true;
            }

            listName.add(WeatherFormatter.capitalize(locale.getDisplayName(locale)));
        }

        Collections.sort(listName);

        if (!defaultLanguage.equalsIgnoreCase("en") && isSuggestLangSupport) {
            listName.add(0, WeatherFormatter.capitalize(new Locale(defaultLanguage).getDisplayName(new Locale(defaultLanguage))));
        }
        listName.add(0, WeatherFormatter.capitalize(new Locale("en").getDisplayName(new Locale("en"))));
        listName.add(0, WeatherFormatter.capitalize(getContext().getString(R.string.lbl_auto)));

        int selectedItem = 0;
        // Matching ignores case, so the uncapitalized current name still finds its capitalized
        // list entry; the first match wins.
        for (int i = 0; i < listName.size(); i++) {
            if (listName.get(i).equalsIgnoreCase(currentLanguage)) {
                selectedItem = i;
                break;
            }
        }

        LocaleHelper.getLanguage(getContext());

        // Captured because the lambda needs an effectively final copy of the initial selection.
        int finalSelectedItem = selectedItem;
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_select_language)
                .items(listName)
                .itemsCallbackSingleChoice(selectedItem, (dialog, itemView, which, text) -> isItemSelectable(dialog, itemView, which, text))
                .positiveText(R.string.Done)
                .onPositive((dialog, which) -> onLanguageSelected(finalSelectedItem, listName, languageSupport, dialog, which))
                .show();
    }

    /**
     * Does nothing when the user confirms the preselected item; otherwise it maps the chosen
     * display name back to a supported entry, saves it and schedules the restart.
     */
    private void onLanguageSelected(int finalSelectedItem, List<String> listName, String[] languageSupport, MaterialDialog dialog, DialogAction which) {
        if (dialog.getSelectedIndex() != finalSelectedItem) {
            if (dialog.getSelectedIndex() == 0) { // Auto
                LocaleHelper.setLanguage(getContext(), "auto");
                showRestartDialog();
                return;
            }

            // Index 0 was handled above, so this is a real language name from the list built in
            // showLanguageDialog.
            String selectedLanguage = listName.get(dialog.getSelectedIndex());

            for (String lang : languageSupport) {

                String[] localeParts = lang.split("-");

                Locale locale = (localeParts.length > 1) ? new Locale(localeParts[0], localeParts[1]) : new Locale(lang);

                // Compares case-insensitively against the uncapitalized display name and takes the
                // first supported entry that matches; if none matches, nothing is saved and no
                // restart happens.
                if (selectedLanguage.equalsIgnoreCase(locale.getDisplayName(locale))) {
                    LocaleHelper.setLanguage(getContext(), lang);
                    showRestartDialog();
                    break;
                }
            }
        }
    }

    private static boolean isNonEmpty(String code) {
        return !TextUtils.isEmpty(code);
    }

    private static boolean isItemSelectable(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        return true;
    }

    /**
     * Removes any fragment already tagged "dialog" so only one settings dialog exists, then shows
     * the new one after 500 ms.
     */
    private void showUnitSettings() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment previousInstance = getFragmentManager().findFragmentByTag("dialog");

        if (previousInstance != null) {
            transaction.remove(previousInstance);
        }

        transaction.addToBackStack(null);
        new Handler().postDelayed(() -> {
            showDialogFragment(transaction);
        }, 500);
    }

    private static void showDialogFragment(FragmentTransaction transaction) {
        UnitSettingsFragment.newInstance().show(transaction, "dialog");
    }

    public void setWeatherListener(OnResultListener listener) {
        this.weatherListener = listener;
    }


    /**
     * A true argument hides the rate row and false shows it; nothing happens before setupViews has
     * found the row.
     */
    public void setRateLayoutVisible(boolean visible) {
        if (rateLayout != null) {
            if (visible) {
                rateLayout.setVisibility(View.GONE);
            } else {
                rateLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResult(boolean isSuccess, String source) {
        suppressToggleEvents = true;
        lockScreenToggle.setChecked(isSuccess);
        suppressToggleEvents = false;
        lastSource = source;
    }

    /**
     * Read only by the lock-screen handler, which clears it when it skips an event, so one raised
     * flag skips at most one lock-toggle change.
     */
    private boolean suppressToggleEvents = false;

    private void onLockScreenToggled(CompoundButton buttonView, boolean isChecked) {
        // ignore programmatic changes
        if (suppressToggleEvents) {
            suppressToggleEvents = false;
            return;
        }

        // Turning off never acts directly; it goes through a confirmation dialog that can put the
        // toggle back.
        if (!isChecked) {
            confirmLockScreenOff();
        } else if (RuntimePermissions.checkOverlayPermission(getActivity())) {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
            weatherListener.onResult(true, "LOCK_SETTINGS");
            startLockScreen();
        } else {
            suppressToggleEvents = true;
            RuntimePermissions.requestOverlayPermission(getActivity());
        }

        ((MainActivity) getContext()).updateAutoStartWarning();
    }

    private void onDailyNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        // When notifications are not allowed only a toast is shown; no preference is written and
        // no job is scheduled.
        if (notificationChecker.canPostNotifications()) {
            if (isChecked) {
                AlarmScheduler.scheduleDailyJobs(getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
            } else {
                AlarmScheduler.cancelDailyJobs(getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
            }

            ((MainActivity) getContext()).updateAutoStartWarning();
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    private void onNotificationToggled(CompoundButton buttonView, boolean isChecked) {

        // Drops changes during the first second after setupViews, while enableToggleEvents has not
        // yet run.
        if (ignoreToggles) return;

            if (notificationChecker.canPostNotifications()) {
                if (isChecked) {
                    // The ongoing job is scheduled only on the switch from off to on, while the
                    // service is started on every enable.
                    if (!WeatherFormatter.isOngoingEnabled(getContext())) {
                        OngoingNotificationJob.scheduleOngoingNotification();
                    }
                    AlarmScheduler.startOngoingService(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                } else {
                    AlarmScheduler.cancelNotifications(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                }

                ((MainActivity) getContext()).updateAutoStartWarning();
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }

    }

    private void onDailyNewsToggled(CompoundButton buttonView, boolean isChecked) {
        // Enabling asks MainActivity to show its news permission prompt; nothing happens if news
        // was already enabled.
        if (isChecked) {
            if (!WeatherNewsPrefs.isWeatherNewsEnabled(getContext())) {
                WeatherNewsPrefs.setWeatherNewsEnabled(getContext(), true);

                ((MainActivity) getContext()).showNewsPermission(false);
            }
        } else {
            if (WeatherNewsPrefs.isWeatherNewsEnabled(getContext())) {
                // When the activity flag openAppSettings is set, news is turned off at once
                // without a prompt and the flag is cleared.
                if (((MainActivity) getContext()).openAppSettings) {
                    WeatherNewsPrefs.setWeatherNewsEnabled(getContext(), false);
                    dailyNewsToggle.setChecked(false);
                    ((MainActivity) getContext()).openAppSettings = false;
                    return;
                }

                showDailyNewsDialog();
            }
        }
    }

    /**
     * Re-checks the toggle first; the listener call that causes finds news still enabled and does
     * nothing, so the toggle stays on unless the user confirms "turn off".
     */
    public void showDailyNewsDialog() {
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> onDailyNewsTurnOffConfirmed(dialog, which))
                .positiveText(R.string.txt_keep)
                .build()
                .show();
    }

    private void onDailyNewsTurnOffConfirmed(MaterialDialog dialog,
                                             DialogAction which) {
        // Disabling before unchecking means the resulting listener call finds news already off and
        // shows no second dialog.
        WeatherNewsPrefs.setWeatherNewsEnabled(getContext(), false);
        dailyNewsToggle.setChecked(false);
    }

    /**
     * Both branches post the same event; subscribers are expected to read the stored flag to learn
     * the new state.
     */
    private void onDarkBackgroundToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        } else {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        }
        AppUtils.refreshWidgets(getContext());
    }

    /**
     * The dialog cannot be dismissed by the user; it stays up for 3000 ms and then restartApp
     * closes it.
     */
    private void showRestartDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .content(R.string.msg_restart_to_change_config)
                .cancelable(false).canceledOnTouchOutside(false).show();

        new Handler().postDelayed(() -> {
            restartApp(dialog);
        }, 3000);
    }

    /**
     * Restarts the ongoing service if its toggle is on and refreshes widgets, then relaunches
     * MainActivity in a cleared task so the newly saved language takes effect.
     */
    private void restartApp(MaterialDialog dialog) {
        dialog.dismiss();

        if (ongoingNotificationToggle.isChecked()) {
            AlarmScheduler.startOngoingService(getContext());
        }
        AppUtils.refreshWidgets(getContext());
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(intent);
    }

    public void hideFullVersionIfPurchased() {
        // FeatureFlags.FEATURE_FLAG_3 decides whether the full-version row is hidden;
        // fullVersionView must already be found, so this runs at the end of setupViews.
        if (FeatureFlags.FEATURE_FLAG_3) {
            fullVersionView.setVisibility(View.GONE);
        }
    }

    private void enableToggleEvents() {
        ignoreToggles = false;
    }

    /**
     * Starts true so the ongoing-notification handler ignores changes until enableToggleEvents
     * runs.
     */
    private boolean ignoreToggles = true;

    @OnClick(2131296528)
    public void onViewClicked() {
        // requireNonNull throws if the fragment has no context at click time.
        OverlayPermissionHelper.showAutoStartDialog(getContext(), ((MainActivity) Objects.requireNonNull(getContext())).autoStartCallback);
    }

    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
    }

    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        // Starts the lock screen service only after the preference is saved and the listener told,
        // in onLockScreenToggled.
        Intent serviceIntent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(serviceIntent);
    }

    private void confirmLockScreenOff() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage(R.string.txt_off_lock_screen);
        alertDialogBuilder.setPositiveButton(getContext().getString(R.string.txt_turn_off), (dialog, id) -> {
            // Confirming stops the service, saves false and notifies the listener, then refreshes
            // the auto-start warning.
            getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
            weatherListener.onResult(false, "LOCK_SETTINGS");

            ((MainActivity) getContext()).updateAutoStartWarning();
        });

        alertDialogBuilder.setNegativeButton(getContext().getString(R.string.txt_keep), (dialog, which) -> {
            // Keeping the lock screen re-checks the toggle with the flag raised, so the re-check
            // does not start the lock flow again.
            suppressToggleEvents = true;
            lockScreenToggle.setChecked(true);
        });

        // Not cancelable, so the user must pick one of the two buttons and the toggle never stays
        // off without a decision.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }


    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Lowered again afterwards, as in onResult, in case setChecked fired no listener
            // because the state was already equal.
            suppressToggleEvents = true;
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            suppressToggleEvents = false;
            // Not guarded by any flag, so a changed value runs the daily notification handler,
            // which writes the same value back and schedules or cancels the jobs.
            alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));

        }
    };

    @Override
    public void onDestroy() {
        // Pairs with the registrations in onCreate.
        hostActivity.unregisterReceiver(unlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Most entries close the drawer before acting; llLocation also locks the drawer closed and
        // selects position 0, while llHome selects position 1 through selectItem, which already
        // closes the drawer.
        switch (view.getId()) {
            case R.id.ll_get_full_version:
                closeDrawer();
                AppShareHelper.openPlayStore(getContext());
                break;
            case R.id.ll_report_problem:
                closeDrawer();
                AppShareHelper.sendFeedbackEmail(getContext());
                break;
            case R.id.llRate:
                closeDrawer();
                AppShareHelper.rateApp(getContext());
                break;
            case R.id.llShare:
                closeDrawer();
                AppShareHelper.shareApp(getActivity());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                AppShareHelper.rateOrFetchStoreParams(getContext());
                break;
            case R.id.llLocation:
                closeDrawer();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettings();
                break;
            case R.id.ll_languages_settings:
                closeDrawer();
                showLanguageChooser();
                break;
            case R.id.iv_auto_start_description:
                showAutoStartDialog();
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // Radar is opened only when the context is actually a MainActivity.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
        }

    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }
    }

    private void showAutoStartDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_ok_got_it)
                .build()
                .show();
    }

    @Override
    public void updateTime() {
        super.updateTime();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Delivered on the main thread; setting the news toggle from stored state runs
     * onDailyNewsToggled, which finds the state already matching and does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED) {
            if (dailyNewsToggle != null) {
                dailyNewsToggle.setChecked(WeatherNewsPrefs.isWeatherNewsEnabled(getContext()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the lock-screen handler reads this flag, so the other setChecked calls here still
        // run their handlers when a value changes; the flag is lowered at the end in case the lock
        // toggle did not change and left it raised.
        suppressToggleEvents = true;
        alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        dailyNewsToggle.setChecked(WeatherNewsPrefs.isWeatherNewsEnabled(getContext()));

        darkBackgroundToggle.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
        suppressToggleEvents = false;
    }
}
