/*
 * Supplies a two-page ViewPager shown over the lock screen. Page 0 is a clock banner with an
 * unlock bar, settings and camera buttons and an hourly strip; page 1 is a detail view with
 * current conditions and hourly and daily lists. The constructor stores the weather data, address
 * and listeners, joins three WeatherState registries and a minute-tick receiver, and turns the
 * entity's hour offset into milliseconds. instantiateItem then inflates a page and binds it into a
 * new PageViews holder kept in fields. Later calls such as setAddress, hideRateButton and each
 * minute tick act through those kept holders and clock views, so they reach only pages already
 * instantiated. User actions go outward through OnViewToggleListener and OnPageLifecycleListener,
 * and the settings dialog writes preferences and can stop the lock service.
 */
package radar.accurate.weather.forecast.adapters;

import radar.accurate.weather.forecast.widgets.base.BaseWeatherWidget;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.AlarmScheduler;
import radar.accurate.weather.forecast.helpers.DateFormatHelper;
import radar.accurate.weather.forecast.helpers.NotificationPermissionChecker;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.Precipitation;
import radar.accurate.weather.forecast.models.Pressure;
import radar.accurate.weather.forecast.models.weather.Currently;
import radar.accurate.weather.forecast.models.weather.DataDay;
import radar.accurate.weather.forecast.models.weather.DataHour;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.service.ServiceLockScreen;
import radar.accurate.weather.forecast.weather.WeatherState;
import radar.accurate.weather.forecast.weather.events.lifecycle.LifecycleObserver;
import radar.accurate.weather.forecast.weather.events.refresh.OnRefreshListener;
import radar.accurate.weather.forecast.weather.events.update.OnUpdateListener;
import radar.accurate.weather.forecast.weather.customview.UnlockBar;
import radar.accurate.weather.forecast.weather.listeners.OnPageLifecycleListener;
import radar.accurate.weather.forecast.weather.listeners.OnViewToggleListener;
import radar.accurate.weather.forecast.weather.listeners.Tagged;

