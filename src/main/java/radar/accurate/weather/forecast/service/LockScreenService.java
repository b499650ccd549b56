/*
 * Shows a full-screen weather overlay as a lock screen, drawn in a window added through
 * WindowManager, and closes it on user actions, a finished swipe or a phone call. onCreate checks
 * the preference and overlay permission, adds the overlay windows, binds the views, takes audio
 * focus and then loads the first saved address and its cached weather on an io thread. The result
 * decides whether to show cached data, detect the location or request fresh weather, and network
 * callbacks feed the parsed entity back into showWeather on the main thread. The fields address,
 * weatherEntity and adapter are shared by all these paths, and most exits call stopSelf followed
 * by onDestroy.
 */
package radar.accurate.weather.forecast.service;

import radar.accurate.weather.forecast.helpers.WidgetBackgroundResolver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import radar.accurate.weather.forecast.BaseApplication;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.adapters.LockScreenPagerAdapter;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.network.LocationDetector;
import radar.accurate.weather.forecast.network.WeatherCallback;
import radar.accurate.weather.forecast.network.RequestType;
import radar.accurate.weather.forecast.network.WeatherFetcher;
import radar.accurate.weather.forecast.helpers.AppShareHelper;
import radar.accurate.weather.forecast.helpers.LocaleHelper;
import radar.accurate.weather.forecast.helpers.NotificationPermissionChecker;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.Event;
import radar.accurate.weather.forecast.models.LocationNetwork;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.location.Geometry;
import radar.accurate.weather.forecast.models.location.Location;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.weather.listeners.OnPageLifecycleListener;
import radar.accurate.weather.forecast.weather.listeners.OnViewToggleListener;
import radar.accurate.weather.forecast.weather.indicator.CirclePageIndicatorLockScreen;
import radar.accurate.weather.forecast.weather.kenburnsview.KenBurnsView;

