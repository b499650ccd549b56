/*
 * Shows a floating dialog card with today's weather for one address, built from an inflated layout
 * whose views ButterKnife injects into the annotated fields. show() inflates and binds the layout,
 * styles the window, fills it through bindWeather, shows it, and then records the showing in
 * WeatherNewsPrefs. Taps, buttons and a back-key counter all close it through dismissDialog, which
 * fires the caller's dismiss listener. hide() clears that listener first, so it closes the dialog
 * silently. After content changes, the background image height is matched to the content height
 * through a 250 ms delay plus a view post. unbindViews nulls every view field, so it belongs after
 * the dialog is gone.
 */
package radar.accurate.weather.forecast.news;

import radar.accurate.weather.forecast.widgets.base.BaseWeatherWidget;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.ads.AdView;
import com.html.builder.core.HtmlBuilder;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import radar.accurate.weather.forecast.BaseApplication;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.helpers.AdHelper;
import radar.accurate.weather.forecast.helpers.DateFormatHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.helpers.WidgetBackgroundResolver;
import radar.accurate.weather.forecast.models.Event;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.Currently;
import radar.accurate.weather.forecast.models.weather.DataDay;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.service.LockScreenService;

/**
 * One instance holds at most one dialog; each show() call overwrites the context, address, entity
 * and binder fields.
 */
