/*
 * Runs the home screen: a pager of weather pages built from the stored address list with an
 * advertisement entry kept last, a navigation drawer, banner and interstitial ads, and detection
 * of the current location through a GPS-backed service or an IP lookup. onCreate registers
 * broadcast receivers, loads the addresses and builds the pager in initViews, requests the
 * open-app interstitial and then starts a splash timer whose end leads to setupLocation. The
 * connectivity, location, lock and time-tick receivers and the IP lookup callbacks all refill the
 * shared addresses list and either rebuild the pager or notify its adapter. Back presses first pop
 * the fragment back stack, then close the drawer, then offer the rate dialog and finally the exit
 * dialog or an interstitial. onDestroy cancels the splash, clears the handler and unregisters
 * every receiver that onCreate registered.
 */
package radar.accurate.weather.forecast;

import radar.accurate.weather.forecast.helpers.AppUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bisoft.lib.LibInitializer;
import com.bisoft.lib.RateHelper;
import com.google.gson.JsonObject;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import radar.accurate.weather.forecast.activities.BaseActivity;
import radar.accurate.weather.forecast.activities.MyLocationActivity;
import radar.accurate.weather.forecast.activities.radar.RadarActivity;
import radar.accurate.weather.forecast.adapters.WeatherPagerAdapter;
import radar.accurate.weather.forecast.custom.CustomViewPager;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.database.Preference;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.fragments.DailyWeatherFragment;
import radar.accurate.weather.forecast.fragments.HourlyWeatherFragment;
import radar.accurate.weather.forecast.fragments.HourlyForecastFragment;
import radar.accurate.weather.forecast.fragments.NavigationDrawerFragment;
import radar.accurate.weather.forecast.helpers.AdHelper;
import radar.accurate.weather.forecast.helpers.AlarmScheduler;
import radar.accurate.weather.forecast.helpers.AppShareHelper;
import radar.accurate.weather.forecast.helpers.CityStore;
import radar.accurate.weather.forecast.helpers.LocaleHelper;
import radar.accurate.weather.forecast.helpers.OverlayPermissionHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.Event;
import radar.accurate.weather.forecast.models.FamousCity;
import radar.accurate.weather.forecast.models.LiveBackgroundRes;
import radar.accurate.weather.forecast.models.LocationNetwork;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.location.Geometry;
import radar.accurate.weather.forecast.models.location.Location;
import radar.accurate.weather.forecast.network.LocationDetector;
import radar.accurate.weather.forecast.network.RequestType;
import radar.accurate.weather.forecast.news.WeatherNewsPrefs;
import radar.accurate.weather.forecast.service.LocationService;
import radar.accurate.weather.forecast.service.OngoingNotificationService;
import radar.accurate.weather.forecast.service.ServiceLockScreen;
import radar.accurate.weather.forecast.video.VideoController;
import radar.accurate.weather.forecast.weather.WeatherState;
import radar.accurate.weather.forecast.weather.customview.PageChangeWrapper;
import radar.accurate.weather.forecast.weather.indicator.CirclePageIndicator;
import radar.accurate.weather.forecast.weather.listeners.DebouncedClickListener;
import radar.accurate.weather.forecast.weather.listeners.OnResultListener;
import radar.accurate.weather.forecast.widget_guide.AppWidgetSettingActivity;

/**
 * Home screen: a pager of weather pages for the saved locations, the navigation drawer,
 * ads and current location detection.
 */
public class MainActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, OnResultListener {
    /**
     * Minimum splash time in milliseconds; startSplashTimer uses it as minDelay and adds the
     * optional wait for the interstitial on top.
     */
    private static int splashDelayMs = 2000;
    /**
     * Assigned to the newly created activity in onCreate and read through getHomeInstance.
     */
    public static MainActivity homeInstance;
    /**
     * Static drawer fragment looked up in initViews; most callers check it for null before use
     * because other code may run before it is assigned.
     */
    public static NavigationDrawerFragment navigationDrawer;
    private CustomViewPager pager;

    /**
     * Bound by ButterKnife in onCreate; updateDarkBackground shows or hides it from the
     * KEY_DARK_BACKGROUND_ENABLE preference.
     */
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;

    private Toolbar toolbar;
    private TextView titleText;
    /**
     * Shown by updateAutoStartWarning when the helper asks for a warning icon, and hidden again by
     * autoStartCallback once the auto-start dialog is answered.
     */
    @BindView(R.id.iv_warning_auto_start_manager)
    AppCompatImageView ivWarningAutoStartManager;
    /**
     * Full-screen overlay shown while the splash runs and until the open-app interstitial closes;
     * handleBackPress ignores back presses while it is visible.
     */
    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;

