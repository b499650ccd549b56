/*
 * Builds the navigation drawer. Its rows either tell a NavigationListener where to go or run an
 * action such as share, rate, store, feedback, unit settings, widget guide or language. Its
 * toggles cover lock screen, daily and ongoing notifications, daily weather news and dark
 * background. initViews loads the toggle states from preferences before it attaches the change
 * listeners, and onResume and a broadcast receiver reload them later. Each toggle callback writes
 * its preference and starts or stops the matching service or schedule, with dialogs for overlay
 * permission and confirmations. The language row detects a country from the SIM and then an IP
 * lookup on a background thread, and shows a picker whose choice restarts the app.
 */
package radar.accurate.weather.forecast.fragments;

import radar.accurate.weather.forecast.helpers.AppUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import radar.accurate.weather.forecast.FeatureFlags;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.AlarmScheduler;
import radar.accurate.weather.forecast.helpers.AppShareHelper;
import radar.accurate.weather.forecast.helpers.DateFormats;
import radar.accurate.weather.forecast.helpers.LocaleHelper;
import radar.accurate.weather.forecast.helpers.NotificationPermissionChecker;
import radar.accurate.weather.forecast.helpers.OverlayPermissionHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.job.OngoingNotificationJob;
import radar.accurate.weather.forecast.models.Event;
import radar.accurate.weather.forecast.models.Settings;
import radar.accurate.weather.forecast.network.HttpClient;
import radar.accurate.weather.forecast.network.UrlBuilder;
import radar.accurate.weather.forecast.news.WeatherNewsPrefs;
import radar.accurate.weather.forecast.service.ServiceLockScreen;
import radar.accurate.weather.forecast.widget_guide.AppWidgetsGuideActivity;

public class NavigationMenuRadar extends BaseWeatherFragment implements View.OnClickListener {

    /**
     * Set from outside through setNavigationListener and may stay null, so navigateTo checks it
     * before each call.
     */
    private NavigationListener listener;
    private ToggleButton lockScreenToggle, dailyNotificationToggle, ongoingNotificationToggle, dailyNewsToggle, darkBackgroundToggle;
    private View rootView;
    private View fullVersionView;
    /**
     * One-shot flag read and cleared by onLockScreenChanged so that a programmatic change of
     * lockScreenToggle does not act like a user tap.
     */
    private boolean skipCheckedChange = false;
    private NotificationPermissionChecker notificationChecker;
    /**
     * Kept so showOverlayPermissionDialog can see whether its dialog is still on screen and not
     * open a second one.
     */
    private MaterialDialog permissionDialog;
    /**
     * Filled from the "hideRate" argument in onCreate and read in initViews to hide the rate row.
     */
    private boolean hideRate = false;
    @BindView(radar.accurate.weather.forecast.R.id.rl_auto_start_manager)
    RelativeLayout rlAutoStartManager;
    @BindView(radar.accurate.weather.forecast.R.id.ll_auto_start_manager)
    LinearLayout llAutoStartManager;
    Unbinder unbinder;