public class LockScreenService extends Service implements Response.ErrorListener,
        LockScreenPagerAdapter.Callback, WeatherCallback, OnViewToggleListener,
        OnPageLifecycleListener {

    /**
     * Preference key holding a counter that is set to 1 the first time the overlay settings screen
     * is opened; isOverlayPermissionRequested treats any value of 1 or more as already asked.
     */
    private final String overlayPermissionFlag = "FLAG_GRANT_OVERLAY_PERMISSION";
    private Context context;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener;
    private View lockScreenView, focusView;
    private KenBurnsView backgroundView;
    private ViewPager viewPager;
    private ImageView darkBackground;
    private SwipeLayout swipeLayout;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout preparingLayout;
    private CirclePageIndicatorLockScreen pageIndicator;
    private LockScreenPagerAdapter adapter;
    private NotificationPermissionChecker notificationChecker;
    /**
     * Starts as an empty Address so callers never see null before loading; loadAddressAndWeather
     * replaces it with the first saved address and onMessageEvent or the IP location response may
     * change it later.
     */
    private Address address = new Address();
    private WindowManager windowManager;
    /**
     * Holds the entity read from the cache in loadAddressAndWeather; later network results are not
     * stored here, so its nullness tells the error handlers whether anything was ever shown.
     */
    private WeatherEntity weatherEntity;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped through LocaleHelper before the service uses it, so every
        // later getString and resource lookup goes through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @SuppressLint({"InflateParams", "InlinedApi", "CheckResult"})
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // When the lock screen preference is off the service ends before registering with EventBus
        // or creating any view.
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            stopSelf();
            return;
        }

        EventBus.getDefault().register(this);

        audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        notificationChecker = new NotificationPermissionChecker(context);

        // A bare View used only as a zero-size overlay window; addOverlayViews adds it before the
        // lock screen view.
        focusView = new View(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        // Inflated with a null parent because the view becomes the root of its own window rather
        // than part of a layout.
        lockScreenView = layoutInflater.inflate(R.layout.view_lock_screen, null);

        // The overlay windows are added inside ensureOverlayPermission, so bindViews only runs on
        // views already attached; the loading work runs on an io thread and its result is
        // delivered on the main thread.
        if (ensureOverlayPermission()) {
            bindViews();
            requestAudioFocus();
            Observable.create((ObservableOnSubscribe<Object>) this::loadAddressAndWeather)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Object>) this::onWeatherResult, this::onLoadError);
        } else {
            // Without the permission the service stops; on the first refusal the settings screen
            // has already been opened so the user can grant it before the next start.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("LockScreenService destroy");
        EventBus.getDefault().unregister(this);
        // onDestroy is also called directly after stopSelf in several places, so it can run twice,
        // and the views may never have been added. removeView throws for a view that is not
        // attached, so the failure is only logged. The focus view was added first, so it is
        // removed first.
        try {
            if (lockScreenView != null) {
                if (windowManager != null) {
                    // Both views are removed from the same WindowManager field that onCreate set.
                    windowManager.removeView(focusView);
                    windowManager.removeView(lockScreenView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (adapter != null) {
            // The adapter registered a time receiver, and it is released here so it does not
            // outlive the service.
            adapter.unregisterTimeReceiver();
        }
        if (onAudioFocusChangeListener != null) {
            // Only done when requestAudioFocus ran, since the listener is null otherwise.
            audioManager.abandonAudioFocus(onAudioFocusChangeListener);
        }

        super.onDestroy();
    }

    /**
     * Emits true when a cached entity exists, false when weather must be requested or the current
     * location is unknown, and an error when no address is saved. After onError the emitter is
     * already terminated, so the onComplete in finally has no effect in that case.
     */
    private void loadAddressAndWeather(ObservableEmitter<Object> e) {
        try {
            List<Address> list = ApplicationModules.getAddressList(context);
            if (list == null || list.isEmpty()) {
                e.onError(new NullPointerException(getString(R.string.lbl_location_not_found)));
                return;
            }

            address = list.get(0);
            if (address == null) {
                e.onError(new NullPointerException(getString(R.string.lbl_location_not_found)));
                return;
            }

            // A current-location address without geometry cannot be used for a request yet, so
            // false tells onWeatherResult to detect the location first.
            if (address.isCurrentAddress && address.getGeometry() == null) {
                e.onNext(false);
                return;
            }

            // Cached weather is looked up by the id derived from the address; a miss also emits
            // false so a network request follows.
            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
            if (weatherEntity == null) {
                e.onNext(false);
                return;
            }

            // The cached entity gets the address text so the adapter can show it as the page
            // title.
            weatherEntity.setAddressFormatted(address.getFormatted_address());
            e.onNext(true);
        } catch (Exception ex) {
            DebugLog.loge(ex);
            e.onError(ex);
        } finally {
            e.onComplete();
        }
    }

    private void onLoadError(Throwable throwable) {
        DebugLog.loge(throwable.getMessage());
        // Any failure while loading, including having no saved address, closes the lock screen.
        stopSelf();
    }

    /**
     * The value is the Boolean emitted by loadAddressAndWeather. With false the same geometry test
     * as in loading picks location detection; otherwise a request is made with a null entity,
     * which always passes the age test in requestWeatherUpdate.
     */
    private void onWeatherResult(Object hasCachedWeather) {
        DebugLog.loge("");
        if ((boolean) hasCachedWeather) {
            showWeather(weatherEntity);
        } else if (address.isCurrentAddress && address.getGeometry() == null) {
            new LocationDetector(this).detectLocation(context);
        } else {
            requestWeatherUpdate(null);
        }
    }

    private void requestWeatherUpdate(WeatherEntity entity) {
        // Without coordinates nothing is requested and the refresh spinner is left as it was.
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }
        double lat = address.getGeometry().getLocation().getLat();
        double lon = address.getGeometry().getLocation().getLng();

        // Data younger than 15 minutes is not requested again
        if (entity == null || (System.currentTimeMillis() - entity.getUpdatedTime() >= 900000L)) {
            new WeatherFetcher(RequestType.WEATHER_REQUEST, this).getWeatherDataIfStale30Min(lat, lon, 0L);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The adapter is built only once. Later calls keep it and only change the background and run
     * notifyDataSetChanged, so the entity passed in is not handed to an existing adapter.
     */
    private void showWeather(WeatherEntity entity) {
        if(entity != null){
            preparingLayout.setVisibility(View.GONE);
            // The background image is chosen from the icon of the current conditions of the
            // entity.
            backgroundView.setImageResource(WidgetBackgroundResolver.getWidgetBackground(entity.getCurrently().getIcon()));
            String formatted = entity.getAddressFormatted();
            if (adapter == null) {
                adapter = new LockScreenPagerAdapter(this, entity,
                        formatted, this, this, this, notificationChecker, viewPager);
                viewPager.setAdapter(adapter);
                pageIndicator.setViewPager(viewPager);
            }
        }else if(adapter == null){
            adapter = new LockScreenPagerAdapter(this, null,
                    null, this, this, this, notificationChecker, viewPager);
            viewPager.setAdapter(adapter);
            pageIndicator.setViewPager(viewPager);
        }

        adapter.notifyDataSetChanged();

        // A new listener is created on each call; selecting a page switches the swipe direction
        // through updateSwipeMode.
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateSwipeMode();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        viewPager.addOnPageChangeListener(onPageChangeListener);
    }

    /**
     * Returns true only after addOverlayViews ran. On Android M and later without permission, the
     * first call opens the system overlay settings and records the request; a later call turns the
     * lock screen preference off and broadcasts the unlock action instead of asking again. Below M
     * no runtime check is needed.
     */
    public boolean ensureOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!RuntimePermissions.checkOverlayPermission(this)) {
                // The permission was already requested once: give up and turn the lock screen off
                if (isOverlayPermissionRequested()) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);

                    if (!RuntimePermissions.checkOverlayPermission(context)) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                    }

                    sendBroadcast(new Intent("radar.accurate.weather.forecast.weather.unlock"));
                    return false;
                }
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // NEW_TASK is needed because the activity is started from a service, which has no
                // task of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                SharedPreference.setInt(context, overlayPermissionFlag, 1);
                return false;
            } else {
                addOverlayViews();
                return true;
            }
        } else {
            addOverlayViews();
            return true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a started service must become a foreground service, which needs a
            // visible notification.
            startForegroundNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Adds the zero-size focus window first, then the full-screen lock window. Any exception from
     * addView is only logged, so ensureOverlayPermission still returns true after a failed add.
     */
    public void addOverlayViews() {
        if (RuntimePermissions.checkOverlayPermission(this)) {
            DebugLog.loge("");
            try {
                final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int focusViewType;
                // From Android O overlay windows must use TYPE_APPLICATION_OVERLAY; the older
                // system window types are rejected there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    focusViewType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    focusViewType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                }
                // Zero width and height with NOT_FOCUSABLE and NOT_TOUCH_MODAL let this window
                // pass all touches and key input through to what lies below it.
                WindowManager.LayoutParams overlayParamsForFocusView = new WindowManager.LayoutParams(
                        0,
                        0,
                        focusViewType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT
                );
                assert windowManager != null;
                windowManager.addView(focusView, overlayParamsForFocusView);

                int lockViewType;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    lockViewType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    lockViewType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                // Flags of 0 make the lock window focusable and touch-modal, so it takes all input
                // while it covers the screen.
                WindowManager.LayoutParams lockViewParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        lockViewType,
                        0,
                        PixelFormat.TRANSLUCENT
                );
                windowManager.addView(lockScreenView, lockViewParams);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "InlinedApi"})
    private void bindViews() {
        // Density converts dp to pixels: a radius of 5 at density 3 gives 15 px for the indicator
        // dots.
        float density = getResources().getDisplayMetrics().density;

        swipeLayout = lockScreenView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = lockScreenView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = lockScreenView.findViewById(R.id.viewpager_lock_screen);
        backgroundView = lockScreenView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = lockScreenView.findViewById(R.id.indicator_lock);
        darkBackground = lockScreenView.findViewById(R.id.iv_dark_background);
        preparingLayout = lockScreenView.findViewById(R.id.ll_preparing_data);

        preparingLayout.setVisibility(View.VISIBLE);
        pageIndicator.setRadius(5 * density);
        // Pull-to-refresh starts disabled; the listener is set so refreshing works if the layout
        // is enabled later.
        refreshLayout.setEnabled(false);
        // reloadWeather passes the current entity, so a pull within 15 minutes of the last update
        // only stops the spinner.
        refreshLayout.setOnRefreshListener(this::reloadWeather);
        // The listener returns true for every event, so the indicator's own touch handling never
        // runs.
        pageIndicator.setOnTouchListener(LockScreenService::onIndicatorTouch);
        setLeftSwipeMode();
        updateDarkBackground();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            lockScreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // Fades the pages with the horizontal offset: 0 px gives alpha 1, 150 px gives 0.5
                // and 300 px gives 0.
                viewPager.setAlpha((float) (300 - Math.abs(leftOffset)) / 300);
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // A swipe that fully opens the layout closes the lock screen through the same path
                // as a page error.
                onPageError();
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
                viewPager.setAlpha(1);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }
        });
    }

    /**
     * Left-edge drag is used on the first page; addDrag attaches the img_background view to that
     * edge and the other three directions are turned off.
     */
    private void setLeftSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirror of setLeftSwipeMode for the second page, dragging from the right edge.
     */
    private void setRightSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Only pages 0 and 1 change the mode; any other page keeps the last mode set.
     */
    private void updateSwipeMode() {
        if (viewPager.getCurrentItem() == 0) {
            setLeftSwipeMode();
        } else if (viewPager.getCurrentItem() == 1) {
            setRightSwipeMode();
        }
    }

    private static boolean onIndicatorTouch(View v, MotionEvent event) {
        return true;
    }

    private void reloadWeather() {
        requestWeatherUpdate(weatherEntity);
    }

    public void requestAudioFocus() {
        // A duckable transient loss is only logged; a plain transient loss, such as one caused by
        // an incoming call, schedules checkAudioMode.
        onAudioFocusChangeListener = focusChange -> {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    DebugLog.loge("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // The mode is read 100 ms later, on a fresh single-thread executor rather than
                    // in the callback. The executor is shut down at once; its thread ends after the
                    // check.
                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.schedule(this::checkAudioMode, 100, TimeUnit.MILLISECONDS);
                    scheduler.shutdown();
                    break;
            }
        };

        // Focus is requested on the voice call stream so that call audio taking focus reaches this
        // listener.
        audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    // Closes the lock screen while the phone rings or a call is active
    private void checkAudioMode() {
        // Runs on the scheduler thread; getMode is read twice, once for the log and once for the
        // switch.
        DebugLog.loge("onAudioFocusChange defer mode = " + audioManager.getMode());
        switch (audioManager.getMode()) {
            case AudioManager.MODE_RINGTONE:
            case AudioManager.MODE_IN_CALL:
                stopSelf();
                break;
        }
    }

    public void updateDarkBackground() {
        // Reads the dark background setting each time it is called, defaulting to off when the key
        // is missing.
        if (!SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageLoad() {
        if (swipeLayout != null) {
            DebugLog.loge("");
            // Stops parents of the swipe layout from taking the touch stream, so gestures inside a
            // loading page are not turned into swipes.
            swipeLayout.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onPageReady() {
        // Same as onPageLoad but applied to the pager, so gestures in a ready page do not turn
        // into page changes.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onPageError() {
        // onDestroy is called directly after stopSelf so the windows are removed at once rather
        // than when the system destroys the service.
        stopSelf();
        onDestroy();
    }

    @Override
    public void onViewToggled(View view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.tvDoneLock:
                // The done button closes the overlay only when the lock screen preference is off,
                // and the unlock broadcast then reports that change.
                if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("radar.accurate.weather.forecast.weather.unlock"));
                }
                break;
            case R.id.iv_camera_lock:
                // When the check for this package returns false its launch intent is used;
                // otherwise MainActivity is started only if BaseApplication reports it is not
                // running. The lock screen closes in every case.
                boolean isRadarAppInstalled = WeatherFormatter.isAppInstalled(context, "radar.accurate.weather.forecast");
                if (!isRadarAppInstalled) {
                    Intent appSplash = getPackageManager()
                            .getLaunchIntentForPackage("radar.accurate.weather.forecast");
                    if (appSplash != null) {
                        appSplash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(appSplash);
                    }
                } else {
                    if (!BaseApplication.isRunning()) {
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    }
                }
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                // The overlay is removed before the rate screen opens so it does not cover it.
                AppShareHelper.rateApp(context);
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                // As with rating, the overlay is removed first so the share chooser is visible.
                AppShareHelper.shareApp(context);
                break;
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
        }
    }

    private boolean isOverlayPermissionRequested() {
        // True once ensureOverlayPermission has stored 1 after opening the settings screen.
        return SharedPreference.getInt(context, overlayPermissionFlag, 0) >= 1;
    }

    private void startForegroundNotification() {
        String channelId = "weather_lock_screen";
        Notification notification;
        // This Builder constructor and NotificationChannel need API 26, which is why
        // onStartCommand calls this only on Android O and later.
        Notification.Builder notificationBuilder = new Notification.Builder(this, channelId);
        notificationBuilder.setOngoing(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.txt_lock_screen))
                .setSmallIcon(R.drawable.ic_lock)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setTicker(channelId);

        notification = notificationBuilder.build();

        NotificationChannel notificationChannel = new NotificationChannel(channelId, "Lock Screen Service",
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription("Lock Screen Service");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;
        // Creating a channel whose id already exists does not make a second one, so repeated
        // starts are harmless here.
        notificationManager.createNotificationChannel(notificationChannel);
        // A fixed id means each start replaces the same foreground notification.
        startForeground(1338, notification);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        refreshLayout.setRefreshing(false);
        // With nothing loaded from cache there is no screen to keep, so the service stops;
        // otherwise old data stays and only the rate button is hidden.
        if(weatherEntity == null){
            stopSelf();
        }else if (adapter != null) {
            adapter.hideRateButton();
        }
    }

    @Override
    public void onWeatherError(RequestType type, int code, String message) {
        DebugLog.loge(type);
        refreshLayout.setRefreshing(false);
        // Same handling as onErrorResponse for failures reported through WeatherCallback.
        if(weatherEntity == null){
            stopSelf();
        }else if (adapter != null) {
            adapter.hideRateButton();
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onWeatherSuccess(RequestType requestType, String response, String from) {
        DebugLog.loge(requestType);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            refreshLayout.setRefreshing(false);
            // Parsing and saving run on an io thread; the spinner is stopped first, before the
            // result arrives.
            Observable.create((ObservableOnSubscribe<Object>) e -> fetchWeather(response, e))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Object>) this::onWeatherLoaded, (Consumer<Throwable>) this::onWeatherError);
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            // The IP lookup response gives the city, country and coordinates that fill the current
            // address, which is saved and then used for a weather request.
            LocationNetwork network = new Gson().fromJson(response, LocationNetwork.class);
            // The city and country are joined with a comma and no space, for example
            // "Paris,France".
            address.setFormatted_address(network.getCity() + "," + network.getCountry());
            address.setGeometry(new Geometry(new Location(network.getLatitude(), network.getLongitude())));
            PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
            requestWeatherUpdate(weatherEntity);
        }
    }

    private void fetchWeather(String response, ObservableEmitter<Object> e) {
        try {
            WeatherEntity entity = WeatherFormatter.parseWeatherEntity(response);
            if (entity != null) {
                // The timestamp set here is what requestWeatherUpdate compares against the
                // 15-minute limit.
                entity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    entity.setAddressFormatted(address.getFormatted_address());
                    // The entity is cached under the address id so the next start can show it
                    // without a request.
                    ApplicationModules.getInstance().saveWeatherData(this, ApplicationModules.getAddressId(address), entity);
                }
            }
            e.onNext(entity);
        } catch (Exception ex) {
            DebugLog.loge(ex);
            e.onError(ex);
        }
        e.onComplete();
    }

    /**
     * weatherEntity keeps the cached entity; only its nullness decides whether an empty result
     * stops the service.
     */
    private void onWeatherLoaded(Object entity) {
        if(entity != null){
            showWeather((WeatherEntity) entity);
        }else if(weatherEntity == null){
            stopSelf();
        }
    }

    private void onWeatherError(Throwable throwable) {
        // A parse or save failure stops the service only when no cached data is on screen.
        if(weatherEntity == null){
            stopSelf();
        }
        DebugLog.loge(throwable.getMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        // Only the current-address event is handled, and only while location tracking is enabled.
        if (event == Event.CURRENT_ADDRESS_CHANGED) {
            if (WeatherFormatter.isLocationTrackingEnabled(context)) {
                Address currentAddress = ApplicationModules.getCurrentAddress(context);
                if (currentAddress == null) {
                    return;
                }

                // The new address updates the title on the pages; no new weather request is made
                // for it.
                address = currentAddress;

                if(adapter != null){
                    adapter.setAddress(address.getFormatted_address());
                }
            }
        }
    }
}