public class LockScreenPagerAdapter extends PagerAdapter
        implements Tagged, OnRefreshListener, OnUpdateListener, LifecycleObserver {
    /**
     * Told of each button press with true, and with false when the settings dialog is closed
     * through its done button.
     */
    private OnViewToggleListener controller;
    private Callback callback;
    /**
     * Gets onPageLoad when an hourly list is touched, onPageReady when the unlock bar is touched,
     * and onPageError on unlock or when the lock screen is turned off.
     */
    private OnPageLifecycleListener lockListener;
    private Context context;
    private ViewPager viewPager;
    private TextView timeText;
    private TextView ampmText;

    private WeatherEntity weatherEntity;
    private String address;
    private NotificationPermissionChecker notificationChecker;
    /**
     * Location UTC offset in milliseconds, passed to both hourly adapters and to sunrise/sunset
     * formatting; it stays 0 when the entity is null or its offset does not parse as a float.
     */
    private int timeOffset = 0;

    /**
     * address is shown on both pages. Registration happens only here. The TIME_TICK
     * receiver stays registered until unregisterTimeReceiver() is called. The three registries are
     * left in destroyItem().
     */
    public LockScreenPagerAdapter(Service service, WeatherEntity weatherEntity, String address,
            OnViewToggleListener controller, Callback callback,
            OnPageLifecycleListener lockListener,
            NotificationPermissionChecker notificationChecker, ViewPager viewPager) {
        this.context = service;
        this.weatherEntity = weatherEntity;
        this.controller = controller;
        this.callback = callback;
        this.lockListener = lockListener;
        this.address = address;
        WeatherState.TimeReceiverRegistry.register(this);
        WeatherState.ScreenStateRegistry.register(this);
        WeatherState.ConfigChangeRegistry.register(this);
        this.notificationChecker = notificationChecker;
        this.viewPager = viewPager;
        // ACTION_TIME_TICK is delivered only to receivers registered in code, so it is registered
        // here at runtime on the service context.
        this.context.registerReceiver(this.timeTickReceiver,
                new IntentFilter(Intent.ACTION_TIME_TICK));
        if (weatherEntity != null) {
            try {
                // offset is given in hours; stored in milliseconds
                Float offsetHours = Float.parseFloat(this.weatherEntity.getOffset());
                // For example an offset of "5.5" gives 5.5 × 60 × 60 × 1000 = 19,800,000 ms, and
                // "-7" gives -25,200,000 ms.
                this.timeOffset = (int) ((offsetHours * 60.0F) * 60.0F * 1000.0F);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Looks up every detail-page view into the holder and fills it from the entity; with a null
     * entity nothing is looked up, so all holder fields stay null, which setAddress and
     * hideRateButton have to allow for. The daily data must hold at least one day, since day 0
     * supplies today's range, sun times and moon phase. Units and clock style are read from
     * preferences only at bind time.
     */
    @SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
    private void bindHomeViews(View view, PageViews homeViews) {
        if (weatherEntity != null) {
            int iconId = WeatherFormatter.getWeatherIcon(this.weatherEntity.getCurrently().getIcon());
            // A summary containing "Humid" overrides the icon mapping with the humidity drawable,
            // for both the precip-type icon and the main icon.
            if (this.weatherEntity.getCurrently().getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }
            // Both flags are stored as strings and parsed, so a missing key or anything other than
            // "true" (case ignored) gives false, meaning Celsius and the 24-hour clock.
            boolean isFahrenheit = Boolean
                    .parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this.context));
            boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this.context));


            homeViews.adsBannerLayout = view.findViewById(R.id.ll_ads_banner_lock_screen);
            homeViews.nativeAdTopLayout = view.findViewById(R.id.ll_native_adview_lock_top);
            homeViews.nativeAdBottomLayout = view.findViewById(R.id.ll_native_adview_lock_botton);
            homeViews.temperatureView = view.findViewById(R.id.tv_temperature_lock_details);
            homeViews.temperatureUnitView = view.findViewById(R.id.tv_type_temperature_details);
            homeViews.maxTemperatureView = view.findViewById(R.id.tv_temperature_max_lock_details);
            homeViews.minTemperatureView = view.findViewById(R.id.tv_temperature_min_lock_details);
            homeViews.windBearingView = view.findViewById(R.id.tv_wind_details);
            homeViews.windSpeedView = view.findViewById(R.id.tv_wind_speed_details);
            homeViews.summaryView = view.findViewById(R.id.tv_summary_details);
            homeViews.precipTypeIcon = view.findViewById(R.id.iv_precip_type_lock_details);
            homeViews.dailyList = view.findViewById(R.id.rv_day_lock_details);
            homeViews.hourlyList = view.findViewById(R.id.rv_hour_lock_details);
            homeViews.addressView = view.findViewById(R.id.tv_name_lock);
            homeViews.humidityView = view.findViewById(R.id.tvHumidity);
            homeViews.precipitationView = view.findViewById(R.id.tvPrecipitation);
            homeViews.feelsLikeView = view.findViewById(R.id.tvWillHome);
            homeViews.sunriseView = view.findViewById(R.id.tvSunrise);
            homeViews.dewPointView = view.findViewById(R.id.tvDewPoint);
            homeViews.cloudCoverView = view.findViewById(R.id.tvCloudCover);
            homeViews.pressureView = view.findViewById(R.id.tvPressure);
            homeViews.sunsetView = view.findViewById(R.id.tvSunset);
            homeViews.chanceOfRainView = view.findViewById(R.id.tv_chance_of_rain);
            homeViews.uvIndexView = view.findViewById(R.id.tv_uv_index);
            homeViews.moonPhaseView = view.findViewById(R.id.tv_moon_phases);
            homeViews.moonPhaseIcon = view.findViewById(R.id.iv_moon_phases);
            homeViews.weatherIcon = view.findViewById(R.id.ivWeatherHome);
            homeViews.shareButton = view.findViewById(R.id.iv_share_details_lock);
            homeViews.rateButton = view.findViewById(R.id.iv_rate_details_lock);
            // The rate button is hidden when there is no network at bind time; hideRateButton can
            // hide it later.
            if (!UtilsLib.isNetworkConnect(this.context)) {
                homeViews.rateButton.setVisibility(View.GONE);
            }


            Currently currently = weatherEntity.getCurrently();
            ArrayList<DataDay> days = weatherEntity.getDaily().getData();
            ArrayList<DataHour> hours = weatherEntity.getHourly().getData();
            DataDay today = weatherEntity.getDaily().getData().get(0);
            String timezone = weatherEntity.getTimezone();

            homeViews.addressView.setText(address);
            homeViews.addressView.setSelected(true);
            homeViews.shareButton.setOnClickListener(LockScreenPagerAdapter.this::onShareClick);
            homeViews.rateButton.setOnClickListener(LockScreenPagerAdapter.this::onRateClick);

            // Cloud cover and humidity arrive as fractions: 0.43 becomes Math.round(43.0) = 43,
            // shown as "43 %".
            homeViews.cloudCoverView.setText(
                    String.format("%s %%", String.valueOf(Math.round(currently.getCloudCover() * 100))));
            homeViews.precipTypeIcon.setImageResource(iconId);
            homeViews.weatherIcon.setImageResource(iconId);
            homeViews.humidityView
                    .setText(String.format("%s %%", String.valueOf(Math.round(currently.getHumidity() * 100))));

            homeViews.summaryView.setText(WeatherFormatter.translateSummary(currently.getSummary(), context));
            homeViews.windBearingView.setText(WeatherFormatter.getWindDirection(currently.getWindBearing(), context));
            homeViews.uvIndexView.setText(WeatherFormatter.formatUvIndex(this.context, currently.getUvIndex()));
            // The moon phase is held as a string on day 0 and parsed with Double.parseDouble, once
            // for the name and again for the icon.
            homeViews.moonPhaseView.setText(WeatherFormatter.getMoonPhaseName(Double.parseDouble((weatherEntity.getDaily().getData().get(0)).getMoonPhase()), this.context));

            homeViews.moonPhaseIcon.setImageResource(WeatherFormatter.getMoonPhaseIcon(Double.parseDouble((weatherEntity.getDaily().getData().get(0)).getMoonPhase())));

            // Builds "(type) N%": a probability string "0.5" gives (int)(100 × 0.5) = 50 and the
            // text "(T) 50%", where T is the precip-type text. A null probability counts as "0",
            // and a non-numeric one appends " 0" instead, so the text still ends in "0%"; trim
            // strips only the ends.
            StringBuilder rainChance = new StringBuilder();
            rainChance.append("(");
            rainChance.append(WeatherFormatter.getPrecipTypeText(this.context, currently.getPrecipType()));
            rainChance.append(")");
            try {
                rainChance.append(" ");
                rainChance.append((int) (100.0F * Float
                        .parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability())));
            } catch (NumberFormatException e) {
                rainChance.append(" 0");
            }
            rainChance.append("%");
            homeViews.chanceOfRainView.setText(rainChance.toString().trim());

            if (!is12h) {
                // Sun times are Unix seconds, so they are scaled to milliseconds and formatted
                // with the location offset; 24-hour mode uses "HH:mm" and 12-hour mode uses "hh:mm
                // a".
                homeViews.sunriseView.setText(DateFormatHelper.formatMillisWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                homeViews.sunsetView.setText(DateFormatHelper.formatMillisWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                homeViews.sunriseView.setText(DateFormatHelper.formatMillisWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                homeViews.sunsetView.setText(DateFormatHelper.formatMillisWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }

            // Pressure is treated as millibars and shown in the chosen unit: mmHg rounded to a
            // whole number, inHg with two decimals, and hPa as the same rounded number as mbar
            // with a different label. Any stored value that matches none of these falls to mbar.
            if (SharedPreference.getString(this.context, "PRESSURE_UNIT", Pressure.mbar.toString())
                    .equals(Pressure.mmHg.toString())) {
                homeViews.pressureView.setText(String.valueOf(Math.round(WeatherFormatter.mbarToMmHg(currently.getPressure()))) + " " + this.context
                        .getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(this.context, "PRESSURE_UNIT", Pressure.mbar.toString())
                    .equals(Pressure.inHg.toString())) {
                homeViews.pressureView.setText(String.format("%.2f", WeatherFormatter.mbarToInHg(currently.getPressure())) + " " + this.context
                        .getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(this.context, "PRESSURE_UNIT", Pressure.mbar.toString())
                    .equals(Pressure.hPa.toString())) {
                homeViews.pressureView
                        .setText(String.valueOf(Math.round(currently.getPressure())) + " " + this.context.getString(R.string.unit_hPa));
            } else {
                homeViews.pressureView
                        .setText(String.valueOf(Math.round(currently.getPressure())) + " " + this.context.getString(R.string.unit_mbar));
            }

            // Prints up to six decimals without trailing zeros, so 0.1 prints "0.1" and 0 prints
            // "0".
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");
            homeViews.windSpeedView.setText(BaseWeatherWidget.formatWindSpeed(this.context, currently.getWindSpeed()));
            // Intensity is treated as inches: mm mode converts it with inchToMm, and any other
            // stored unit shows the raw inch value.
            if (SharedPreference.getString(this.context, "PRECIPITATION_UNIT", Precipitation.mm.toString())
                    .equals(Precipitation.mm.toString())) {
                homeViews.precipitationView.setText(String.valueOf(decimalFormat.format(WeatherFormatter.inchToMm(currently.getPrecipIntensity())) + " "
                        + this.context.getString(R.string.unit_mm)));
            } else {
                homeViews.precipitationView
                        .setText(String.format("%s %s", String.valueOf(decimalFormat.format(currently.getPrecipIntensity())), this.context
                                .getString(R.string.unit_in)));
            }

            // Source temperatures are Fahrenheit, so this branch only rounds, while the other
            // branch converts each value with fahrenheitToCelsius before rounding; the unit label
            // is a lower-case letter.
            if (isFahrenheit) {
                homeViews.feelsLikeView
                        .setText(String.format("%d", (Math.round(currently.getApparentTemperature()))));
                homeViews.temperatureUnitView.setText("f");
                homeViews.temperatureView.setText(String.format("%d", (Math.round(currently.getTemperature()))));
                homeViews.minTemperatureView.setText(String.format("%d", (Math.round(today.getTemperatureMin()))));
                homeViews.maxTemperatureView.setText(String.format("%d", (Math.round(today.getTemperatureMax()))));
                homeViews.dewPointView.setText(String.valueOf(Math.round(currently.getDewPoint())));
            } else {
                homeViews.feelsLikeView
                        .setText(String.format("%d", (Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getApparentTemperature())))));
                homeViews.temperatureUnitView.setText("c");
                // single-digit positive temperatures get a leading zero
                if ((Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) < 10)
                        & (Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
                    // For example a rounded Celsius value of 7 shows as "07", while 0, 10 or -3
                    // are shown plain.
                    homeViews.temperatureView
                            .setText(String.format("0%d", (Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())))));
                } else {
                    homeViews.temperatureView
                            .setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature()))));
                }

                homeViews.minTemperatureView
                        .setText(String.format("%d", (Math.round(WeatherFormatter.fahrenheitToCelsius(today.getTemperatureMin())))));
                homeViews.maxTemperatureView
                        .setText(String.format("%d", (Math.round(WeatherFormatter.fahrenheitToCelsius(today.getTemperatureMax())))));
                homeViews.dewPointView.setText(String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getDewPoint()))));

            }

            // The hourly adapter gets the offset and both unit and clock flags so its rows match
            // this page; the daily adapter gets the timezone name and only the unit flag.
            WeatherHourAdapter hourlyAdapter = new WeatherHourAdapter(this.context, hours, timeOffset, isFahrenheit,
                    is12h, null, LockScreenPagerAdapter.this);
            homeViews.hourlyList.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL,
                    false));
            homeViews.hourlyList.setItemAnimator(new DefaultItemAnimator());
            homeViews.hourlyList.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();

            DayAdapter dailyAdapter = new DayAdapter(this.context, days, timezone, isFahrenheit, null, null);
            homeViews.dailyList.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL,
                    false));
            homeViews.dailyList.setItemAnimator(new DefaultItemAnimator());
            homeViews.dailyList.setNestedScrollingEnabled(false);
            // On API 23 and later the daily list gets a minimum height of 600 pixels; nested
            // scrolling is already off so it scrolls with the page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                homeViews.dailyList.setMinimumHeight(600);
            }

            homeViews.dailyList.setAdapter(dailyAdapter);
            dailyAdapter.notifyDataSetChanged();
            // This page's hourly list is routed through onHomeHourlyTouch, which forwards the event to
            // homeViews.hourlyList.
            homeViews.hourlyList.setOnTouchListener((list, motionEvent) -> LockScreenPagerAdapter.this.onHomeHourlyTouch(homeViews, list, motionEvent));

        }
    }

    /**
     * Builds the dialog once per banner holder and reuses it afterwards. Each call re-reads both
     * toggles from preferences, so toggle changes from a dialog cancelled with back are discarded;
     * a banner holder from a later instantiateItem builds its own dialog.
     */
    private void showSettingsDialog(PageViews bannerViews, View view) {
        if (bannerViews.settingsDialog == null) {
            bannerViews.settingsDialog = new Dialog(this.context);
            Objects.requireNonNull(bannerViews.settingsDialog.getWindow())
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater layoutInflater =
                    (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert layoutInflater != null;
            @SuppressLint("InflateParams") View dialogView = layoutInflater.inflate(R.layout.dialog_lock_screen_settings, null);
            // requestFeature has to come before setContentView, because Android refuses window
            // features once content has been added.
            bannerViews.settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // the dialog is shown from a service over the lock screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bannerViews.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                bannerViews.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            bannerViews.settingsDialog.setContentView(dialogView);
            // A cancel via back closes the dialog without applySettings, so no preference is
            // written and the controller gets no false call.
            bannerViews.settingsDialog.setCancelable(true);
            WeatherFormatter.resizeView(this.context, dialogView, 90, -1);
        }

        ToggleButton lockToggle = bannerViews.settingsDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton notificationToggle = bannerViews.settingsDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView doneButton = bannerViews.settingsDialog.findViewById(R.id.tvDoneLock);

        // Daily notification is stored as the string "true" or "false" while the lock flag is a
        // real boolean, so each is read with its matching getter.
        notificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this.context)));
        lockToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this.context));
        // Without notification permission the notification toggle cannot be changed, and
        // applySettings shows a toast instead of saving it.
        if (notificationChecker.canPostNotifications()) {
            notificationToggle.setClickable(true);
        } else {
            notificationToggle.setClickable(false);
        }
        // Both toggles are passed along so their state at the moment of the done click is what
        // gets applied.
        doneButton.setOnClickListener(v -> LockScreenPagerAdapter.this.applySettings(bannerViews, notificationToggle, lockToggle, v));
        bannerViews.settingsDialog.show();
    }

    /**
     * The dialog is dismissed and the unlock broadcast sent before any preference is written.
     */
    private void applySettings(PageViews bannerViews, ToggleButton notificationToggle,
            ToggleButton lockToggle, View view) {
        // The false here pairs with the true sent by onSettingsClick when the dialog opened.
        this.controller.onViewToggled(view, false);
        bannerViews.settingsDialog.dismiss();
        sendUnlockBroadcast();
        // A checked toggle schedules the daily jobs and an unchecked one cancels them; the stored
        // string mirrors that choice.
        if (this.notificationChecker.canPostNotifications()) {
            if (notificationToggle.isChecked()) {
                AlarmScheduler.scheduleDailyJobs(this.context);
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", this.context);
            } else {
                AlarmScheduler.cancelDailyJobs(this.context);
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", this.context);
            }
        } else {
            Toast.makeText(this.context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
        // Turning the lock screen off persists false, stops ServiceLockScreen and reports
        // onPageError; leaving it on writes nothing.
        if (!lockToggle.isChecked()) {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, this.context);
            stopLockService();
            this.lockListener.onPageError();
        }
    }


    /**
     * Returns false so the touch is not consumed and the unlock bar still handles the gesture
     * itself.
     */
    private boolean onBannerTouch(View view, MotionEvent motionEvent) {
        this.lockListener.onPageReady();
        return false;
    }

    /**
     * Reports the touch, then hands the event to the banner's hourly list and returns that list's
     * own result.
     */
    private boolean onHourlyTouch(PageViews bannerViews, View view, MotionEvent motionEvent) {
        if (this.lockListener != null) {
            this.lockListener.onPageLoad();
        }
        return bannerViews.hourlyWeatherList.onTouchEvent(motionEvent);
    }

    /**
     * Looks up the banner views and wires their listeners before the entity check, so unlock,
     * settings and camera still work without weather data; only the texts, icon and hourly strip
     * need a non-null entity.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindBannerViews(View view, PageViews bannerViews) {
        // Any exception during binding is logged and stops the binding, which can leave the banner
        // partly bound.
        try {
            boolean isFahrenheit = Boolean
                    .parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this.context));
            boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this.context));
            bannerViews.nativeLeftLayout = view.findViewById(R.id.ll_native_lock_left);
            bannerViews.summaryLockView = view.findViewById(R.id.tv_summary_lock);
            bannerViews.temperatureUnitLockView = view.findViewById(R.id.tv_type_temperate_lock);
            bannerViews.hourTimeView = view.findViewById(R.id.tv_time_hour_lock);
            bannerViews.ampmView = view.findViewById(R.id.tv_type_time_lock_home);
            bannerViews.dayTimeView = view.findViewById(R.id.tv_time_day_lock);
            bannerViews.temperatureLockView = view.findViewById(R.id.tv_temperature_lock);
            bannerViews.maxTemperatureLockView = view.findViewById(R.id.tv_temperature_max_lock);
            bannerViews.minTemperatureLockView = view.findViewById(R.id.tv_temperature_min_lock);
            bannerViews.windSpeedLockView = view.findViewById(R.id.tv_wind_speed);
            bannerViews.thumbnailIcon = view.findViewById(R.id.iv_thumbnail_weather);
            bannerViews.hourlyWeatherList = view.findViewById(R.id.rv_hour_weather);
            bannerViews.settingButton = view.findViewById(R.id.iv_setting_lock);
            bannerViews.cameraButton = view.findViewById(R.id.iv_camera_lock);
            bannerViews.addressLockView = view.findViewById(R.id.tv_address_lock);
            bannerViews.unlockBar = view.findViewById(R.id.iv_unlock);


            // The clock views are kept so the minute tick can repaint them through updateTime().
            timeText = bannerViews.hourTimeView;
            ampmText = bannerViews.ampmView;

            bannerViews.unlockBar.reset();
            bannerViews.unlockBar.setOnUnlockListener(LockScreenPagerAdapter.this::onUnlock);
            bannerViews.unlockBar.setOnTouchListener(LockScreenPagerAdapter.this::onBannerTouch);

            bannerViews.settingButton
                    .setOnClickListener(button -> LockScreenPagerAdapter.this.onSettingsClick(bannerViews, button));
            bannerViews.cameraButton.setOnClickListener(LockScreenPagerAdapter.this::onCameraClick);
            bannerViews.hourlyWeatherList
                    .setOnTouchListener((list, motionEvent) -> LockScreenPagerAdapter.this.onHourlyTouch(bannerViews, list, motionEvent));

            if (weatherEntity != null) {
                Currently currently = weatherEntity.getCurrently();
                // Day 0 is today. An empty daily list throws here, and the outer handler catches
                // it, so the weather texts and hourly strip stay unfilled.
                DataDay today = weatherEntity.getDaily().getData().get(0);
                int iconId = WeatherFormatter.getWeatherIcon(currently.getIcon());
                if (currently.getSummary().contains("Humid")) {
                    iconId = R.drawable.humidity;
                }

                bannerViews.unlockBar.setContentDescription("Gif");
                bannerViews.addressLockView.setText(address);
                // The date line uses the device clock with no location offset applied.
                bannerViews.dayTimeView.setText(WeatherFormatter.formatDate(this.context, System.currentTimeMillis()));
                bannerViews.summaryLockView.setText(WeatherFormatter.translateSummary(currently.getSummary(), context));
                bannerViews.thumbnailIcon.setImageResource(iconId);
                // Fills the clock right away, so the banner does not wait up to a minute for the
                // first tick.
                updateTime();

                bannerViews.windSpeedLockView.setText(BaseWeatherWidget.formatWindSpeed(this.context, currently.getWindSpeed()));
                if (isFahrenheit) {
                    bannerViews.temperatureLockView
                            .setText(Math.round(currently.getTemperature()) + "");
                    bannerViews.minTemperatureLockView
                            .setText(String.valueOf(Math.round(today.getTemperatureMin())));
                    bannerViews.maxTemperatureLockView
                            .setText(String.valueOf(Math.round(today.getTemperatureMax())));
                    bannerViews.temperatureUnitLockView.setText("f");
                } else {
                    bannerViews.temperatureUnitLockView.setText("c");
                    // Same Fahrenheit/Celsius split and leading-zero rule as the detail page, so a
                    // rounded 4 °C shows as "04".
                    if ((Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) < 10)
                            & (Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
                        bannerViews.temperatureLockView.setText(
                                "0" + Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        bannerViews.temperatureLockView.setText(
                                Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) + "");
                    }
                    bannerViews.minTemperatureLockView.setText(
                            String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(today.getTemperatureMin()))));
                    bannerViews.maxTemperatureLockView.setText(
                            String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(today.getTemperatureMax()))));
                }

                ArrayList<DataHour> hours = weatherEntity.getHourly().getData();
                // A new adapter over the entity's hourly data is built on each bind.
                WeatherHourAdapter hourlyAdapter = new WeatherHourAdapter(this.context, hours, timeOffset, isFahrenheit,
                        is12h, null, LockScreenPagerAdapter.this);
                bannerViews.hourlyWeatherList.setLayoutManager(new LinearLayoutManager(this.context,
                        LinearLayoutManager.HORIZONTAL, false));
                bannerViews.hourlyWeatherList.setItemAnimator(new DefaultItemAnimator());
                bannerViews.hourlyWeatherList.setAdapter(hourlyAdapter);
                hourlyAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }


    /**
     * Tells the controller first and then opens the dialog; the matching false comes from
     * applySettings.
     */
    private void onSettingsClick(PageViews bannerViews, View view) {
        this.controller.onViewToggled(view, true);
        showSettingsDialog(bannerViews, view);
    }

    /**
     * Same pattern as onHourlyTouch, applied to the detail page's hourly list.
     */
    private boolean onHomeHourlyTouch(PageViews pageViews, View view, MotionEvent motionEvent) {
        if (this.lockListener != null) {
            this.lockListener.onPageLoad();
        }
        return pageViews.hourlyList.onTouchEvent(motionEvent);
    }


    /**
     * Camera, rate and share only report the tapped view to the controller with true.
     */
    private void onCameraClick(View v) {
        controller.onViewToggled(v, true);
    }

    private void onRateClick(View v) {
        controller.onViewToggled(v, true);
    }

    private void onShareClick(View v) {
        controller.onViewToggled(v, true);
    }

    private void stopLockService() {
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    /**
     * Sent with a custom action on the service context; applySettings sends it before any
     * preference change.
     */
    private void sendUnlockBroadcast() {
        context.sendBroadcast(new Intent("radar.accurate.weather.forecast.weather.unlock"));
    }

    /**
     * Completing the unlock bar is reported as onPageError, the same call made when the lock
     * screen is turned off.
     */
    private void onUnlock() {
        if (lockListener != null) {
            lockListener.onPageError();
        }
    }

    /**
     * Stores the address for pages bound later and repaints pages already bound. If a page was
     * bound without an entity its address view was never looked up, so it is found in the kept
     * page view first; any exception is logged, not thrown.
     */
    public void setAddress(String address) {
        this.address = address;
        try {
            DebugLog.loge(address);

            if (bannerViews != null) {
                if (bannerViews.addressLockView == null) {
                    bannerViews.addressLockView = bannerView.findViewById(R.id.tv_address_lock);
                }
                bannerViews.addressLockView.setText(address);
            }

            if (homeViews != null) {
                if (homeViews.addressView == null) {
                    homeViews.addressView = homeView.findViewById(R.id.tv_name_lock);
                }
                homeViews.addressView.setText(address);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Fires every minute while registered. updateTime() is what repaints the clock.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    /**
     * Nothing is done here; updateTime re-reads the 12-hour preference on every call anyway.
     */
    @Override
    public void onDateFormatChanged() {

    }

    /**
     * Repaints the banner clock from the device time, and before the banner is bound both views
     * are null so the call does nothing. 12-hour mode splits "hh:mm" and the "a" marker across the
     * two views, while 24-hour mode clears the marker; no location offset is used, unlike the
     * hourly rows.
     */
    @Override
    public void updateTime() {
        if (timeText != null && ampmText != null) {
            try {
                if (!Boolean.parseBoolean(PreferenceHelper.getStringKey(
                        "KEY_FORMAT_TIME_12H", this.context))) {
                    timeText.setText(UtilsLib.getDateTime(System.currentTimeMillis(),
                            "HH:mm"));
                    ampmText.setText("");
                } else {

                    // Time and marker come from two separate currentTimeMillis calls.
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(),
                            "hh:mm");
                    String ampm = UtilsLib.getDateTime(System.currentTimeMillis(),
                            "a");
                    timeText.setText(time);
                    ampmText.setText(ampm);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public void onTimeFormatChanged() {

    }

    /**
     * instantiateItem returns the page view itself as its key, so an identity check is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Each call inflates a new layout and replaces the kept view and holder for that position, so
     * setAddress and hideRateButton act on the latest instance. Page 0 is added at child index 0
     * and page 1 at index 1; any other position returns null and adds nothing.
     */
    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                assert inflater != null;
                bannerView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                container.addView(bannerView, 0);
                bannerViews = new PageViews();
                bindBannerViews(bannerView, bannerViews);
                return bannerView;
            case 1:
                assert inflater != null;
                homeView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                container.addView(homeView, 1);
                homeViews = new PageViews();
                bindHomeViews(homeView, homeViews);
                return homeView;
            default:
                return null;
        }
    }

    /**
     * Last inflated banner view and its holder; both are null until position 0 is instantiated.
     */
    View bannerView;
    PageViews bannerViews;

    /**
     * Last inflated detail view and its holder; both are null until position 1 is instantiated.
     */
    View homeView;
    PageViews homeViews;

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the View returned by instantiateItem, so it is removed directly; the kept
        // view and holder fields are left as they are.
        container.removeView((View) object);
        WeatherState.TimeReceiverRegistry.unregister(this);
        WeatherState.ScreenStateRegistry.unregister(this);
        WeatherState.ConfigChangeRegistry.unregister(this);
    }

    @Override
    public int getCount() {
        // Fixed at two: the banner at 0 and the detail page at 1, matching the switch in
        // instantiateItem.
        return 2;
    }

    /**
     * This is the only place the minute-tick receiver is removed. A repeat call, which Android
     * rejects with an exception once the receiver is gone, is caught and printed.
     */
    public void unregisterTimeReceiver() {
        try {
            this.context.unregisterReceiver(this.timeTickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unit changes are not acted on, so bound pages keep the units read at bind time until they
     * are instantiated again.
     */
    @Override
    public void onWindSpeedUnitChanged() {
    }

    @Override
    public void onTemperatureUnitChanged() {
    }


    /**
     * One holder type serves both pages: the banner fills the lock-screen fields and the settings
     * dialog, and the detail page fills the rest, so in any instance the other page's fields stay
     * null.
     */
    private class PageViews {
        LinearLayout adsBannerLayout;
        TextView temperatureView, moonPhaseView, uvIndexView, temperatureUnitView, maxTemperatureView,
                minTemperatureView;
        TextView windSpeedView, windBearingView, summaryView, humidityView, precipitationView, feelsLikeView;
        TextView addressView, sunriseView, dewPointView, cloudCoverView, pressureView, sunsetView, chanceOfRainView;
        ImageView precipTypeIcon, moonPhaseIcon, weatherIcon, shareButton, rateButton;
        RecyclerView hourlyList, dailyList;
        LinearLayout nativeAdTopLayout;
        LinearLayout nativeAdBottomLayout;

        LinearLayout nativeLeftLayout;
        TextView hourTimeView;
        TextView temperatureLockView;
        TextView ampmView;
        TextView dayTimeView;
        TextView maxTemperatureLockView;
        TextView minTemperatureLockView;
        TextView temperatureUnitLockView;
        TextView windSpeedLockView;
        TextView addressLockView;
        TextView summaryLockView;
        ImageView thumbnailIcon;
        UnlockBar unlockBar;
        ImageView settingButton;
        ImageView cameraButton;
        RecyclerView hourlyWeatherList;
        /**
         * Built lazily by showSettingsDialog and reused for this holder.
         */
        private Dialog settingsDialog;
    }

    public interface Callback {

    }

    /**
     * Hides the detail page's rate button if that page is bound. If it was bound without an entity
     * the button is null, and the resulting exception is only logged.
     */
    public void hideRateButton() {
        try {
            if (homeViews != null) {
                homeViews.rateButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

}