    /**
     * Resyncs the lock-screen and daily toggles from preferences when the unlock broadcast
     * arrives; registered in onCreateView and unregistered in onDestroy.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            skipCheckedChange = true;
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
            // Lowered again because setChecked only fires the callback when the state really
            // changes; if the stored value equals the current one, the flag would otherwise stay
            // set and swallow the next real tap.
            skipCheckedChange = false;
            // No guard here, so a changed value runs onDailyNotificationChanged, which schedules
            // or cancels the daily jobs to match.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));

        }
    };

    /**
     * The flag goes through the arguments Bundle rather than a field, so it is still there when
     * the system recreates the fragment; onCreate reads it back.
     */
    public static NavigationMenuRadar newInstance(boolean hideRate) {
        Bundle args = new Bundle();
        args.putBoolean("hideRate", hideRate);
        NavigationMenuRadar fragment = new NavigationMenuRadar();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Binding must come before initViews, which uses the bound rlAutoStartManager; unbinder is
        // released in onDestroyView.
        unbinder = ButterKnife.bind(this, rootView);
        initViews();
        try {
            // A registration failure is ignored. onDestroy() unregisters and swallows the exception an
            // unregistered receiver would raise.
            getActivity().registerReceiver(unlockReceiver, new IntentFilter("radar.accurate.weather.forecast.weather.unlock"));
        } catch (Exception ignored) {
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This result comes back after the overlay-permission screen that onLockScreenChanged
        // opens; the permission is checked again, not taken from resultCode.
        if (requestCode == 0x44e) {
            if (!RuntimePermissions.checkOverlayPermission(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.lbl_alert_overlay_permission_denied));
                // Raised so the following setChecked(false) does not reach confirmStopLockScreen;
                // the user never got the lock screen, so there is nothing to stop.
                skipCheckedChange = true;
                lockScreenToggle.setChecked(false);
            } else {
                // Permission now granted: the same two steps as the direct path in
                // onLockScreenChanged are run here.
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                startLockScreen();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hideRate = getArguments().getBoolean("hideRate");
        }
        // Created once per fragment and asked in initViews and both notification callbacks whether
        // notifications can be posted.
        notificationChecker = new NotificationPermissionChecker(getActivity());
        setHasOptionsMenu(true);
    }

    public void setNavigationListener(NavigationListener listener) {
        this.listener = listener;
    }

    /**
     * Every toggle gets its starting state before any listener is attached, so these first
     * setChecked calls run no callbacks and start or cancel nothing.
     */
    public void initViews() {
        TextView tvAppLinkVersion = rootView.findViewById(R.id.tv_version);
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = packageInfo.versionName;
            // Any failure while reading the package version is swallowed and the text keeps its
            // layout value.
            tvAppLinkVersion.setText(getResources().getString(R.string.app_version) + " " + version);
        } catch (Exception ignored) {
        }

        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llFullVersion = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
        LinearLayout llReportProblem = rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llWeatherWidgets = rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llLanguages = rootView.findViewById(R.id.ll_languages_settings);
        View ivAutoStartDescription = rootView.findViewById(R.id.iv_auto_start_description);

        // The auto-start row is always hidden here, so the @OnClick handler on it runs only if
        // something shows it again.
        rlAutoStartManager.setVisibility(View.GONE);

        if (hideRate) {
            llRate.setVisibility(View.GONE);
        }

        fullVersionView = rootView.findViewById(R.id.rl_get_full_version);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        darkBackgroundToggle = rootView.findViewById(R.id.tg_dark_background);


        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llLanguages.setOnClickListener(this);
        ivAutoStartDescription.setOnClickListener(this);

        llWeatherRadar.setVisibility(View.GONE);
        rootView.findViewById(R.id.rl_dark_background).setVisibility(View.GONE);

        // A missing stored Settings object falls back to a new Settings, so its field defaults
        // decide the toggles when KEY_REMEMBER is not true.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new com.google.gson.reflect.TypeToken<Settings>() {
        }.getType(), getActivity());
        if (settings == null) {
            settings = new Settings();
        }
        // KEY_REMEMBER is stored as a string; anything but "true" (ignoring case), including null,
        // parses to false and selects the Settings branch.
        boolean remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // The daily toggle can be tapped only when notifications are allowed; the ongoing state
        // chosen here is replaced by the remember or settings branch just below.
        if (notificationChecker.canPostNotifications()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }
        if (remember) {
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);

        }
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onLockScreenChanged(buttonView, isChecked));
        dailyNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onDailyNotificationChanged(buttonView, isChecked));
        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onOngoingNotificationChanged(buttonView, isChecked));
        dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onDailyNewsChanged(buttonView, isChecked));
        darkBackgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onDarkBackgroundChanged(buttonView, isChecked));
        // Runs last so the full-version row is hidden after all other views are set up.
        hideFullVersionIfPremium();
    }

    /**
     * Turning on writes the preference before asking for overlay permission, because
     * showOverlayPermissionDialog does nothing unless news is already enabled. Turning off does
     * not write anything itself; it asks for confirmation first.
     */
    private void onDailyNewsChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (!WeatherNewsPrefs.isWeatherNewsEnabled(getActivity())) {
                WeatherNewsPrefs.setWeatherNewsEnabled(getActivity(), true);
                if (!RuntimePermissions.checkOverlayPermission(getActivity())) {
                    //show dialog permission
                    showOverlayPermissionDialog();
                }
            }
        } else {
            if (WeatherNewsPrefs.isWeatherNewsEnabled(getActivity())) {
                //show dialog
                showDailyNewsDisableDialog();
            }
        }
    }

    /**
     * Shows the grant dialog only when news is enabled and the overlay permission is missing; if a
     * dialog from an earlier call is still showing, no new one is built.
     */
    public void showOverlayPermissionDialog() {
        if (WeatherNewsPrefs.isWeatherNewsEnabled(getActivity())) {
            if (RuntimePermissions.checkOverlayPermission(getActivity())) {
                //khong can dialog
            } else {
                if (permissionDialog != null && permissionDialog.isShowing()) {
                    //khong xu ly gi tiep

                } else {
                    permissionDialog = new MaterialDialog.Builder(getActivity())
                            .title(R.string.lbl_today_weather_news)
                            .content(R.string.lbl_description_today_weather_news_permission)
                            .negativeText(R.string.button_cancel)
                            .positiveText(R.string.lbl_grant)
                            .onPositive((dialog, which) -> requestOverlayPermission(dialog, which))
                            .build();
                    permissionDialog.show();
                }

            }
        }
    }

    /**
     * The toggle is set back on first, which runs onDailyNewsChanged with true; news is still
     * enabled there, so nothing else happens. The toggle then stays on until the user picks Turn
     * off.
     */
    public void showDailyNewsDisableDialog() {
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> disableDailyNews(dialog, which))
                .positiveText(R.string.txt_keep)
                .build().show();
    }

    /**
     * The preference is cleared before the toggle is unchecked, so the resulting
     * onDailyNewsChanged(false) finds news disabled and does not open this dialog again.
     */
    private void disableDailyNews(MaterialDialog dialog, DialogAction which) {
        WeatherNewsPrefs.setWeatherNewsEnabled(getActivity(), false);
        dailyNewsToggle.setChecked(false);
    }

    private void requestOverlayPermission(MaterialDialog dialog, DialogAction which) {
        RuntimePermissions.requestOverlayPermission(getActivity());
    }

    public void hideFullVersionIfPremium() {
        // The full-version row is hidden only when this build flag is true; otherwise it stays
        // visible.
        if (FeatureFlags.FEATURE_FLAG_3) {
            fullVersionView.setVisibility(View.GONE);
        }
    }

    /**
     * With notifications disabled, only a toast is shown: the toggle keeps its new state and
     * KEY_NOTIFICATION_ONGOING is not written. Scheduling is guarded by isOngoingEnabled so
     * an existing job is not scheduled again.
     */
    private void onOngoingNotificationChanged(CompoundButton buttonView, boolean isChecked) {
        if (notificationChecker.canPostNotifications()) {
            if (isChecked) {
                // The job is scheduled only when the formatter does not already report ongoing as
                // enabled, while the service start and the preference write run on every check.
                if (!WeatherFormatter.isOngoingEnabled(getContext())) {
                    OngoingNotificationJob.scheduleOngoingNotification();
                }
                AlarmScheduler.startOngoingService(getActivity());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
            } else {
                // Turning off cancels through AlarmScheduler and stores false, which onResume and
                // initViews read back.
                AlarmScheduler.cancelNotifications(getActivity());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same rule as the ongoing toggle. The value is stored as the string "true" or "false", which
     * onResume() and the unlock receiver read with Boolean.parseBoolean.
     */
    private void onDailyNotificationChanged(CompoundButton buttonView, boolean isChecked) {
        if (notificationChecker.canPostNotifications()) {
            if (isChecked) {
                AlarmScheduler.scheduleDailyJobs(getActivity());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
            } else {
                AlarmScheduler.cancelDailyJobs(getActivity());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }

    }

    private void onDarkBackgroundChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Both branches post the same event without a value, so any receiver has to read
            // KEY_DARK_BACKGROUND_ENABLE to learn the new state.
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        } else {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        }
        // Widgets are refreshed on every change, whichever way the toggle went.
        AppUtils.refreshWidgets(getContext());
    }

    /**
     * One-shot guard. onActivityResult, the Keep button and the unlock receiver set
     * skipCheckedChange just before they change lockScreenToggle in code, so that one callback is
     * swallowed. Without it, the change would open the stop dialog or start the service again.
     * This method clears the flag, and the unlock receiver lowers it again after its change.
     */
    private void onLockScreenChanged(CompoundButton buttonView, boolean isChecked) {
        if (skipCheckedChange) {
            skipCheckedChange = false;
        } else if (!isChecked) {
            confirmStopLockScreen();
        } else {
            // With the permission granted the lock screen starts at once; otherwise the settings
            // screen opens and onActivityResult finishes or reverts the toggle when the user
            // returns.
            if (RuntimePermissions.checkOverlayPermission(getActivity())) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                startLockScreen();
            } else {
                RuntimePermissions.requestOverlayPermission(getActivity());
            }
        }
    }

    /**
     * Actions with no screen target pass null; what the listener does with null is left to it.
     */
    private void navigateTo(DateFormats.NavigationTarget target) {
        if (listener != null) {
            listener.onNavigate(target);
        }
    }

    /**
     * Builds the picker list as Auto at index 0, English at index 1, then the language returned
     * for defaultCountry when it is not English and is in the supported keys, then the other
     * supported languages (English excluded) sorted by their own display names.
     */
    private void showLanguageDialog(String defaultCountry) {
        String languageSelectedValue = getContext().getString(R.string.lbl_auto);
        int checkedItem = 0;
        String[] key_language_support = getContext().getResources().getStringArray(R.array.key_language_support);

        List<String> languageSupport = new ArrayList<>();
        boolean hasWithInUsa = false;

        // The country code comes from loadCountryCode, or "US" when detection fails or finds
        // nothing.
        String withinCountry = WeatherFormatter.getLanguageByCountry(getContext(), defaultCountry);


        for (String key_language : key_language_support) {
            Locale lan;
            // Keys with a dash hold language and country, so pt-BR becomes Locale("pt", "BR");
            // keys without one become a language-only Locale.
            String[] key_language_temp = key_language.split("-");
            if (key_language_temp.length > 1) {
                lan = new Locale(key_language_temp[0], key_language_temp[1]);
            } else {
                lan = new Locale(key_language);
            }
            // The current language's own display name is kept so its row can be pre-checked below;
            // if no key matches, including the "auto" setting, it stays the Auto label and index 0
            // is checked.
            if (key_language.equalsIgnoreCase(LocaleHelper.getLanguage(getContext()))) {
                languageSelectedValue = lan.getDisplayName(lan);
            }

            if (!key_language.equalsIgnoreCase("en")) {
                if (key_language.equalsIgnoreCase(withinCountry)) {
                    hasWithInUsa = true;
                }
                languageSupport.add(WeatherFormatter.capitalize(lan.getDisplayName(lan)));
            }

        }
        Collections.sort(languageSupport);
        // The country's language goes to the front before English and Auto are inserted, so it
        // ends up third, right after them.
        if (!withinCountry.equalsIgnoreCase("en") && hasWithInUsa) {
            languageSupport.add(0, WeatherFormatter.capitalize(new Locale(withinCountry).getDisplayName(new Locale(withinCountry))));

        }
        languageSupport.add(0, WeatherFormatter.capitalize(new Locale("en").getDisplayName(new Locale("en"))));
        languageSupport.add(0, WeatherFormatter.capitalize(getContext().getString(R.string.lbl_auto)));

        // The comparison ignores case because the list holds capitalized names while
        // languageSelectedValue is the raw display name.
        for (int i = 0; i < languageSupport.size(); i++) {
            if (languageSupport.get(i).equalsIgnoreCase(languageSelectedValue)) {
                checkedItem = i;
                break;
            }
        }

        String currentValue = LocaleHelper.getLanguage(getContext());
        // The lambda below needs an effectively final copy of the checked index, since checkedItem
        // is reassigned in the loop.
        int finalCheckedItem = checkedItem;
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_select_language)
                .items(languageSupport)
                .itemsCallbackSingleChoice(checkedItem, (dialog, view, which, text) -> canSelectLanguage(dialog, view, which, text))
                .positiveText(R.string.Done)
                .onPositive((dialog, which) -> onLanguageSelected(finalCheckedItem, languageSupport, key_language_support, dialog, which))
                .show();

    }

    /**
     * Only starts the service; every caller writes KEY_LOCK_SCREEN to true first.
     */
    private void startLockScreen() {
        Toast.makeText(getActivity(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent serviceLockScreen = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(serviceLockScreen);
    }

    private void confirmStopLockScreen() {
        // Not cancelable, so the user must pick one button and the toggle cannot be left off while
        // the service still runs.
        new MaterialDialog.Builder(getActivity())
                .cancelable(false).content(R.string.txt_off_lock_screen)
                .positiveText(R.string.txt_turn_off)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Turn off stops the service and stores false; the toggle is already
                        // unchecked, so it needs no change.
                        getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                    }
                })
                .negativeText(R.string.txt_keep)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Keep turns the toggle back on with the guard raised, so
                        // onLockScreenChanged neither starts the service again nor opens this
                        // dialog.
                        skipCheckedChange = true;
                        lockScreenToggle.setChecked(true);

                    }
                })
                .build().show();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings made in onCreateView, which clears the bound views.
        unbinder.unbind();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_auto_start_description:
                showAutoStartHint();
                break;
            case R.id.llHome:
                navigateTo(DateFormats.NavigationTarget.HOME);
                break;
            case R.id.llLocation:
                navigateTo(DateFormats.NavigationTarget.MANAGER_LOCATION);
                break;
            case R.id.llWeatherRadar:
                navigateTo(DateFormats.NavigationTarget.WEATHER_FORECAST);
                break;
            case R.id.llShare:
                // Action rows first notify the listener with a null target and then run their own
                // action.
                navigateTo(null);
                AppShareHelper.shareApp(getActivity());
                break;
            case R.id.llRate:
                navigateTo(null);
                AppShareHelper.rateApp(getActivity());
                break;
            case R.id.ll_get_full_version:
                navigateTo(null);
                AppShareHelper.openPlayStore(getActivity());
                break;
            case R.id.llMoreApp:
                navigateTo(null);
                AppShareHelper.rateOrFetchStoreParams(getActivity());
                break;
            case R.id.ll_unit_settings:
                navigateTo(null);
                showUnitSettings();
                break;
            case R.id.ll_languages_settings:
                navigateTo(null);
                // The language picker opens only after country detection returns, since it is
                // shown from the subscribe callbacks.
                loadCountryCode();
                break;
            case R.id.ll_report_problem:
                navigateTo(null);
                AppShareHelper.sendFeedbackEmail(getContext());
                break;
            case R.id.ll_weather_widgets:
                navigateTo(null);
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;

        }
    }

    @SuppressLint("CheckResult")
    void loadCountryCode() {
        // concat subscribes to the IP source only after the SIM source completes, and first takes
        // the first non-empty code and stops there, so a SIM or network code avoids the IP lookup
        // entirely. If neither gives one, "US" is used.
        Observable.concat(
                observeSimCountry(),
                observeIpCountry())
                .filter(country -> isNotEmpty(country))
                .first("US")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(countryResult -> onCountryDetected(countryResult), throwable -> onCountryError((Throwable) throwable));

    }

    /**
     * Any error in the chain still opens the picker, with "US" as the country.
     */
    private void onCountryError(Throwable throwable) {
        showLanguageDialog("US");

    }

    private void onCountryDetected(String countryResult) {
        showLanguageDialog(countryResult);
    }


    private static boolean isNotEmpty(String s) {
        return !TextUtils.isEmpty(s);
    }

    private Observable<String> observeSimCountry() {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            detectSimCountry(emitter);
        });
    }

    /**
     * Emits at most one two-letter code, lowercased. The network country is tried only when the
     * SIM gives none and the phone is not CDMA. On an exception it emits an empty string, which
     * the filter drops, and it always completes so concat can move on to the IP source.
     */
    private void detectSimCountry(ObservableEmitter<String> emitter) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = telephonyManager.getSimCountryIso();


            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                emitter.onNext(simCountry.toLowerCase(Locale.US));
            } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = telephonyManager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    emitter.onNext(networkCountry.toLowerCase(Locale.US));
                }
            }
        } catch (Exception e) {
            emitter.onNext("");
        }

        emitter.onComplete();
    }


    public Observable<String> observeIpCountry() {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            detectIpCountry(emitter);
        });
    }

    /**
     * A cached code is emitted as stored, without lowercasing, and skips the network. Otherwise
     * the fetched code is cached when non-empty and then emitted in lower case. Any exception,
     * including a null result reaching toLowerCase, emits nothing, and the stream only completes.
     */
    private void detectIpCountry(ObservableEmitter<String> emitter) {
        try {
            String countryCodeByIp = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
            if (!countryCodeByIp.isEmpty()) {
                emitter.onNext(countryCodeByIp);
                emitter.onComplete();
                return;
            }
        } catch (Exception e) {
            emitter.onNext("");
            emitter.onComplete();
            return;
        }
        try {
            HttpClient httpClient = new HttpClient();
            String countryCodeByIp = httpClient.fetchUrl(UrlBuilder.resolve("http://gsp1.apple.com/pep/gcc"));
            if (countryCodeByIp != null && !countryCodeByIp.isEmpty()) {
                SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", countryCodeByIp);
            }
            emitter.onNext(countryCodeByIp.toLowerCase());
        } catch (Exception ignored) {

        }
        emitter.onComplete();

    }

    /**
     * Returns true for every row, so every tap in the list is accepted as the selection.
     */
    private static boolean canSelectLanguage(MaterialDialog dialog, View itemView, int position, CharSequence text) {

        return true;
    }

    /**
     * Nothing happens when the choice equals the pre-checked index. Index 0 stores "auto". Any
     * other name is matched back to its key by rebuilding the same Locales, and the first match is
     * stored. If no key matches, nothing is stored and no restart follows.
     */
    private void onLanguageSelected(int finalCheckedItem, List<String> languageSupport, String[] key_language_support, MaterialDialog dialog, DialogAction which) {
        if (dialog.getSelectedIndex() != finalCheckedItem) {
            if (dialog.getSelectedIndex() == 0) {
                LocaleHelper.setLanguage(getContext(), "auto");
                showRestartDialog();
            } else {
                String valueLanguage = languageSupport.get(dialog.getSelectedIndex());
                for (String key_language : key_language_support) {
                    Locale lan;
                    String[] key_language_temp = key_language.split("-");
                    if (key_language_temp.length > 1) {
                        lan = new Locale(key_language_temp[0], key_language_temp[1]);
                    } else {
                        lan = new Locale(key_language);
                    }
                    if (valueLanguage.equalsIgnoreCase(lan.getDisplayName(lan))) {
                        LocaleHelper.setLanguage(getContext(), key_language);
                        showRestartDialog();
                        break;
                    }
                }

            }
        }
    }

    /**
     * Removes any earlier fragment tagged "dialog" in the same transaction and adds it to the back
     * stack. The new dialog is shown 500 ms later on this thread's Handler, and show() commits the
     * transaction.
     */
    private void showUnitSettings() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack("dialog");
        new Handler().postDelayed(() -> showFragmentDialog(transaction), 500);

    }

    private static void showFragmentDialog(FragmentTransaction transaction) {
        UnitSettingsFragment dialogFragment = UnitSettingsFragment.newInstance();
        dialogFragment.show(transaction, "dialog");

    }

    public interface NavigationListener {
        void onNavigate(DateFormats.NavigationTarget target);
    }

    private void showAutoStartHint() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_ok_got_it)
                .build().show();

    }

    @OnClick(R.id.rl_auto_start_manager)
    public void onViewClicked() {
        OverlayPermissionHelper.showAutoStartDialog(getContext(), null);
    }

    /**
     * After the new language is stored, the ongoing service is started again only when its toggle
     * is on, widgets are refreshed, and MainActivity is launched in a fresh task that clears the
     * old one.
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

    /**
     * The dialog cannot be dismissed by the user; it is closed from restartApp after a 3000 ms
     * delay.
     */
    private void showRestartDialog() {
        MaterialDialog restartDialog = new MaterialDialog.Builder(getContext())
                .content(R.string.msg_restart_to_change_config)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();

        new Handler().postDelayed(() -> restartApp(restartDialog), 3000);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The listeners are attached by now, so each call here whose value differs from the
        // toggle's current state runs that toggle's change callback.
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        dailyNewsToggle.setChecked(WeatherNewsPrefs.isWeatherNewsEnabled(getActivity()));
        darkBackgroundToggle.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
    }

    @Override
    public void onDestroy() {
        try {
            // Pairs with the registration in onCreateView; the exception from a receiver that was
            // never registered is swallowed.
            getActivity().unregisterReceiver(unlockReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }
}
