/*
 * Settings screen shown when the app starts. onCreate marks the first install, starts a background
 * country-code fetch, then either forwards to MainActivity when KEY_REMEMBER holds "true" or opens
 * onboarding and builds the toggles. The toggles write only into the in-memory Settings object.
 * Pressing Done saves each flag under its preference key, then schedules or cancels the daily and
 * ongoing alarms when notifications can be posted, clears the WeatherState registries and
 * finishes. The time-format toggle starts from the system clock format. An IP location reply in
 * onWeatherSuccess may switch on Fahrenheit. The wind-speed unit, unlike the other choices, is
 * saved as soon as it is picked.
 */
package radar.accurate.weather.forecast.activities;

import com.utility.RuntimePermissions;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.AppShareHelper;
import radar.accurate.weather.forecast.helpers.CountryCodes;
import radar.accurate.weather.forecast.helpers.DateFormats;
import radar.accurate.weather.forecast.helpers.NotificationPermissionChecker;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.LocationNetwork;
import radar.accurate.weather.forecast.models.Settings;
import radar.accurate.weather.forecast.models.WindSpeed;
import radar.accurate.weather.forecast.network.HttpClient;
import radar.accurate.weather.forecast.network.LocationDetector;
import radar.accurate.weather.forecast.network.RequestType;
import radar.accurate.weather.forecast.network.UrlBuilder;
import radar.accurate.weather.forecast.news.WeatherNewsPrefs;
import radar.accurate.weather.forecast.service.AlarmService;
import radar.accurate.weather.forecast.receiver.AlarmOngoingNotification;
import radar.accurate.weather.forecast.weather.WeatherState;

public class SettingActivity extends BaseActivity {

    /**
     * Subscriber for requestCountryCode. The value is dropped; the fetch matters only for the
     * preference it stores.
     */
    private static void consume(Object obj) {

    }