public class WeatherNewsDialog {
    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.tv_temp_min)
    TextView tvTempMin;
    @BindView(R.id.tv_temp_min_unit)
    TextView tvTempMinUnit;
    @BindView(R.id.tv_temp_max)
    TextView tvTempMax;
    @BindView(R.id.tv_temp_max_unit)
    TextView tvTempMaxUnit;
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;
    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;
    @BindView(R.id.rl_container)
    RelativeLayout rlContainer;
    /**
     * Kept from show() because the click handlers and bindWeather run later and need it for
     * strings, preferences and starting activities.
     */
    private Context context;
    /**
     * Set to null by dismissDialog, and show() checks for that to learn that bindWeather failed.
     */
    private Dialog dialog;
    private Address address;
    private WeatherEntity weatherEntity;
    private Unbinder unbinder;

    /**
     * Removing the listener first means the caller's callback is not fired for this close. The
     * field is not cleared, unlike dismissDialog.
     */
    public void hide() {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
    }

    /**
     * Everything runs inside one try, and any exception is only logged, so the caller gets no
     * failure signal.
     */
    public void show(Context context, Address address, WeatherEntity weatherEntity, final DialogInterface.OnDismissListener listener) {
        try {
            this.context = context;
            this.address = address;
            this.weatherEntity = weatherEntity;
            // The layout is inflated with a null parent, so the root's own layout_ attributes are
            // ignored; the window size is set below instead.
            View root = LayoutInflater.from(context).inflate(R.layout.view_weather_news, null);
            unbinder = ButterKnife.bind(this, root);

            HtmlBuilder htmlBuilder = new HtmlBuilder();

            // Builds rich text: the turn-off description in white, a space, then the bold settings
            // label in a fixed color. The click on this view is handled by onOpenAppSettings.
            htmlBuilder.font().color(Color.WHITE)
                    .text(context.getString(R.string.lbl_turn_off_feature_description))
                    .close()
                    .text(" ");
            htmlBuilder.bold().font()
                    .color(Color.parseColor("#42A8D0"))
                    .text(context.getString(R.string.lbl_app_settings))
                    .close();

            // The two-argument fromHtml exists only from API 24; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString()));
            }

            dialog = new Dialog(this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Neither back nor an outside touch can cancel it, so the back key closes it only
            // through the counter in onDialogKey.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(root);

            // An overlay window type lets the dialog appear from a non-activity context. API 26
            // and later require TYPE_APPLICATION_OVERLAY, while older versions use
            // TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            dialog.setOnDismissListener(listener);
            // The current attributes are copied so that only size and gravity change: full width,
            // height wrapping the content, centered.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);

            // Filled before show() so the first frame already has data. A failed fill dismisses
            // and clears the dialog, and then nothing is shown or recorded.
            bindWeather(weatherEntity);
            if (dialog == null) return;

            // The lambda's dialog parameter is the DialogInterface passed by the framework, not
            // the field.
            dialog.setOnKeyListener((dialog, keyCode, event) -> onDialogKey(context, dialog, keyCode, event));
            dialog.show();
            // The count is read here, before the increment below. With a stored count of 9 the
            // description is still shown and the count becomes 10, so it is hidden from the
            // eleventh showing on.
            if (WeatherNewsPrefs.shouldShowTurnOffDescription(this.context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }
            // The cast requires the card's parent in the layout to be a RelativeLayout. The width
            // is fixed at 326 dp converted to pixels.
            RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
            containerParams.width = UtilsLib.convertDPtoPixel(this.context, 326);
            containerWeatherNews.setLayoutParams(containerParams);

            // These run only when the dialog was actually shown. Storing today's date makes
            // shouldShowWeatherNews return false for the rest of the day.
            WeatherNewsPrefs.incrementTurnOffCount(this.context);
            WeatherNewsPrefs.saveFlagToday(this.context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * A null ad is ignored. Inserting a banner changes the content height, so the background
     * height is recomputed.
     */
    public void showAd(AdView adView) {
        if (adView != null) {
            AdHelper.showBannerInGroup(llAdsWeatherNews, adView);
            delayHeightUpdate();
        }
    }

    /**
     * Counts accepted taps on the background image and is never reset, so it carries over across
     * show() calls on the same instance.
     */
    private int containerClickCount = 0;

    // The dialog is not cancelable, so back key events are counted and it closes on the fourth one
    private boolean onDialogKey(Context context, DialogInterface dialog, int keyCode, KeyEvent event) {
        // Both the down and up events of a physical press reach a dialog key listener, so one
        // press raises the count by two. The toast appears at count 2, the dialog closes at count
        // 4, and later counts do nothing.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            backPressCount++;
            if (backPressCount == 2) {
                UtilsLib.showToast(context, R.string.msg_press_again_to_exit_dialog);
            }

            if (backPressCount == 4) {
                dismissDialog();
            }
        }
        // Returning false leaves the event unconsumed, but the dialog is not cancelable, so
        // default handling does not close it.
        return false;
    }

    private int backPressCount = 0;

    @SuppressLint("DefaultLocale")
    public void bindWeather(WeatherEntity weatherEntity) {
        DebugLog.loge("");
        this.weatherEntity = weatherEntity;
        try {
            Currently currently = weatherEntity.getCurrently();
            // findTodayData reads this.weatherEntity, so it must come after the assignment above.
            DataDay dataDay = findTodayData();
            containerWeatherNews.setVisibility(View.VISIBLE);

            int timeOffset = BaseWeatherWidget.getTimeOffset(address, this.weatherEntity);
            int icon = WeatherFormatter.getWeatherIcon(currently.getIcon());
            // A summary containing "Humid" replaces the condition icon with the humidity drawable.
            if (currently.getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }
            int backgroundRes = WidgetBackgroundResolver.getWidgetBackground(currently.getIcon());
            // The dark-background preference overrides the condition-based background.
            if (SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false))
                backgroundRes = R.drawable.dark_widget_bg;

            ivBackgroundWeatherNews.setImageResource(backgroundRes);
            ivSummary.setImageResource(icon);
            tvDate.setText(DateFormatHelper.formatDateWithDay(context, timeOffset));
            tvHour.setText(DateFormatHelper.formatWithOffset(timeOffset, "HH:mm"));
            // Defaults to 24-hour time with an empty AM/PM label. In 12-hour mode both views are
            // overwritten, and "a" yields the AM/PM marker.
            tvHourType.setText("");
            if (WeatherFormatter.isTimeFormat12Hour(context)) {
                tvHour.setText(DateFormatHelper.formatWithOffset(timeOffset, "hh:mm"));
                tvHourType.setText(DateFormatHelper.formatWithOffset(timeOffset, "a"));
            }

            tvSummary.setText(WeatherFormatter.translateSummary(currently.getSummary(), context));
            tvAddressName.setText(address.getFormatted_address());

            // Daily temperatures are shown as stored in Fahrenheit mode and passed through
            // fahrenheitToCelsius otherwise. A null dataDay fails requireNonNull here and reaches
            // the outer catch. For example, a stored max of 77.6 rounds to the long 78, and "%d"
            // prints "78".
            if (WeatherFormatter.isFahrenheit(context)) {
                tvTempMax.setText(String.format("%d", Math.round(Objects.requireNonNull(dataDay).getTemperatureMax())));
                tvTempMin.setText(String.format("%d", Math.round(Objects.requireNonNull(dataDay).getTemperatureMin())));
                tvMinTemperature.setText(String.format("%d", Math.round(dataDay.getTemperatureMin())));
                tvMaxTemperature.setText(String.format("%d", Math.round(dataDay.getTemperatureMax())));
                tvTempMinUnit.setText("F");
                tvTempMaxUnit.setText("F");
            } else {
                tvTempMax.setText(WeatherFormatter.formatTemperature(Math.round(WeatherFormatter.fahrenheitToCelsius(Objects.requireNonNull(dataDay).getTemperatureMax()))));
                tvTempMin.setText(WeatherFormatter.formatTemperature(Math.round(WeatherFormatter.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
                tvMinTemperature.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
                tvMaxTemperature.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                tvTempMinUnit.setText("C");
                tvTempMaxUnit.setText("C");
            }

            String windSpeed = BaseWeatherWidget.formatWindSpeed(context, currently.getWindSpeed());
            String bearing = WeatherFormatter.getWindDirection(currently.getWindBearing(), context);
            // Produces text of the form "<speed>, <direction>".
            tvWind.setText(windSpeed + ", " + bearing);

            // Builds "(<type text>) NN%": a stored probability of "0.5" gives 100 × 0.5 = 50, then
            // "(<type text>) 50%". A null probability counts as "0", and unparsable text appends
            // "0".
            StringBuilder rainText = new StringBuilder();
            rainText.append("(").append(WeatherFormatter.getPrecipTypeText(context, currently.getPrecipType())).append(")");

            try {
                rainText.append(" ").append((int) (100 * Float.parseFloat((currently.getPrecipProbability() == null) ? "0" : currently.getPrecipProbability())));
            } catch (NumberFormatException e) {
                rainText.append(" ").append("0");
            }

            rainText.append("%");
            tvRainProbability.setText(rainText.toString().trim());
            // New text can change the card's height, so the background is resized again.
            delayHeightUpdate();
        } catch (Exception e) {
            dismissDialog();
            e.printStackTrace();
        }
    }

    /**
     * Only show() sets the binder. A second unbind on the same binding throws
     * IllegalStateException.
     */
    public void unbindViews() {
        if (unbinder != null)
            unbinder.unbind();
    }

    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {
        containerClickCount++;
        // With ">= 2", the second accepted tap opens the app and closes the dialog.
        if (containerClickCount >= 2) {
            openMainScreen();
            dismissDialog();
        }
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        dismissDialog();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        openMainScreen();
        dismissDialog();
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
        stopLockScreen();
        dismissDialog();
        if (!BaseApplication.isRunning()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
        EventBus.getDefault().post(Event.OPEN_NAV_MENU);
    }

    /**
     * Formats each day's timestamp (seconds, times 1000 for milliseconds) and the current time as
     * dd-MM-yyyy in the entity's timezone, and returns the first day that matches. With no match
     * it returns the first entry. An empty list or a null daily block throws, and the catch
     * returns null.
     */
    private DataDay findTodayData() {
        if (weatherEntity != null) {
            try {
                List<DataDay> days = weatherEntity.getDaily().getData();
                for (int i = 0; i < days.size(); i++) {
                    String entryDay = UtilsLib.getDateTimeByTimezone(days.get(i).getTime() * 1000L,
                            weatherEntity.getTimezone(), "dd-MM-yyyy");
                    String today = UtilsLib.getDateTimeByTimezone(System.currentTimeMillis(),
                            weatherEntity.getTimezone(), "dd-MM-yyyy");
                    if (entryDay.equals(today)) {
                        return days.get(i);
                    }
                }
                return days.get(0);
            } catch (Exception e) {
                DebugLog.loge(e);
                return null;
            }
        }
        return null;
    }


    private void stopLockScreen() {
        // The service is stopped only if it is running; a failure to stop it is printed and
        // ignored.
        if (WeatherFormatter.isServiceRunning(context, LockScreenService.class))
            try {
                Intent lockIntent = new Intent(context, LockScreenService.class);
                context.stopService(lockIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Clearing the field makes repeated calls no-ops. Unlike hide(), this fires the dismiss
     * listener given to show(), if the dialog was showing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Unlike onOpenAppSettings, this adds no extra and posts no event; when the app is already
     * running nothing is launched.
     */
    private void openMainScreen() {
        stopLockScreen();
        if (!BaseApplication.isRunning()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    void delayHeightUpdate() {
        // The no-argument Handler uses the calling thread's looper, so this must run on a thread
        // that has one, normally the main thread.
        new Handler().postDelayed(this::postHeightUpdate, 250);
    }

    private void postHeightUpdate() {
        // The field is null if unbindViews ran during the 250 ms delay. Posting to the view runs
        // the resize after the pending layout pass.
        if (rlContainer != null) {
            rlContainer.post(this::updateBackgroundHeight);
        }
    }

    private void updateBackgroundHeight() {
        try {
            int height = rlContainer.getMeasuredHeight();
            DebugLog.loge("height: " + height);
            // An unmeasured container reports 0, so 600 pixels is used instead. The cast requires
            // the image's parent to be a FrameLayout.
            if (height <= 0) {
                height = 600;
            }
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
            layoutParams.height = height;
            ivBackgroundWeatherNews.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