    private LinearLayout locationLayout;
    private ImageView giftImage;
    private ImageView locationImage;
    private WeatherPagerAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator;
    private LinearLayout titleToolbarLayout;
    private ImageView homeImage;
    private RelativeLayout videoLayout;
    private RelativeLayout optionHomeLayout;
    private PageChangeWrapper pageChangeListener;
    private ProgressDialog loadingDialog;
    private AlertDialog exitDialog;
    private LinearLayout lockHomeLayout;
    private ImageView lockImage;
    private TextView lockHomeText;
    /**
     * Cached copy of the KEY_LOCK_SCREEN preference, re-read before each use in updateLockIcon and
     * onLockClicked.
     */
    private boolean lockScreenEnabled = false;
    private boolean currentLocationEnabled;
    private View splashView;
    /**
     * Loaded from KEY_FIRT_SETTINGS in onCreate; while true, a missing GPS fix in setupLocation
     * leads to the GPS settings dialog once, after which the flag is cleared both here and in
     * preferences.
     */
    private boolean firstSettings = false;
    /**
     * Holds a drawable id in static mode and a color value in live-background mode, matching how
     * applyBackground stores it and restoreBackground and onBackNavigation read it; 0 means
     * nothing was applied yet, and restoreBackground then falls back to bg1.
     */
    private int backgroundRes;
    /**
     * Each retry counter below runs 0, 1, 2 to pick the primary, first-retry and second-retry ad
     * id, and is reset to 0 on a successful load or after the last retry fails.
     */
    private int bannerRetryCount = 0;
    private int bannerPageRetryCount = 0;
    private int exitBannerRetryCount = 0;
    private int interstitialRetryCount = 0;
    /**
     * Number of returns from a pushed fragment to the pager, used by showInterstitialAd to pace
     * interstitials.
     */
    private int pagerReturnCount = 0;
    /**
     * Last title passed to setTitleText; restored when the back stack is popped back to the pager.
     */
    private String currentTitle;
    private MaterialDialog newsPermissionDialog;
    private MaterialDialog proDialog;
    /**
     * Set through setLockCallback; onLockClicked, showLockOffDialog and the 1102 result call it
     * without a null check, so it must be set before the lock button can be used.
     */
    private OnResultListener lockCallback;
    /**
     * Address name from the launching widget intent; when hasWidget is true, location results and
     * list reloads select the page whose formatted address matches it.
     */
    private String widgetLocation;
    private ConnectivityManager connectivityManager;
    private AlertDialog noNetworkDialog;
    /**
     * Fragments pushed over the pager; refreshFragments updates their banners and handleBackPress
     * drops the references after popping.
     */
    public HourlyForecastFragment hourlyListFragment;
    public DailyWeatherFragment dailyListFragment;
    public HourlyWeatherFragment dayHoursFragment;
    private InterstitialAd interstitialAd;
    /**
     * Created in onCreate before initViews, because loadAddresses can reach requestLocationIp,
     * which dereferences it.
     */
    private LocationDetector locationIpRequester;
    private boolean hasWidget;
    private CountDownTimer splashTimer;
    private VideoController videoController;
    /**
     * Backing list of the pager adapter and PageChangeWrapper; ensureAdAddress keeps exactly one
     * advertisement entry at its end after each reload. Most reloads clear and refill this same
     * object so the adapter sees the change, while reloadAddressList replaces the object and
     * rebuilds the pager.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Set by onSplashFinished just before the open-app interstitial is shown and consumed by that
     * ad's onAdClosed to continue startup.
     */
    private volatile boolean pendingInterstitial = false;
    /**
     * Set by onExitRequested; the interstitial's onAdOpened consumes it and opens the exit dialog.
     */
    private volatile boolean pendingExitAd = false;
    /**
     * Set by markLocationFailed; when true, handleBackPress skips the rate dialog and
     * RadarActivity receives it as HIDE_RATE.
     */
    public boolean hideRate = false;
    /**
     * Set from the OPEN_APP_SETTINGS intent extra; it suppresses the pro prompt and makes
     * onNavigationDelayed open the drawer.
     */
    public boolean openAppSettings = false;
    /**
     * True between onStop and the next onResume; onSplashFinished does not show the interstitial
     * while it is true.
     */
    public volatile boolean stopped = false;
    /**
     * Set by localeReceiver and checked in onRestoreInstanceState to restart the task under the
     * new locale.
     */
    public volatile boolean localeChanged = false;
    /**
     * Cleared in onDestroy so late IP-lookup callbacks in onWeatherSuccess and onWeatherError are
     * ignored.
     */
    public volatile boolean alive = true;
    /**
     * Set once showInterstitialAd has shown an ad; onExitRequested then goes straight to the exit
     * dialog.
     */
    public volatile boolean adShown = false;
    /**
     * Passed to the auto-start dialog; confirming hides the warning icon and lets the drawer
     * refresh its auto-start entry.
     */
    public MaterialDialog.SingleButtonCallback autoStartCallback = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            ivWarningAutoStartManager.setVisibility(View.GONE);
            if (navigationDrawer != null)
                navigationDrawer.updateAutoStartManager();
        }
    };

    /**
     * Posted by startMarquee three seconds after a title change; a repeat limit of -1 makes the
     * marquee scroll indefinitely.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };

    /**
     * Handler for delayed startup tasks and exit polling; exitCheckRunnable sets it to null just
     * before finishing, which is why onDestroy checks it.
     */
    private Handler handler = new Handler();
    private int videoRes = 0;

    /**
     * Created lazily in startMarquee and used only for marqueeRunnable.
     */
    Handler titleHandler;

    // Polls until the rate dialog has been closed, then finishes the activity.
    private Runnable exitCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked every 100 ms until the rate dialog reports it was closed; the closed flag is
            // reset so the next rate dialog starts fresh.
            if (RateHelper.isRateDialogClosed()) {
                RateHelper.setRateDialogClosed(false);
                // The runnable removes itself and drops both references before finish so no
                // further poll is posted after the activity closes.
                handler.removeCallbacks(exitCheckRunnable);
                exitCheckRunnable = null;
                handler = null;

                MainActivity.this.finish();
            } else {
                handler.postDelayed(this, 100L);
            }
        }
    };

    /**
     * Receives the location service broadcast: an extra named DETECT_LOCATION means the service
     * could not locate, so the IP lookup takes over; any other broadcast means new addresses were
     * stored.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("DETECT_LOCATION")) {
                requestLocationIp(true);
            } else {
                dismissLoading();
                // The shared list is refilled in place rather than replaced, so the existing
                // adapter and PageChangeWrapper see the new entries.
                List<Address> addresses = ApplicationModules.getAddressList(context);
                MainActivity.this.addresses.clear();
                MainActivity.this.addresses.addAll(addresses);
                ensureAdAddress(MainActivity.this.addresses);
                // Builds the pager the first time; later broadcasts only notify the adapter that
                // the shared list changed.
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                // Jumps to the first weather page only for a request made with the location
                // button, and clears that request.
                if (pager != null && MainActivity.this.addresses.size() >= 2 && awaitingLocation) {
                    awaitingLocation = false;
                    pager.setCurrentItem(1);
                }
                // Position 1 holds the first address (selectAddressByName maps list index i to
                // position i + 1), and it is rebound so it shows the new data.
                if (pager.getCurrentItem() == 1) {
                    pagerAdapter.bindFragment(1);
                }
            }
        }
    };

    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };

    /**
     * Reacts to connectivity changes; any exception while checking is treated as no connection,
     * and any exception in the handling below is swallowed.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            boolean isNetworkConnected = false;
            try {
                isNetworkConnected = UtilsLib.isNetworkConnect(MainActivity.this);
            } catch (Exception ignored) {
            }
            try {
                if (isNetworkConnected) {
                    if (noNetworkDialog != null && noNetworkDialog.isShowing())
                        noNetworkDialog.dismiss();

                    // With a connection, a missing current address while current location is
                    // enabled starts an IP lookup with the loading dialog; otherwise the pager is
                    // rebuilt from the stored addresses.
                    boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    Address currentAddress = ApplicationModules.getCurrentAddress(getActivityContext());
                    if (currentAddress == null && isCurrentLocation) {
                        requestLocationIp(true);
                    } else {
                        reloadAddressList();
                    }
                } else {
                    // Without a connection the loading dialog is closed, since no lookup can
                    // finish, and a toast reports the missing network.
                    dismissLoading();
                    Toast.makeText(getActivityContext(), getActivityContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Keeps the lock icon in step with the KEY_LOCK_SCREEN preference when another component
     * broadcasts a lock change, and refreshes the drawer.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final boolean locked = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
            if (locked)
                lockImage.setImageResource(R.drawable.ic_lock_home);
            else
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            if (navigationDrawer != null)
                navigationDrawer.onResume();
        }
    };

    /**
     * ACTION_TIME_TICK arrives once a minute; each tick notifies the registered config listeners
     * so time-dependent views can update.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WeatherState.ConfigChangeRegistry.notifyChanged();
        }
    };
    /**
     * Last background key applied in live mode; applyBackground compares against it so the same
     * key does not restart the video.
     */
    private String currentBackground = null;
    /**
     * Set by the location button; the next location result jumps to page 1 and clears it, and
     * canceling the accuracy dialog or denying permission also clears it.
     */
    private boolean awaitingLocation = false;
    /**
     * Retry counter for the gift interstitial in loadGiftAd.
     */
    private int adRetryCount = 0;

    /**
     * Runs once the splash ends. With a network and location permission it starts tracking, except
     * that on the first run without GPS it shows the settings dialog instead; without permission
     * it requests it, and the answer arrives as request code 1004 in onRequestPermissionsResult.
     * The steps after the network block run even when offline.
     */
    private void setupLocation() {
        if (UtilsLib.isNetworkConnect(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                if (isGpsEnabled()) {
                    startLocationTracking();
                } else if (firstSettings) {
                    firstSettings = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationTracking();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }
        }
        applyLockScreenService();
        checkOpenAppSettings();
        scheduleProPrompt();
        showNewsPermission(true);
    }

    /**
     * Continues startup straight away when the activity is stopped or no interstitial is loaded;
     * otherwise startup resumes in the interstitial's onAdClosed.
     */
    private void onSplashFinished() {
        if (stopped || interstitialAd == null || !interstitialAd.isLoaded()) {
            setupLocation();
            mProgressLoading.setVisibility(View.GONE);
        } else {
            // The flag has to be set before show() is called, because the listener's onAdClosed() callback
            // checks it to hide the progress overlay and continue with setupLocation.
            pendingInterstitial = true;
            interstitialAd.show();
        }
        // The splash view is hidden on both paths, while mProgressLoading stays up on the ad path
        // until the ad closes.
        splashView.setVisibility(View.GONE);
    }

    // Waits for the open-app interstitial; the splash is hidden once the minimum delay has passed.
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        final long minDelay = splashDelayMs;
        // The splash waits at most 2000 + 5000 = 7000 ms outside testing, or exactly the 2000 ms
        // minimum when FeatureFlags.FEATURE_FLAG_1 is set. The ticks below can end it sooner.
        final long delay = minDelay + (FeatureFlags.FEATURE_FLAG_1 ? 0L : 5000L);

        // Ticks every 100 ms so an interstitial that finishes loading can end the splash within
        // about a tenth of a second.
        splashTimer = new CountDownTimer(delay, 100L) {
            @Override
            public void onFinish() {
                onSplashFinished();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Ends the wait early when there is no interstitial to wait for. It also ends
                // early when isLoaded() reports true while BaseApplication.isRunning() holds. onPause
                // clears that running state, so a paused activity waits for the timeout instead.
                if (interstitialAd == null || (interstitialAd != null && interstitialAd.isLoaded() && BaseApplication.isRunning())) {
                    splashTimer.cancel();
                    onSplashFinished();
                } else if (delay - millisUntilFinished >= minDelay) {
                    splashView.setVisibility(View.GONE);
                }
            }
        };
        splashTimer.start();
    }

    /**
     * Read-modify-write of the count of times the news permission dialog was canceled;
     * shouldShowOverlayPrompt reads it.
     */
    private void increaseOverlayCancelCount() {
        SharedPreference.setInt(this, "radar.accurate.weather.forecastCOUNT_CANCEL_OVERLAY_PERMISSION",
                SharedPreference.getInt(this, "radar.accurate.weather.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", 0) + 1);
    }

    /**
     * True once the dialog has been canceled at least twice, for example counts 0 and 1 give false
     * and 2 gives true; showNewsPermission then turns news off when called from startup.
     */
    private boolean shouldShowOverlayPrompt() {
        final Integer countCancel = SharedPreference.getInt(this, "radar.accurate.weather.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return countCancel >= 2;
    }

    /**
     * Old hourly weather data is cleared 3 seconds after onCreate on a handler local to this
     * method.
     */
    private void scheduleCacheCleanup() {
        final Handler handler = new Handler();
        handler.postDelayed(this::clearOldHourlyData, 3000L);
    }

    /**
     * Checks the pro prompt 500 ms later, unless the feature flag is set or the activity was
     * opened for the app settings.
     */
    private void scheduleProPrompt() {
        if (!FeatureFlags.FEATURE_FLAG_1 && !openAppSettings) {
            handler.postDelayed(this::checkProPrompt, 500L);
        }
    }

    /**
     * Asks the user to raise the location mode; Settings returns through request code 116, Cancel
     * clears awaitingLocation and closes the loading dialog. The dialog cannot be dismissed by
     * tapping outside.
     */
    private void showLocationAccuracyDialog() {
        new MaterialDialog.Builder(getActivityContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode).cancelable(false)
                .negativeText(R.string.button_cancel).onNegative((dialog, which) -> onLocationAccuracyCancel(dialog, which))
                .positiveText(R.string.settings)
                .onPositive((dialog, which) -> openLocationSettings(dialog, which))
                .build().show();
    }

    /**
     * Rebinds the visible page and lets any pushed list fragments place the banner ads; called
     * after the top banner loads, on resume and after back handling.
     */
    private void refreshFragments() {
        if (pagerAdapter != null && pager != null) {
            pagerAdapter.refreshPage(pager.getCurrentItem());
        }

        if (dailyListFragment != null) {
            dailyListFragment.updateBanner();
        }

        if (hourlyListFragment != null) {
            hourlyListFragment.updateBanner();
        }

        if (dayHoursFragment != null) {
            dayHoursFragment.updateEmptyBanner();
        }
    }

    /**
     * Loads the top, page and exit-dialog banners in turn when the ad flag is set; each has its
     * own retry chain.
     */
    private void loadBannerAds() {
        if (FeatureFlags.FEATURE_FLAG_2) {
            new Thread(this::loadMainBanner).run();
            new Thread(this::loadPageBanner).run();
            new Thread(this::loadExitBanner).run();
        }
    }

    /**
     * Creates the gift interstitial in shared WeatherState; the gift icon is visible only while an
     * ad is loaded.
     */
    private void loadGiftAd() {
        giftImage.setVisibility(View.GONE);
        if (FeatureFlags.FEATURE_FLAG_2 && UtilsLib.isNetworkConnect(this)) {
            WeatherState.interstitialAd = AdHelper.createInterstitialAd(getActivityContext());
            WeatherState.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    giftImage.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    giftImage.setVisibility(View.GONE);
                    // Retries with the same request up to three times: failures with counts 0, 1
                    // and 2 reload and increment, and the fourth failure resets the count to 0 and
                    // stops.
                    if (adRetryCount < 3) {
                        WeatherState.interstitialAd.loadAd(AdHelper.createAdRequest(getActivityContext()));
                        adRetryCount++;
                    } else
                        adRetryCount = 0;
                }

                // After the ad closes, the next one is requested at once so the gift icon can
                // reappear.
                @Override
                public void onAdClosed() {
                    giftImage.setVisibility(View.GONE);
                    adRetryCount = 0;
                    WeatherState.interstitialAd.loadAd(AdHelper.createAdRequest(getActivityContext()));
                }
            });
        }
    }

    /**
     * Settings opens the system location settings and returns through request code 116. Cancel
     * falls back to the IP lookup when the location button started the request, and otherwise
     * starts LocationService anyway.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116);
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (awaitingLocation) {
                    requestLocationIp(true);
                } else {
                    startService(new Intent(MainActivity.this, LocationService.class));
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Starts or stops the lock screen service to match the stored KEY_LOCK_SCREEN preference.
     */
    private void applyLockScreenService() {
        if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this))
            startLockService();
        else
            stopLockService();
    }

    private void startLockService() {
        startService(new Intent(MainActivity.this, ServiceLockScreen.class));
    }

    private void stopLockService() {
        stopService(new Intent(MainActivity.this, ServiceLockScreen.class));
    }

    /**
     * Failures of the library setup are printed and do not stop the rest of the delayed start.
     */
    private void initLibrary() {
        try {
            LibInitializer.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the shared list before the pager is built in initViews. When current location is
     * enabled and the stored current address is missing or has no geometry, an IP lookup with a
     * loading dialog starts; without a network the network dialog is shown instead.
     */
    private void loadAddresses() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(getActivityContext()));
        ensureAdAddress(addresses);
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        if (UtilsLib.isNetworkConnect(this) && currentLocationEnabled) {
            Address currentAddress = ApplicationModules.getCurrentAddress(getActivityContext());
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                requestLocationIp(true);
            }
        } else if (!UtilsLib.isNetworkConnect(this)) {
            showNetworkDialog();
        }
    }

    /**
     * Settings goes through isNetworkAvailableOrSettings, which opens the Wi-Fi settings with
     * request code 115 only if the device is still offline. The dialog is kept in noNetworkDialog
     * so the connectivity receiver and the 115 result can dismiss it; each call replaces that
     * reference.
     */
    private void showNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isNetworkAvailableOrSettings();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        noNetworkDialog = builder.create();
        noNetworkDialog.show();
    }

    /**
     * Runs on an io thread from importFamousCities; when no famous cities are stored, they are
     * seeded from the bundled Famous_Cities asset before true is emitted.
     */
    private void loadFamousCities(ObservableEmitter<Boolean> emitter) {
        try {
            List<FamousCity> famousCities = ApplicationModules.getInstance().getFamousCities(this);
            if (famousCities == null || famousCities.isEmpty()) {
                CityStore.saveFamousCities(this, WeatherFormatter.readAssetJson(this, "Famous_Cities"));
            }
            emitter.onNext(true);
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * Turning the lock on needs the overlay permission; without it the permission screen is
     * requested and the outcome arrives as request code 1102 in onActivityResult. Turning it off
     * goes through showLockOffDialog for confirmation.
     */
    private void onLockClicked(View view) {
        lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());
        WeatherState.adsLoaded = false;
        if (!lockScreenEnabled) {
            if (RuntimePermissions.checkOverlayPermission(this)) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockCallback.onResult(true, "LOCK_HOME");
                Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockService();
                updateAutoStartWarning();
            } else {
                RuntimePermissions.requestOverlayPermission(this);
            }
        } else {
            showLockOffDialog();
        }
    }

    /**
     * Stores the exit dialog's never-show-again choice; when it is set, handleBackPress finishes
     * without the exit dialog or exit ad.
     */
    private void saveExitPreference(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences sharedPreferences = getSharedPreferences("radar.accurate.weather.forecast.EXIT_APP_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("EXIT_APP_SEL", isChecked);
        editor.apply();
    }

    private void openLocationSettings(MaterialDialog dialog, DialogAction which) {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116);
    }

    private static void ignoreResult(Boolean b) {
    }

    private static void logError(Throwable throwable) {
        DebugLog.loge(throwable.getMessage());
    }

    // Moves the advertisement page to the end of the list, adding one if it is missing.
    private void ensureAdAddress(ArrayList<Address> allList) {
        // A null argument is replaced by a local list, so the caller's reference is not changed in
        // that case.
        try {
            if (allList == null)
                allList = new ArrayList<>();
            Address adAddress = null;

            // Only the first advertisement entry is moved; the loop breaks right after remove, so
            // the shifted indices are never read. For example [A, Ad, B] becomes [A, B, Ad], and
            // [A, B] becomes [A, B, new Ad].
            for (int i = 0; i < allList.size(); i++) {
                Address address = allList.get(i);
                if (address.isAdView()) {
                    adAddress = address;
                    allList.remove(i);
                    break;
                }
            }

            if (adAddress != null) {
                allList.add(adAddress);
            } else {
                allList.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Creates a new adapter over the shared addresses list on every call, so callers that replaced
     * or refilled the list rebuild the pager through here. Any exception leaves the rest of the
     * setup undone and is swallowed.
     */
    private void setupPager() {
        try {
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addresses);
            // Drops the listeners of an earlier call; both are added again below.
            pager.clearOnPageChangeListeners();
            pager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(pager);
            // The indicator radius is 5 dp converted to pixels, for example 15 px at density 3.0.
            pageIndicator.setRadius(5 * getResources().getDisplayMetrics().density);
            pageChangeListener = new PageChangeWrapper(pager, pagerAdapter, addresses);
            // The wrapper forwards page selections here, so the adapter can prepare the fragment
            // of the next page.
            pageChangeListener.setPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int i) {
                }

                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int i) {
                    if (pagerAdapter != null)
                        pagerAdapter.prepareNextFragment(i);
                }
            });

            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // With at least one address plus the advertisement entry, the pager opens on position
            // 1, the first address.
            if (addresses.size() >= 2) {
                pager.setCurrentItem(1);
            }
            // The list always holds at least the advertisement entry after ensureAdAddress, so
            // get(0) has an element; with only that entry the title is the advertisement text.
            setTitleText(addresses.get(0).getFormatted_address());
            // A single entry means only the advertisement page exists, so position 0 is bound
            // directly.
            if (addresses.size() == 1) {
                pagerAdapter.bindFragment(0);
            }

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int i) {
                }

                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                // Each page change resets the home background to the partly cloudy color and hides
                // the video layout until applyBackground picks the background of the new page.
                @Override
                public void onPageSelected(int i) {
                    int color = android.support.v4.content.ContextCompat.getColor(MainActivity.this, R.color.color_bg_partly_cloudy_day);
                    homeImage.setBackgroundColor(color);
                    videoLayout.clearAnimation();
                    videoLayout.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Addresses are loaded and the pager built before most views are looked up; the widget page
     * selection is posted 1 second later on handler.
     */
    private void initViews() {
        // Local copy of the current-location preference that decides the location icon below.
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        loadAddresses();
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        pager = findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);
        setupPager();
        handler.postDelayed(this::openWidgetLocation, 1000L);
        splashView = findViewById(R.id.rl_splash);

        locationLayout = findViewById(R.id.llLocation);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View drawerContainer = findViewById(R.id.navigation_drawer);
        optionHomeLayout = findViewById(R.id.rl_option_home);
        titleToolbarLayout = findViewById(R.id.llTitleToolbar);
        homeImage = findViewById(R.id.ivHome);
        locationImage = findViewById(R.id.ivLocation);
        giftImage = findViewById(R.id.iv_gift_home);
        lockImage = findViewById(R.id.iv_lock_home);
        lockHomeLayout = findViewById(R.id.ll_lock_home);

        lockHomeText = findViewById(R.id.tv_lock_home);

        toolbar = findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = toolbar.findViewById(R.id.tvTitle);
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);

        giftImage.setVisibility(View.GONE);
        videoLayout = findViewById(R.id.rll_video);

        // In live mode the video controller is prepared and both backgrounds start as the partly
        // cloudy color; otherwise the static bg1 drawable is loaded into the home image.
        if (WeatherFormatter.isLiveBackgroundEnabled()) {
            VideoView videoView = findViewById(R.id.videoViewHome);

            videoController = new VideoController(videoView, this.getPackageName());
            videoController.prepare();
            int color = android.support.v4.content.ContextCompat.getColor(this, R.color.color_bg_partly_cloudy_day);
            homeImage.setBackgroundColor(color);
            videoLayout.setBackgroundColor(color);
            videoLayout.setVisibility(View.VISIBLE);
        } else {
            WeatherFormatter.loadBackground(this, R.drawable.bg1, homeImage);
        }

        ivWarningAutoStartManager.setVisibility(View.GONE);

        // The drawer fragment reports results back through this activity's OnResultListener.
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setWeatherListener(this);
        // The drawer takes 80% of the screen width.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int pixelWidth = outMetrics.widthPixels;

        assert drawerContainer != null;
        // For example a 1080 px wide screen gives a drawer 864 px wide.
        drawerContainer.getLayoutParams().width = pixelWidth * 8 / 10;

        if (currentLocationEnabled) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }

        splashView.setVisibility(View.VISIBLE);

        // The drawer is wired to the toolbar before the toolbar becomes the action bar, whose home
        // and up buttons are then hidden.
        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // The pager is not clickable while the drawer is open.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                pager.setClickable(false);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                pager.setClickable(true);
            }
        });
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        // Tapping the title opens the location list with request code 110 and locks the drawer
        // closed until the result comes back; the tap is ignored while the drawer is open and
        // falls back to the network dialog when offline.
        titleToolbarLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    return;
                }
                if (UtilsLib.isNetworkConnect(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
            }
        });

        assert locationLayout != null;
        locationImage.setOnClickListener(view -> onLocationClicked(view));
        giftImage.setOnClickListener(view -> onGiftClicked(view));
        lockHomeLayout.setOnClickListener(view -> onLockClicked(view));
        // Lock icon and dark overlay start in the state stored in preferences.
        updateLockIcon();
        updateDarkBackground();
    }

    /**
     * Turn off saves the preference, updates the icon, informs lockCallback, stops the lock
     * service and rechecks the auto-start warning; Keep changes nothing.
     */
    private void showLockOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivityContext());
                lockImage.setImageResource(R.drawable.ic_unlock_home);
                lockCallback.onResult(false, "LOCK_HOME");
                stopLockService();
                updateAutoStartWarning();
            }
        });

        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Reads KEY_LOCK_SCREEN and shows the matching lock or unlock icon; called on resume and after
     * the overlay permission result.
     */
    private void updateLockIcon() {
        lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());
        if (lockScreenEnabled)
            lockImage.setImageResource(R.drawable.ic_lock_home);
        else
            lockImage.setImageResource(R.drawable.ic_unlock_home);
    }

    /**
     * Refills the shared list after the location screen or radar reported changes; callers rebuild
     * the pager afterwards. A first entry that is the current address without geometry starts an
     * IP lookup.
     */
    private void reloadAddresses() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(getActivityContext()));
        ensureAdAddress(addresses);
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress && addresses.get(0).getGeometry() == null) {
            requestLocationIp(true);
        }
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext())) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * The reference is set to null after dismissing, so repeated calls from receivers and lookups
     * do nothing more.
     */
    private void dismissLoading() {
        try {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback after a failed IP lookup: rebuilds the pager from the address list held in
     * Preference, or from the advertisement entry alone when that list is null. Exceptions are
     * swallowed.
     */
    private void loadSavedAddresses() {
        try {
            dismissLoading();
            addresses.clear();
            if (Preference.getAddressList(this) != null) {
                addresses.addAll(Preference.getAddressList(this));
            }
            ensureAdAddress(addresses);
            setupPager();
        } catch (Exception e) {
        }
    }

    // Shows the interstitial on the first and then every third return to the home pager.
    private void showInterstitialAd() {
        // Each return counts, even when no ad is loaded, so the schedule does not shift when an ad
        // is missing.
        if (FeatureFlags.FEATURE_FLAG_2) {
            // pagerReturnCount values 0, 3, 6… match the 1st, 4th, 7th return to the pager. The == 0
            // test is already covered by the modulo.
            if (pagerReturnCount == 0 || (pagerReturnCount % 3) == 0) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    adShown = true;
                }
            }
            pagerReturnCount++;
        }
    }

    /**
     * Starts the 100 ms polling of exitCheckRunnable after the rate dialog was shown, so the
     * activity finishes once the dialog closes.
     */
    private void postExitCheck() {
        handler.postDelayed(exitCheckRunnable, 100L);
    }

    /**
     * Re-enables the title tap and shows the location icon only when current location is enabled
     * in preferences.
     */
    private void enableLocationButton() {
        titleToolbarLayout.setEnabled(true);
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        if (currentLocationEnabled) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * The exit dialog embeds the bottom banner and a never-show-again checkbox; Yes finishes the
     * activity after a short delay and No cancels the dialog. Exceptions are logged.
     */
    private void showExitDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.msg_exit_app);
            View checkBoxView = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
            AdHelper.showBannerInGroup(checkBoxView.findViewById(R.id.ll_ads_container_exit), WeatherState.bannerAdBottom);
            CheckBox checkBox = checkBoxView.findViewById(R.id.cb_never_show_again);

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> saveExitPreference(buttonView, isChecked));

            builder.setView(checkBoxView);
            builder.setPositiveButton(R.string.btn_yes, (dialog, which) -> onExitConfirmed(dialog, which));
            builder.setNegativeButton(R.string.btn_no, (dialog, which) -> cancelDialog(dialog, which));
            exitDialog = builder.create();
            exitDialog.show();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Finishes 150 ms later on a new handler rather than on the field handler.
     */
    private void delayedFinish() {
        new Handler().postDelayed(() -> finishActivity(), 150L);
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Runs 1 second after initViews; selects the widget's address only when launched from a
     * widget.
     */
    private void openWidgetLocation() {
        if (hasWidget) {
            selectAddressByName(widgetLocation);
        }
    }

    private void loadExitBanner() {
        loadExitBannerAd(getString(R.string.banner_medium_exit_dialog));
    }

    private void loadPageBanner() {
        loadBannerPageAd(getString(R.string.banner_medium_ads_page));
    }

    private void loadMainBanner() {
        loadBannerAd(getActivityContext().getResources().getString(R.string.banner_ads));
    }

    // Offers the pro version on the third launch and then on every fifth one.
    private void checkProPrompt() {
        if (SharedPreference.getBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", false))
            return;
        int n = SharedPreference.getInt(getActivityContext(), "GET_PRO_APP_VERSION", 0);
        n++;
        SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", n);
        if (n > 0) {
            if (n == 3 || n % 5 == 0) {
                if (n == 3) {
                    SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", 5);
                }
                showProDialog();
            }
        }
    }

    private void clearOldHourlyData() {
        ApplicationModules.getInstance().clearOldDataOfHourlyWeather(getActivityContext());
    }

    /**
     * Runs 200 ms after checkOpenAppSettings; with an empty back stack onBackNavigation toggles
     * the drawer, so a launch for app settings opens the drawer.
     */
    private void onNavigationDelayed() {
        if (openAppSettings) {
            onBackNavigation();
        }
    }

    /**
     * Runs 2 seconds after onCreate so library setup and banner loading follow the first screen.
     */
    private void onDelayedInit() {
        initLibrary();
        loadBannerAds();
    }

    private void loadInterstitialOpenApp() {
        loadInterstitial(getString(R.string.interstitial_open_app));
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        exitDialog.dismiss();
        delayedFinish();
    }

    private void onGiftClicked(View v) {
        if (UtilsLib.isNetworkConnect(getActivityContext())) {
            showGiftAd();
        } else {
            isNetworkAvailableOrSettings();
        }
    }

    private void onLocationAccuracyCancel(MaterialDialog dialog, DialogAction which) {
        awaitingLocation = false;
        dismissLoading();
    }

    /**
     * Clears hasWidget so the result does not jump to the widget's address, and sets
     * awaitingLocation so the result jumps to page 1. With GPS on, tracking starts behind a
     * loading dialog; otherwise the GPS dialog, the permission request or the network dialog is
     * shown.
     */
    private void onLocationClicked(View v) {
        hasWidget = false;
        awaitingLocation = true;
        if (UtilsLib.isNetworkConnect(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                if (isGpsEnabled()) {
                    showLoading(getString(R.string.alert_detecting_data));
                    startLocationTracking();
                } else {
                    showGpsSettingsDialog();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }
        } else {
            showNetworkDialog();
        }
    }

    /**
     * No thanks disables the pro prompt permanently without opening the store.
     */
    private void onProDismiss(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);
    }

    /**
     * Each call replaces interstitialAd with a new ad for the given id. Failures walk the chain
     * primary, retry 1, retry 2: counts 0 and 1 move to the next id, and at count 2 the ad is
     * dropped and the count reset. A null ad makes the next splash tick end the wait.
     */
    private void loadInterstitial(String adsId) {
        if (FeatureFlags.FEATURE_FLAG_2 && UtilsLib.isNetworkConnect(getActivityContext())) {
            interstitialAd = AdHelper.createInterstitialFullAd(getActivityContext(), adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (!WeatherFormatter.isAdRetryEnabled()) {
                        interstitialAd = null;
                        return;
                    }

                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialOPA: " + interstitialRetryCount + "\n---");
                    if (interstitialRetryCount < 2) {
                        interstitialRetryCount++;

                        if (interstitialRetryCount == 1) {
                            loadInterstitial(getString(R.string.interstitial_open_app_retry_1));
                        } else if (interstitialRetryCount == 2) {
                            loadInterstitial(getString(R.string.interstitial_open_app_retry_2));
                        }
                    } else {
                        interstitialAd = null;
                        interstitialRetryCount = 0;
                    }
                }

                // The exit dialog is opened as soon as the exit interstitial opens, not when it
                // closes.
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    if (pendingExitAd) {
                        pendingExitAd = false;
                        showExitDialog();
                    }
                }

                // Only the splash path continues startup here; other closings of this ad leave the
                // overlay and location setup alone.
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (pendingInterstitial) {
                        pendingInterstitial = false;
                        mProgressLoading.setVisibility(View.GONE);
                        setupLocation();
                    }
                }
            });
        }
    }

    private void onNavigationClick(View v) {
        onBackNavigation();
    }

    /**
     * OK disables the pro prompt and opens the app's store page.
     */
    private void onProAccept(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        AppShareHelper.openPlayStore(getActivityContext());
    }

    /**
     * Top banner with the same three-id retry chain as the other ads. A successful load resets the
     * count and refreshes the fragments so they can place the banner.
     */
    private void loadBannerAd(String adsId) {
        WeatherState.bannerAdTop = AdHelper.createAdaptiveBannerAd(getActivityContext(), adsId, new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerRetryCount = 0;
                WeatherState.bannerAdTop.setVisibility(View.VISIBLE);
                refreshFragments();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (WeatherState.bannerAdTop != null)
                    WeatherState.bannerAdTop.setVisibility(View.GONE);

                if (!WeatherFormatter.isAdRetryEnabled()) return;

                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAds: " + bannerRetryCount + "\n---");
                if (bannerRetryCount < 2) {
                    // The failed view is detached from its parent before the retry creates a
                    // replacement in WeatherState.bannerAdTop.
                    if (WeatherState.bannerAdTop != null && WeatherState.bannerAdTop.getParent() != null) {
                        ((ViewGroup) WeatherState.bannerAdTop.getParent())
                                .removeView(WeatherState.bannerAdTop);
                    }
                    bannerRetryCount++;

                    if (bannerRetryCount == 1) {
                        loadBannerAd(getString(R.string.banner_ads_retry_1));
                    } else if (bannerRetryCount == 2) {
                        loadBannerAd(getString(R.string.banner_ads_retry_2));
                    }
                } else
                    bannerRetryCount = 0;
            }
        });
    }

    /**
     * In search mode the search drawable is shown. Otherwise backgroundRes is used as a drawable
     * in static mode, with bg1 when it is 0, and as a color in live mode together with the saved
     * video.
     */
    public void restoreBackground(boolean searching) {
        if (!searching) {
            if (!WeatherFormatter.isLiveBackgroundEnabled()) {
                if (backgroundRes != 0)
                    homeImage.setBackgroundResource(backgroundRes);
                else homeImage.setBackgroundResource(R.drawable.bg1);
            } else {
                videoController.restoreVideo(videoRes);
                videoLayout.setBackgroundColor(backgroundRes);
                homeImage.setBackgroundColor(backgroundRes);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * Item 0 opens the location list with request code 110 when online, item 1 shows the first
     * address page, and every other position is ignored.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                if (UtilsLib.isNetworkConnect(this)) {
                    Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
                break;
            case 1:
                pager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * Middle banner for the advertisement page, with the same three-id retry chain and removal of
     * the failed view before each retry.
     */
    private void loadBannerPageAd(String adsId) {
        WeatherState.bannerAdMiddle = AdHelper.createBannerAdWithId(getActivityContext(), adsId, new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerPageRetryCount = 0;
                WeatherState.bannerAdMiddle.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                WeatherState.bannerAdMiddle.setVisibility(View.GONE);

                if (!WeatherFormatter.isAdRetryEnabled()) return;

                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsPage: " + bannerPageRetryCount + "\n---");
                if (bannerPageRetryCount < 2) {
                    if (WeatherState.bannerAdMiddle != null && WeatherState.bannerAdMiddle.getParent() != null) {
                        ((ViewGroup) WeatherState.bannerAdMiddle.getParent())
                                .removeView(WeatherState.bannerAdMiddle);
                    }
                    bannerPageRetryCount++;

                    if (bannerPageRetryCount == 1) {
                        loadBannerPageAd(getString(R.string.banner_medium_ads_page_retry_1));
                    } else if (bannerPageRetryCount == 2) {
                        loadBannerPageAd(getString(R.string.banner_medium_ads_page_retry_2));
                    }
                } else bannerPageRetryCount = 0;
            }
        });
    }

    /**
     * Blocks or allows taps on the location area and the title together.
     */
    public void setLocationClicksBlocked(boolean blocked) {
        if (blocked) {
            locationLayout.setClickable(false);
            titleToolbarLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleToolbarLayout.setClickable(true);
        }
    }

    private void onOverlayAccept(MaterialDialog dialog, DialogAction which) {
        RuntimePermissions.requestOverlayPermission(this);
    }

    /**
     * Exit-dialog banner, created only when the ad flag is set, with the same retry chain;
     * showExitDialog embeds it.
     */
    private void loadExitBannerAd(String adsId) {
        if (FeatureFlags.FEATURE_FLAG_2) {
            WeatherState.bannerAdBottom = AdHelper.createBannerAdWithId(this, adsId, new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (WeatherState.bannerAdBottom != null) WeatherState.bannerAdBottom.setVisibility(View.VISIBLE);
                    exitBannerRetryCount = 0;
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (WeatherState.bannerAdBottom != null) WeatherState.bannerAdBottom.setVisibility(View.GONE);
                    if (!WeatherFormatter.isAdRetryEnabled()) return;

                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerDialogQuitApp: " + exitBannerRetryCount + "\n---");
                    if (exitBannerRetryCount < 2) {
                        if (WeatherState.bannerAdBottom != null && WeatherState.bannerAdBottom.getParent() != null) {
                            ((ViewGroup) WeatherState.bannerAdBottom.getParent())
                                    .removeView(WeatherState.bannerAdBottom);
                        }
                        exitBannerRetryCount++;

                        if (exitBannerRetryCount == 1) {
                            loadExitBannerAd(getString(R.string.banner_medium_exit_dialog_retry_1));
                        } else if (exitBannerRetryCount == 2) {
                            loadExitBannerAd(getString(R.string.banner_medium_exit_dialog_retry_2));
                        }
                    } else exitBannerRetryCount = 0;
                }
            });
        }
    }

    private void onDismissOverlayPrompt(MaterialDialog dialog, DialogAction which) {
        increaseOverlayCancelCount();
    }

    /**
     * Returns without doing anything while a lookup is already running, when offline, or when
     * current location is disabled; isLoading adds the blocking loading dialog.
     */
    private void requestLocationIp(boolean isLoading) {
        if (locationIpRequester.isLocating())
            return;

        boolean isNetworkConnected = UtilsLib.isNetworkConnect(this);
        if (!isNetworkConnected) return;

        boolean isCurrentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (!isCurrentLocationEnabled) return;

        DebugLog.loge("requestLocationIP");
        if (isLoading) showLoading(getString(R.string.alert_detecting_data));
        locationIpRequester.detectLocation(getActivityContext());
    }

    /**
     * Any previous loading dialog is dismissed first, so loadingDialog only ever references the
     * one on screen. The new dialog cannot be canceled by back or by touches outside it.
     */
    private void showLoading(String message) {
        try {
            dismissLoading();
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(message);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the first address whose formatted name equals the given name ignoring case, and
     * shows position i + 1; a null name never matches.
     */
    private void selectAddressByName(String name) {
        if (pager == null) return;
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).getFormatted_address().equalsIgnoreCase(name)) {
                pager.setCurrentItem(i + 1);
                break;
            }
        }
    }

    /**
     * Parses the IP lookup response into a JsonObject and then maps it to LocationNetwork; returns
     * null on any parse failure.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            JsonObject json = gson.fromJson(response, JsonObject.class);
            Type type = new com.google.gson.reflect.TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Null until a home screen has been created; an activity built here would be unattached.
    public static MainActivity getHomeInstance() {
        return homeInstance;
    }

    /**
     * Shows the gift interstitial when one is loaded, and otherwise starts loading one, which
     * shows the gift icon when ready.
     */
    public void showGiftAd() {
        if (WeatherState.interstitialAd != null && WeatherState.interstitialAd.isLoaded()) {
            WeatherState.interstitialAd.show();
        } else {
            loadGiftAd();
        }
    }

    /**
     * Toolbar navigation handling. popBackStack runs asynchronously, so the count read afterwards
     * still includes the popped entry: with 2 entries the back icon stays, and with 1 the pager,
     * drawer and title return. Unlike handleBackPress it shows no interstitial and no rate dialog,
     * and with an empty back stack it toggles the drawer.
     */
    public void onBackNavigation() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                if (!WeatherFormatter.isLiveBackgroundEnabled()) {
                    homeImage.setBackgroundResource(backgroundRes);
                } else {
                    videoController.restoreVideo(videoRes);
                    homeImage.setBackgroundColor(backgroundRes);
                    videoLayout.setBackgroundColor(backgroundRes);
                }
                WeatherFormatter.setOverlayState(this, false);

                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    restoreBackground(false);
                    setNavIcon(getResources().getDrawable(R.drawable.ic_menu));
                    enableLocationButton();
                    setTitleText(currentTitle);
                    setLocationClicksBlocked(false);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerContainer);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the location list with request code 110 and locks the drawer closed until the result
     * arrives.
     */
    public void openMyLocation() {
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    // Imports the famous cities list on a background thread if it is not stored yet.
    @SuppressLint("CheckResult")
    public void importFamousCities() {
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> loadFamousCities(emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> ignoreResult(result),
                        throwable -> logError(throwable));
    }

    /**
     * Called when current location cannot be found or the device is offline: sets hideRate, shows
     * the rate entry in the drawer and makes the pager fragments visible.
     */
    public void markLocationFailed() {
        hideRate = true;
        if (MainActivity.navigationDrawer != null)
            navigationDrawer.setRateLayoutVisible(true);

        if (pagerAdapter != null) {
            pagerAdapter.setFragmentsVisible(true);
        }
    }

    /**
     * Needs a network and at least one stored address. The current page is mapped to a list index
     * through the adapter; the advertisement page falls back to the first entry, and an address
     * without a location gets 0, 0 coordinates. The radar screen returns through request code 888.
     */
    public void openRadar() {
        if (!UtilsLib.isNetworkConnect(this)) {
            UtilsLib.showToast(MainActivity.this, getString(R.string.network_not_found));
            return;
        }

        List<Address> addresses = ApplicationModules.getAddressList(this);
        if (WeatherFormatter.isListEmpty(addresses)) {
            UtilsLib.showToast(MainActivity.this, R.string.lbl_location_not_found);
            return;
        }

        if (pagerAdapter != null) {
            try {
                int realPosition = pagerAdapter.getRealPosition(pager.getCurrentItem());
                Address address = this.addresses.get(realPosition);
                if (address.isAdView() && this.addresses.size() >= 2) {
                    address = this.addresses.get(0);
                }

                if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                    if (address == null)
                        address = new Address();
                    Location location = new Location(0d, 0d);
                    Geometry geo = new Geometry(location);
                    address.setGeometry(geo);
                }

                String addressId = ApplicationModules.getAddressId(address);
                Intent intent = new Intent(getActivityContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_ID", addressId);
                intent.putExtra("HIDE_RATE", hideRate);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    public void setNavIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    /**
     * Replaces the content container with the fragment; only when isStopActivity is true is the
     * change added to the back stack, which is what handleBackPress and onBackNavigation pop.
     */
    public void showFragment(Fragment fragment, boolean isStopActivity) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            if (isStopActivity) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
        }
    }

    /**
     * A failed network request counts as a failed location and closes the loading dialog.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        markLocationFailed();
        dismissLoading();
    }

    /**
     * Each title change restarts the ellipsis-then-marquee sequence and is remembered for
     * restoring after back navigation.
     */
    public void setTitleText(String title) {
        titleText.setText(title);
        startMarquee();
        currentTitle = title;
    }

    /**
     * Handles only a failed IP lookup while the activity is alive. The pager falls back to the
     * stored list and the error is shown only when no saved current address with geometry exists.
     */
    @Override
    public void onWeatherError(RequestType requestType, int code, String errorMessage) {
        super.onWeatherError(requestType, code, errorMessage);

        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && alive) {
            markLocationFailed();
            dismissLoading();
            Type addressType = new com.google.gson.reflect.TypeToken<Address>() {
            }.getType();
            Address savedAddress = (Address) PreferenceHelper.getObjectSPR(
                    "KEY_OBJECT_ADDRESS", addressType, getActivityContext());
            if (savedAddress == null || savedAddress.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(MainActivity.this, errorMessage);
            }
        }
    }

    @Override
    public void onWeatherSuccess(RequestType requestType, String result, String requestUrlKey) {
        super.onWeatherSuccess(requestType, result, requestUrlKey);
        try {
            // The response has to contain "country_code" to count as a location; any other
            // response marks the location as failed.
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && alive && result.contains("country_code")) {
                locationImage.setVisibility(View.VISIBLE);
                LocationNetwork network = parseLocationNetwork(result);
                Address currentAddress = ApplicationModules.getCurrentAddress(getActivityContext());
                if (currentAddress == null) {
                    currentAddress = new Address();
                    currentAddress.isCurrentAddress = true;
                }
                try {
                    // The name is city and country joined by a comma without a space, for example
                    // "Hanoi,Vietnam"; if reading the response fails, the address keeps its old
                    // values and gets the generic current-location name only when it has none.
                    currentAddress.setFormatted_address(network.getCity() + "," + network.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(network.getLatitude(), network.getLongitude())));
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, MainActivity.this);
                } catch (Exception ex) {
                    if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty()) {
                        currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                    }
                }
                // The ongoing service starts only for a first detection, since the current address
                // is saved just below.
                if (WeatherFormatter.isLocationTrackingEnabled(this) && (ApplicationModules.getCurrentAddress(this) == null)) {
                    AlarmScheduler.startOngoingService(this);
                }
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getActivityContext());
                if (WeatherFormatter.isLocationTrackingEnabled(getActivityContext())) {
                    if (!WeatherFormatter.isListEmpty(addresses) || addresses.get(0).isAdView()) {
                        OngoingNotificationService.startOngoing(getActivityContext(), new Intent());
                    }
                }

                // The shared list is refilled in place from storage, so the adapter sees the new
                // current address.
                addresses.clear();
                addresses.addAll(ApplicationModules.getAddressList(getActivityContext()));
                ensureAdAddress(addresses);
                dismissLoading();

                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }

                if (pager != null && addresses.size() >= 2 && awaitingLocation) {
                    awaitingLocation = false;
                    pager.setCurrentItem(1);
                }

                if (pager.getCurrentItem() == 1) {
                    pagerAdapter.bindFragment(1);
                }

                if (hasWidget) selectAddressByName(widgetLocation);
                // Fetches local cities for the detected country code; any exception in this
                // handler closes the loading dialog and marks the location as failed.
                CityStore.ensureLocalCities(this, network.country_code);
            } else {
                markLocationFailed();
            }
        } catch (Exception e) {
            dismissLoading();
            markLocationFailed();
        }
    }

    public void setLockCallback(OnResultListener lockCallback) {
        this.lockCallback = lockCallback;
    }

    /**
     * Called by the drawer with the lock state, which is mirrored in the lock icon.
     */
    @Override
    public void onResult(boolean success, String requester) {
        if (success) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Static mode stores a drawable id in backgroundRes and sets it as the image. In live mode a
     * repeated key only shows the layout again with its color, DEFAULT_BACKGROUND uses the color
     * with the video layout hidden, and any other key also plays its video. A null live resource
     * changes nothing.
     */
    public void applyBackground(String key) {
        if (!WeatherFormatter.isLiveBackgroundEnabled()) {
            backgroundRes = WeatherFormatter.getBackgroundRes(key);
            homeImage.setImageResource(backgroundRes);
        } else {
            LiveBackgroundRes liveRes = WeatherFormatter.getLiveBackground(key, this);
            if (liveRes != null) {

                if (!TextUtils.equals(currentBackground, key)) {
                    currentBackground = key;
                    if (TextUtils.equals(key, "DEFAULT_BACKGROUND")) {
                        backgroundRes = liveRes.getColorBackgroundRes();
                        homeImage.setBackgroundColor(backgroundRes);
                        videoLayout.setBackgroundColor(backgroundRes);
                        videoLayout.setVisibility(View.GONE);
                    } else {
                        backgroundRes = liveRes.getColorBackgroundRes();
                        homeImage.setBackgroundColor(backgroundRes);
                        videoLayout.setBackgroundColor(backgroundRes);
                        videoLayout.setVisibility(View.VISIBLE);

                        videoRes = liveRes.getVideoBackgroundRes();
                        videoController.playVideo(videoRes);
                    }

                } else {
                    videoLayout.setVisibility(View.VISIBLE);
                    backgroundRes = liveRes.getColorBackgroundRes();
                    homeImage.setBackgroundColor(backgroundRes);
                    videoLayout.setBackgroundColor(backgroundRes);
                }
            }
        }
    }

    /**
     * Returns early when weather news is off, the overlay permission is already granted, or the
     * dialog is showing. Cancel adds to the cancel count, and Grant requests the overlay
     * permission.
     */
    public void showNewsPermission(boolean comeFromCreate) {
        if (!WeatherNewsPrefs.isWeatherNewsEnabled(getActivityContext())) return;
        if (RuntimePermissions.checkOverlayPermission(this)) return;
        if (newsPermissionDialog != null && newsPermissionDialog.isShowing()) return;

        if (shouldShowOverlayPrompt() && comeFromCreate) {
            // Canceled too often: turn weather news off instead of asking again.
            WeatherNewsPrefs.setWeatherNewsEnabled(getActivityContext(), false);
        } else {
            newsPermissionDialog = new MaterialDialog.Builder(getActivityContext())
                    .title(R.string.lbl_today_weather_news)
                    .content(R.string.lbl_description_today_weather_news_permission)
                    .negativeText(R.string.button_cancel).onNegative((dialog, which) ->
                            onDismissOverlayPrompt(dialog, which))
                    .positiveText(R.string.lbl_grant)
                    .onPositive((dialog, which) -> onOverlayAccept(dialog, which))
                    .build();
            newsPermissionDialog.show();
        }
    }

    /**
     * Prepares the screen for a pushed fragment: sets the given background and hides the pager,
     * the option bar and the location icon.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundRes(int resId) {
        homeImage.setBackgroundResource(resId);
        locationImage.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        optionHomeLayout.setVisibility(View.GONE);
    }

    public void setLocationEnabled(boolean enabled) {
        locationLayout.setClickable(enabled);
        titleToolbarLayout.setClickable(enabled);
    }

    /**
     * Clicks on these two views are consumed and do nothing.
     */
    @OnClick({R.id.pro_period_message, R.id.weather_news})
    void fakeClick() {
    }

    /**
     * Up navigation is handled like a back press before the default handling runs.
     */
    @Override
    public boolean onSupportNavigateUp() {
        handleBackPress();
        return super.onSupportNavigateUp();
    }

    /**
     * The warning matters only while location tracking, the ongoing notification, weather news or
     * the daily notification is on. If the icon is already visible nothing changes; otherwise the
     * helper decides between the warning icon and the drawer entry, and with none of these
     * features on both are hidden or reset.
     */
    public void updateAutoStartWarning() {
        if (WeatherFormatter.isLocationTrackingEnabled(getActivityContext())
                || WeatherFormatter.isOngoingEnabled(getActivityContext())
                || WeatherNewsPrefs.isWeatherNewsEnabled(getActivityContext())
                || WeatherFormatter.isDailyNotificationEnabled(getActivityContext())) {
            if (ivWarningAutoStartManager != null && ivWarningAutoStartManager.getVisibility() == View.VISIBLE)
                return;

            if (OverlayPermissionHelper.shouldShowEnableAutoStart(getActivityContext())) {
                DebugLog.loge("shouldShowEnableAutoStart");
                if (OverlayPermissionHelper.shouldShowWarningIcon(getActivityContext())) {
                    ivWarningAutoStartManager.setVisibility(View.VISIBLE);
                } else if (MainActivity.navigationDrawer != null) {
                    navigationDrawer.showAutoStartManager();
                }
            } else {
                ivWarningAutoStartManager.setVisibility(View.GONE);
                if (MainActivity.navigationDrawer != null)
                    navigationDrawer.updateAutoStartManager();
            }
        } else {
            DebugLog.loge("RETURN when do not any background running function have enabled");
            if (ivWarningAutoStartManager != null)
                ivWarningAutoStartManager.setVisibility(View.GONE);
            if (MainActivity.navigationDrawer != null) {
                navigationDrawer.updateAutoStartManager();
            }
        }
    }

    /**
     * The extra is removed after the widget settings open, so a later call with the same intent
     * does not open them again.
     */
    public void openWidgetSettingsIfRequested() {
        if (getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey("OPEN_WIDGET_SETTINGS")) {
            Intent intent = new Intent(getActivityContext(), AppWidgetSettingActivity.class);
            startActivity(intent);
            getIntent().removeExtra("OPEN_WIDGET_SETTINGS");
        }
    }

    /**
     * Flags a launch for app settings and schedules onNavigationDelayed 200 ms later in either
     * case.
     */
    public void checkOpenAppSettings() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openAppSettings = true;
        }
        handler.postDelayed(this::onNavigationDelayed, 200L);
    }

    /**
     * The exit interstitial is offered only when loaded and no interstitial was shown earlier in
     * this activity; showExitDialog then runs when the ad opens.
     */
    public void onExitRequested() {
        if (interstitialAd != null && interstitialAd.isLoaded() && !adShown) {
            pendingExitAd = true;
            interstitialAd.show();
        } else {
            showExitDialog();
        }
    }

    // Request codes: 115 network settings, 110 my location, 116 location settings,
    // 1102 overlay permission, 888 radar.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handled whatever the result code, code 115 rechecks the network after the Wi-Fi
        // settings.
        boolean isCurrentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            boolean isNetworkConnected = UtilsLib.isNetworkConnect(this);
            if (isNetworkConnected) {
                if (noNetworkDialog != null && noNetworkDialog.isShowing())
                    noNetworkDialog.dismiss();

                if (RuntimePermissions.checkAccessLocationPermission(getActivityContext()) && isCurrentLocationEnabled
                        && !isGpsEnabled() && firstSettings) {
                    showGpsSettingsDialog();
                }

                // The && binds before ||, so the visible page is rebound when the current address
                // has a geometry or current location is disabled; otherwise tracking starts if a
                // provider and permission are available, else the IP lookup runs.
                if (currentAddress != null && currentAddress.getGeometry() != null || !isCurrentLocationEnabled) {
                    if (pagerAdapter != null) {
                        pagerAdapter.bindFragment(pager.getCurrentItem());
                    }
                } else if (WeatherFormatter.isLocationProviderEnabled(getActivityContext())
                        && RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                    startLocationTracking();
                } else {
                    requestLocationIp(true);
                }
            } else {
                showNetworkDialog();
            }
        }

        // Code 110 needs RESULT_OK: a changed list is reloaded, the pager rebuilt and the widgets
        // refreshed, and a returned formatted address is selected.
        if (resultCode == Activity.RESULT_OK && requestCode == 110) {
            enableLocationButton();
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupPager();

                AppUtils.refreshWidgets(getActivityContext());
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }

        // Returning from the location settings with any result starts tracking behind a loading
        // dialog when GPS is now on, and otherwise falls back to the IP lookup.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showLoading(getString(R.string.alert_detecting_data));
                startLocationTracking();
            } else {
                requestLocationIp(true);
            }
        }

        // Code 1102 applies the overlay permission result to the lock screen, then syncs the icon
        // with the stored preference.
        if (requestCode == 1102) {
            if (!RuntimePermissions.checkOverlayPermission(this)) {
                lockCallback.onResult(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockCallback.onResult(true, "LOCK_HOME");
                Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockService();
                updateAutoStartWarning();
            }
            updateLockIcon();
        }

        // Code 888 needs RESULT_OK and an ADDRESS_NAME extra; a changed list is rebuilt before
        // that address is selected.
        if (resultCode == Activity.RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddresses();
                    setupPager();
                    AppUtils.refreshWidgets(getActivityContext());
                }
                selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Passing null instead of the saved state keeps the fragment manager from restoring old
        // fragments.
        super.onCreate(null);

        setContentView(R.layout.activity_home);

        ButterKnife.bind(this);
        // The rate helper shows its text in the language of the current resources.
        RateHelper.language = LocaleHelper.getLocale(getResources()).getLanguage();
        BaseApplication.isVisible = true;
        UtilsLib.preventCrashError(this);
        locationIpRequester = new LocationDetector(this);
        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // Each of these five receivers is unregistered in onDestroy.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationReceiver, new IntentFilter("radar.accurate.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION"));
        registerReceiver(unlockReceiver, new IntentFilter("radar.accurate.weather.forecast.weather.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        homeInstance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        initViews();
        updateAutoStartWarning();
        // The open-app interstitial is requested before the splash timer starts, so the first tick
        // already sees interstitialAd, or null when no request was made.
        new Thread(() -> loadInterstitialOpenApp()).run();
        startSplashTimer();

        openWidgetSettingsIfRequested();
        importFamousCities();
        handler.postDelayed(this::onDelayedInit, 2000L);
        scheduleCacheCleanup();

        // Registers onMessageEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        // Starting offline counts as a failed location.
        if (!UtilsLib.isNetworkConnect(this)) markLocationFailed();
    }

    @Override
    protected void onDestroy() {
        // Clearing alive first makes IP lookup callbacks that arrive during teardown do nothing.
        alive = false;
        // The splash and the tasks posted on handler would otherwise run on the destroyed activity.
        if (splashTimer != null) splashTimer.cancel();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(networkReceiver);
        unregisterReceiver(unlockReceiver);
        unregisterReceiver(timeTickReceiver);
        EventBus.getDefault().unregister(this);
        BaseApplication.isVisible = false;
        super.onDestroy();
    }

    /**
     * Delivered on the main thread: dark overlay refresh, recreation, toggling the drawer, or
     * rechecking the auto-start warning.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.DARK_BACKGROUND_ENABLE) {
            updateDarkBackground();
        } else if (event == Event.RECREATE_APP) {
            recreate();
        } else if (event == Event.OPEN_NAV_MENU) {
            onBackNavigation();
        } else if (event == Event.CHECK_AUTO_START_MANAGER) {
            updateAutoStartWarning();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the running state keeps the splash from ending early while the activity is
        // paused.
        BaseApplication.clearRunning();
        if (WeatherFormatter.isLiveBackgroundEnabled()) {
            videoController.pause();
        }
    }

    // Request codes: 1010 phone state, 1004 location.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1010:
                // The denial toast for code 1010 appears only when the system would still show a
                // rationale.
                if ((grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
            case 1004:
                // For code 1004, granted location leads to the GPS dialog, with the first-settings
                // preference cleared, when GPS is off, or to tracking; a denial clears
                // awaitingLocation and falls back to the IP lookup.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    } else {
                        startLocationTracking();
                    }
                } else {
                    awaitingLocation = false;
                    requestLocationIp(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the activity in a new task when the locale changed while it was in the background;
     * super is not called, so no view state is restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (localeChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (WeatherFormatter.isLiveBackgroundEnabled()) {
            videoController.resume();
        }
        stopped = false;
        BaseApplication.setRunning();
        updateLockIcon();
        refreshFragments();

        // The visible fragment is updated after the pending layout pass runs, through pager.post.
        if (pagerAdapter != null)
            pager.post(() -> pagerAdapter.updateFragment(pager.getCurrentItem()));
    }

    @Override
    protected void onStop() {
        // Marks the activity stopped so onSplashFinished skips the interstitial, and clears the
        // overlay state.
        stopped = true;
        WeatherFormatter.setOverlayState(this, false);
        super.onStop();
    }

    /**
     * Built only once per activity, because a non-null proDialog returns at once; show failures
     * are printed.
     */
    public void showProDialog() {
        if (proDialog != null) return;

        proDialog = new MaterialDialog.Builder(this)
                .content(R.string.lbl_get_pro_version_title)
                .negativeText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive((dialog, which) -> onProAccept(dialog, which))
                .neutralText(getString(R.string.lbl_no_thanks))
                .onNeutral((dialog, which) -> onProDismiss(dialog, which))
                .build();
        try {
            proDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always starts LocationService and returns true; the accuracy dialog appears only when the
     * location mode is not high accuracy while GPS is on.
     */
    public boolean startLocationTracking() {
        if (!isLocationEnabled()) {
            if (isGpsEnabled()) {
                showLocationAccuracyDialog();
            }
        }
        startService(new Intent(this, LocationService.class));
        return true;
    }

    // True only in high accuracy mode on KitKat and later, otherwise when any provider is allowed.
    public boolean isLocationEnabled() {
        int locationMode = 0;
        boolean locationEnable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // If the setting cannot be read, locationMode stays 0, which equals
                // LOCATION_MODE_OFF, and the result is false; battery-saving or sensors-only modes
                // also give false.
                locationMode = Settings.Secure.getInt(getActivityContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                locationEnable = locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            }

        } else {
            String locationProviders = Settings.Secure.getString(getActivityContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationEnable = !TextUtils.isEmpty(locationProviders);
        }

        return locationEnable;
    }

    /**
     * Reports only whether the GPS provider is enabled, independent of the location mode checked
     * above.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @OnClick(R.id.btnCheckAutoStartManager)
    void showDialogAutoStartManager() {
        OverlayPermissionHelper.showAutoStartDialog(getActivityContext(), autoStartCallback);
    }

    // Opens the Wi-Fi settings when there is no connection; returns true if they were opened.
    public boolean isNetworkAvailableOrSettings() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean connected = (networkInfo != null && networkInfo.isConnected());
        if (!connected) {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a new list object, assigns it to the field and rebuilds the pager on it, so later
     * in-place reloads act on this new list.
     */
    public void reloadAddressList() {
        ArrayList<Address> addresses = new ArrayList<>(ApplicationModules.getAddressList(getActivityContext()));

        ensureAdAddress(addresses);
        this.addresses = addresses;
        setupPager();

        if (hasWidget) selectAddressByName(widgetLocation);
    }

    /**
     * Shows the dark overlay only when KEY_DARK_BACKGROUND_ENABLE is true, which is also its
     * default-off state when unset.
     */
    public void updateDarkBackground() {
        boolean isEnableDarkBackground = SharedPreference.getBoolean(getActivityContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
        if (!isEnableDarkBackground) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
        }
    }

    public TextView getLockTextView() {
        return lockHomeText;
    }

    // Shows the title ellipsized first and switches it to a marquee after 3 seconds.
    public void startMarquee() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (titleHandler == null) {
            titleHandler = new Handler();
        }
        // Removing the pending runnable first restarts the 3-second count when titles change
        // quickly.
        titleHandler.removeCallbacks(marqueeRunnable);
        titleHandler.postDelayed(marqueeRunnable, 3000L);
    }

    /**
     * Delegates to handleBackPress under the activity's lock.
     */
    @Override
    public synchronized void finishOnce() {
        handleBackPress();
    }

    public void handleBackPress() {
        try {
            // Back presses are ignored while the startup overlay is visible.
            if (mProgressLoading != null && mProgressLoading.getVisibility() == View.VISIBLE)
                return;

            // Popping a pushed fragment restores the pager, drawer, background, title and location
            // button, and counts one return for the interstitial schedule.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                try {
                    dailyListFragment = null;
                    hourlyListFragment = null;
                    dayHoursFragment = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);

                WeatherFormatter.setOverlayState(this, false);
                showInterstitialAd();
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                restoreBackground(false);
                setTitleText(currentTitle);
                setNavIcon(getResources().getDrawable(R.drawable.ic_menu));
                enableLocationButton();
                optionHomeLayout.setVisibility(View.VISIBLE);
                setLocationClicksBlocked(false);
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerContainer);
            } else if (!hideRate ? !RateHelper.showRateDialog(this, 1, WeatherState.supportEmail, getString(R.string.app_name)) : true) {
                SharedPreferences sharedPreferences = getSharedPreferences("radar.accurate.weather.forecast.EXIT_APP_PREF", MODE_PRIVATE);
                boolean isExitAppDiscardFlag = sharedPreferences.getBoolean("EXIT_APP_SEL", false);
                if (!isExitAppDiscardFlag) {
                    onExitRequested();
                } else finish();
            } else {
                postExitCheck();
            }
            // Runs after every path except the early return while loading.
            refreshFragments();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