    /**
     * id is the PendingIntent request code, so codes 111, 112 and 113 make three separate alarms,
     * and FLAG_CANCEL_CURRENT replaces an earlier one with the same code. The calendar keeps
     * today's date, the current milliseconds and the current day of the calendar, so a 6:00 slot
     * set at 9:00 gets a start time already past.
     */
    private void scheduleAlarm(int id, int hour, int minute, int second) {
        Intent intentToFire = new Intent(getActivityContext(), AlarmService.class);
        intentToFire.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getService(this, id, intentToFire, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * A non-empty response is stored under KEY_COUNTRY_CODE_BY_IP, and subscriber.onNext receives it
     * lower-cased. A null response throws at toLowerCase, and any exception hands subscriber.onNext an
     * empty string instead. subscriber.onComplete is called on both paths.
     */
    private void fetchCountryCode(ObservableEmitter<Object> subscriber) {
        String data = "";
        try {
            // Runs on the io scheduler chosen in requestCountryCode, so the blocking fetch stays
            // off the main thread.
            data = new HttpClient().fetchUrl(UrlBuilder.resolve("http://gsp1.apple.com/pep/gcc"));
            if (data != null && !data.isEmpty()) {
                SharedPreference.setString(getActivityContext(), "KEY_COUNTRY_CODE_BY_IP", data);
            }
            subscriber.onNext(data.toLowerCase());
        } catch (Exception e) {
            subscriber.onNext("");
        }
        // Completes the one-value stream after success or failure.
        subscriber.onComplete();
    }

    /**
     * which is the tapped row. Rows 0 to 4 map to Mph, Kmh, Ms, Knot and Fts, and any other index
     * stores nothing. Returning true accepts the choice.
     */
    private boolean onWindSpeedSelected(MaterialDialog materialDialog, View view, int which, CharSequence text) {
        if (which == 0) {
            // Saved right away, not held in settings for Done, and the label on the screen is
            // refreshed to match.
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
            windSpeedText.setText(WeatherFormatter.getWindSpeedUnitLabel(getActivityContext(), WindSpeed.Mph));
        } else if (which == 1) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            windSpeedText.setText(WeatherFormatter.getWindSpeedUnitLabel(getActivityContext(), WindSpeed.Kmh));
        } else if (which == 2) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
            windSpeedText.setText(WeatherFormatter.getWindSpeedUnitLabel(getActivityContext(), WindSpeed.Ms));
        } else if (which == 3) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
            windSpeedText.setText(WeatherFormatter.getWindSpeedUnitLabel(getActivityContext(), WindSpeed.Knot));
        } else if (which == 4) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
            windSpeedText.setText(WeatherFormatter.getWindSpeedUnitLabel(getActivityContext(), WindSpeed.Fts));
        }
        return true;
    }

    /**
     * The preselected row is the position of the stored unit in WindSpeed.values(). So unitLabels
     * from WindSpeed.getList must list units in that same order. With no stored value, Kmh, the unit the
     * screen shows then, is preselected; with no match, row 0 is.
     */
    private void showWindSpeedDialog() {
        List<String> unitLabels = WindSpeed.getList(getActivityContext());

        String storedUnit = SharedPreference.getString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        // Stays 0 when the stored text matches no constant.
        int checkedIndex = 0;

        // The loop does not break, so with equal toString values the last index wins.
        for (int p = 0; p < WindSpeed.values().length; p++)
            if (storedUnit.equals(WindSpeed.values()[p].toString())) {
                checkedIndex = p;
            }


        new MaterialDialog.Builder(getActivityContext())
                .title(R.string.lbl_choose_wind_speed_unit)

                .items(unitLabels)
                .itemsCallbackSingleChoice(checkedIndex, (materialDialog, view, which, text) -> onWindSpeedSelected(materialDialog, view, which, text))
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    /**
     * sử dụng service để update thông báo ở thanh statusbar
     */
    private void startOngoingNotification() {
        // Request code 102 and this intent are what stopOngoingNotification matches on, so keep the
        // two in step. The first run is now, then every 1,800,000 ms.
        Intent intentToFire = new Intent(getActivityContext(), AlarmOngoingNotification.class);

        AlarmManager alarmManager = (AlarmManager) getActivityContext().getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivityContext(), 102, intentToFire, PendingIntent.FLAG_CANCEL_CURRENT);
        // Used only for the current time, so the first update fires at once.
        Calendar calendar = Calendar.getInstance();
        /**
         * 30 phút cập nhật thông báo trên thanh thông báo 1 lần
         */
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
    }

    /**
     * Ngừng cập nhật service khi tắt setting notification
     */
    private void stopOngoingNotification() {
        // AlarmManager.cancel matches by request code 102 and an equal intent, the same pair
        // startOngoingNotification registers.
        Intent intentToFire = new Intent(getActivityContext(), AlarmOngoingNotification.class);
        AlarmManager alarmManager = (AlarmManager) getActivityContext().getSystemService(ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(getActivityContext(), 102, intentToFire, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * These request codes must match the three cancelled in cancelDailyNotifications.
     */
    private void scheduleDailyNotifications() {
        // Notification at 6am
        scheduleAlarm(111, 6, 0, 0);
        // Notification at 12pm
        scheduleAlarm(112, 12, 0, 0);
        // Notification at 6pm
        scheduleAlarm(113, 18, 0, 0);
    }

    private void cancelDailyNotifications() {
        // This intent carries no HOUR_OF_DAY extra, but PendingIntent matching ignores extras, so
        // each cancel still finds the alarm with the same request code.
        Intent intentToFire = new Intent(this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getActivityContext().getSystemService(ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(this, 111, intentToFire, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 112, intentToFire, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 113, intentToFire, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    @Override
    public void onWeatherSuccess(RequestType requestType, String response, String value) {
        // Other request types pass through with only the base behaviour.
        super.onWeatherSuccess(requestType, response, value);
        /**
         * lấy quốc gia khi dùng ip
         */
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            // A quick text check skips replies without a country code before any parsing is done.
            if (response.contains("country_code")) {
                try {
                    com.google.gson.Gson gson = new com.google.gson.Gson();

                    // Parsed first to a JsonObject, then mapped to LocationNetwork. A malformed
                    // reply throws into the catch and changes nothing.
                    JsonObject json = gson.fromJson(response, JsonObject.class);

                    LocationNetwork locationNetwork = gson.fromJson(json, new com.google.gson.reflect.TypeToken<LocationNetwork>() {
                    }.getType());

                    String countryCode = locationNetwork.country_code;

                    // A code found in regionCodesShort sets the Fahrenheit flag and checks the
                    // toggle; the toggle's listener then writes the same value. No match leaves
                    // both as they were.
                    for (int i = 0; i < CountryCodes.regionCodesShort.length; i++) {
                        if (CountryCodes.regionCodesShort[i].equals(countryCode)) {
                            settings.isTemperatureF = true;
                            temperatureToggle.setChecked(true);
                            break;
                        }
                    }

                    for (int i = 0; i < CountryCodes.regionCodesLong.length; i++) {
                        if (CountryCodes.regionCodesLong[i].equals(countryCode)) {
                            break;
                        }
                    }

                } catch (Exception ignored) {

                }
            }
        }
    }

    /**
     * tiến hành lấy quốc gia
     */
    @SuppressLint("CheckResult")
    public void requestCountryCode() {
        // The emitter runs on the io scheduler and the value arrives on the main thread. The
        // returned Disposable is not kept, hence the CheckResult suppression.
        Observable.create(subscriber -> fetchCountryCode(subscriber))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(value -> consume(value));
    }


    /**
     * lấy thông tin hiện tại của hệ thống về config 12 hay 24 giờ
     */
    public void setDefaultTimeFormat() {
        try {
            // Formats the current time with the system time format. Output like "9:41 AM" has a
            // space and counts as 12-hour; "21:41" has none.
            String timeFormat = android.text.format.DateFormat
                    .getTimeFormat(getApplicationContext())
                    .format(System.currentTimeMillis())
                    .trim();

            // Without a space the toggle and flag keep their current state; nothing is switched
            // off.
            if (timeFormat.contains(" ")) {
                settings.isTimeFormat12 = true;
                // Runs before the toggle listeners are registered, which is why the flag is also
                // set directly above.
                timeFormatToggle.setChecked(true);
            }

            DebugLog.loge("defaultTimeFormat: " + timeFormat);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * lấy thông tin hiện tại của hệ thống về format ngày tháng
     */
    public void setDefaultDateFormat() {
        try {
            // The user's system date format setting. When it is null or empty, the locale's medium
            // date format is used.
            String dateFormat = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);

            java.text.DateFormat pattern = TextUtils.isEmpty(dateFormat) ?
                    android.text.format.DateFormat
                            .getMediumDateFormat(getApplicationContext()) :
                    new SimpleDateFormat(dateFormat);
            String currentTime = pattern.format(System.currentTimeMillis()).trim();

            DebugLog.loge("currentTime: " + currentTime);

            // The first pattern in DateFormats.PATTERNS whose rendering of now equals the system
            // rendering is stored. With no match, nothing is stored. On a day whose day and month
            // numbers are equal, patterns that differ only in their order render alike, so the
            // earlier one wins.
            for (int i = 0; i < DateFormats.PATTERNS.length; i++) {
                String datePattern = UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.PATTERNS[i]).trim();
                if (datePattern.equals(currentTime)) {
                    SharedPreference.setString(this, "DATE_FORMAT", DateFormats.PATTERNS[i]);
                    DebugLog.loge("Date pattern: " + DateFormats.PATTERNS[i]);
                    break;
                }
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * kiểm tra trạng thái lưu trữ
     * nếu đã lưu trữ rồi thì chuyển thẳng màn hình
     */
    public boolean redirectIfRemembered() {
        // Anything other than "true" in any letter case, including a missing value, gives false.
        // Done writes "true" under this key.
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (isRemember) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP together with NEW_TASK brings MainActivity forward, removing activities
            // above an existing instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A launch from a widget passes its location on to MainActivity and marks that a
            // widget is present.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                    intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                    intent.putExtra("KEY_HAS_WIDGET", true);
                }
            }

            // NO_ANIMATION and overridePendingTransition(0, 0) make the hand-off to MainActivity
            // show no transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            // Returns false after opening onboarding, so onCreate goes on to build this screen as
            // well.
            WeatherFormatter.openOnboarding(getActivityContext());
        }

        return isRemember;
    }

    private NotificationPermissionChecker notificationChecker;
    /**
     * Holds every toggle choice until Done saves it; leaving another way keeps nothing but the
     * wind-speed unit.
     */
    private Settings settings = new Settings();

    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockToggle;

    private TextView windSpeedText;
    private View windSpeedRow;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a result for request 1102 arrives and overlay permission is still missing,
        // unchecking the lock toggle also clears settings.isLockScreen through its listener.
        if (requestCode == 1102 && !RuntimePermissions.checkOverlayPermission(this)) {
            lockToggle.setChecked(false);
        }

        // The base class forwards the result to the attached fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean fromLauncher = getIntent().hasCategory(Intent.CATEGORY_LAUNCHER);
        String action = getIntent().getAction();
        boolean isLaunch = (action != null && action.equals(Intent.ACTION_MAIN));

        // A launcher start that lands on a task this app already has running closes the extra copy
        // straight away.
        if (!isTaskRoot() && fromLauncher && isLaunch) {
            finish();
            return;
        }

        setContentView(R.layout.activity_setting);

        // Resets the shared static value each time this screen is created.
        AppShareHelper.storeParams = "";

        /**
         * kiểm tra xem có đầu tiên không
         */
        if (PreferenceHelper.getBoolean(getActivityContext(), "KEY_FIRST_APP_INSTALLED", true)) {
            /**
             * lưu tin tức
             */
            WeatherNewsPrefs.saveFlagToday(getActivityContext());
            // Cleared at once, so saveFlagToday runs only on the first launch.
            PreferenceHelper.saveBoolean(getActivityContext(), "KEY_FIRST_APP_INSTALLED", false);
        }

        /**
         * lấy quốc gia
         */
        requestCountryCode();

        /**
         * kiểm tra có thể start được k
         */
        if (redirectIfRemembered()) {
            // The activity is already finishing toward MainActivity, so no views are set up.
            return;
        }

        notificationChecker = new NotificationPermissionChecker(getActivityContext());

        // The views must be looked up before setDefaultTimeFormat runs, since it sets
        // timeFormatToggle.
        TextView btnDone = findViewById(R.id.tvDone);
        temperatureToggle = findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = findViewById(R.id.tg_format_time_setting);
        lockToggle = findViewById(R.id.tgLock_settings);
        windSpeedText = findViewById(R.id.tv_wind_speed_format);
        windSpeedRow = findViewById(R.id.rl_wind_speed_format);

        ToggleButton dailyNotificationToggle = findViewById(R.id.tgNotifi_settings);
        ToggleButton ongoingNotificationToggle = findViewById(R.id.tg_notifi_second_settings);

        /**
         * kiểm tra đối cấu hình và set lại toggle
         */
        setDefaultTimeFormat();
        setDefaultDateFormat();


        // The stored text must match a WindSpeed constant name for valueOf to succeed. Kmh is used
        // when nothing is stored.
        windSpeedText.setText(WeatherFormatter.getWindSpeedUnitLabel(getActivityContext(), WindSpeed.valueOf(SharedPreference.getString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))));

        /**
         * regiter listener chuyển nhiệt độ f sang c
         */
        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes only the in-memory settings; nothing is persisted until Done.
                settings.isTemperatureF = isChecked;
            }
        });

        /**
         * listener chuyển đổi thời gian theo 12h hoặc 24h
         */
        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTimeFormat12 = isChecked;
            }
        });

        /**
         * check nếu biểu tượng khóa màn hình, nếu không có trao quyền thì sẽ thực hiện request
         */
        lockToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Asks for the overlay permission when it is missing. The flag below is still
                    // set to true, and onActivityResult unchecks the toggle if the permission is
                    // still not granted.
                    if (!RuntimePermissions.checkOverlayPermission(SettingActivity.this)) {
                        RuntimePermissions.requestOverlayPermission(SettingActivity.this);
                    }
                }

                settings.isLockScreen = isChecked;
            }
        });

        /**
         * listener notification back ground
         */
        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isDailyNotification = isChecked;
            }
        });

        /**
         * listener notification ở thanh tasbar
         */
        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isOngoingNotification = isChecked;
            }
        });

        /**
         * kiểm tra nếu có thể gửi thông báo
         */
        if (notificationChecker.canPostNotifications()) {
            // Without notification permission both toggles ignore taps and keep their starting
            // state.
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }

        /**
         * show dialog wind speed
         */
        windSpeedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedDialog();
            }
        });

        // The assert fails only when assertions are enabled; otherwise a missing view makes the
        // listener call throw.
        assert btnDone != null;
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(getActivityContext(), MainActivity.class));
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);

                PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getActivityContext());
                // Writing "true" here makes the next redirectIfRemembered go straight to
                // MainActivity. This and the other getInstance calls use the activity that last
                // ran onCreate or onResume as the context.
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", BaseActivity.getInstance());
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getActivityContext());
                // Some flags are stored as the strings "true" or "false" and others as booleans,
                // so each reader must use the matching type for its key.
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", BaseActivity.getInstance());
                PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", BaseActivity.getInstance());
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getActivityContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", settings.isDailyNotification + "", getActivityContext());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getActivityContext());
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());

                /**
                 * đăng ký thông báo hằng ngày
                 */
                if (notificationChecker.canPostNotifications()) {
                    if (settings.isDailyNotification) {
                        scheduleDailyNotifications();
                    } else {
                        cancelDailyNotifications();
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                /**
                 * đăng ký thông báo ở khay notification
                 */
                if (notificationChecker.canPostNotifications()) {
                    if (settings.isOngoingNotification) {
                        startOngoingNotification();
                    } else {
                        stopOngoingNotification();
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                // The registries are cleared before finish, so the next screen starts with empty
                // weather state.
                WeatherState.ScreenStateRegistry.clear();
                WeatherState.TimeReceiverRegistry.clear();
                WeatherState.ConfigChangeRegistry.reset();

                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Location detection starts on every resume. This activity is passed as the second
        // argument, and as a WeatherCallback it is where an IP location reply can reach
        // onWeatherSuccess.
        super.onResume();
        /**
         * bắt đầu tìm kiếm lấy vị trí
         */
        new LocationDetector(this).detectLocation(this);
    }

    @Override
    protected synchronized void finishOnce() {
        // finish is called after the base guard, so this override finishes even when the flag is
        // already set.
        super.finishOnce();
        finish();
    }
}
