/*
 * Connects WeatherNewsDialog's annotated fields and click methods to views in the inflated layout.
 * The constructor looks up each id in the source view, casts it, and stores it into the dialog's
 * package-visible fields. It attaches a debouncing click listener to each of the four clickable
 * views and keeps those four views. unbind() nulls every field the constructor set, detaches the
 * four listeners, and may run only once.
 */
package radar.accurate.weather.forecast.news;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import radar.accurate.weather.forecast.R;

/**
 * Lives in the same package as the dialog because it writes the dialog's package-private fields
 * and calls its package-private click methods. ButterKnife.bind finds it by the class name plus
 * "_ViewBinding".
 */
public class WeatherNewsDialog_ViewBinding implements Unbinder {
    /**
     * Also serves as the bound flag: unbind() sets it to null and refuses to run when it is
     * already null.
     */
    private WeatherNewsDialog dialog;

    /**
     * Only the views that carry click listeners are kept, so unbind() can detach those listeners.
     */
    private View backgroundView;
    private View appSettingsView;
    private View gotItView;
    private View moreDetailsView;

    public WeatherNewsDialog_ViewBinding(WeatherNewsDialog dialog, View source) {
        this.dialog = dialog;

        // The quoted description goes into the exception message thrown when the id is absent from
        // the layout; castView likewise throws on a wrong view type.
        View view = Utils.findRequiredView(source, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews' and method 'onClickContainer'");
        dialog.ivBackgroundWeatherNews = Utils.castView(view, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews'", ImageView.class);
        backgroundView = view;
        // The debouncing listener drops clicks until the main thread handles a re-enable posted by
        // the accepted click. A very fast second tap can be lost, so onClickContainer only sees
        // taps that pass through.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                dialog.onClickContainer();
            }
        });
        // Plain field bindings with no listeners; each throws if the id is missing or the view has
        // another type.
        dialog.tvAddressName = Utils.findRequiredViewAsType(source, R.id.tv_address_name, "field 'tvAddressName'", TextView.class);
        dialog.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
        dialog.tvHour = Utils.findRequiredViewAsType(source, R.id.tvHour, "field 'tvHour'", TextView.class);
        dialog.tvHourType = Utils.findRequiredViewAsType(source, R.id.tvHourType, "field 'tvHourType'", TextView.class);
        dialog.tvTempMin = Utils.findRequiredViewAsType(source, R.id.tv_temp_min, "field 'tvTempMin'", TextView.class);
        dialog.tvTempMinUnit = Utils.findRequiredViewAsType(source, R.id.tv_temp_min_unit, "field 'tvTempMinUnit'", TextView.class);
        dialog.tvTempMax = Utils.findRequiredViewAsType(source, R.id.tv_temp_max, "field 'tvTempMax'", TextView.class);
        dialog.tvTempMaxUnit = Utils.findRequiredViewAsType(source, R.id.tv_temp_max_unit, "field 'tvTempMaxUnit'", TextView.class);
        dialog.ivSummary = Utils.findRequiredViewAsType(source, R.id.ivPrecipType, "field 'ivSummary'", ImageView.class);
        dialog.tvSummary = Utils.findRequiredViewAsType(source, R.id.tvSummary, "field 'tvSummary'", TextView.class);
        dialog.tvWind = Utils.findRequiredViewAsType(source, R.id.tvWind, "field 'tvWind'", TextView.class);
        dialog.tvRainProbability = Utils.findRequiredViewAsType(source, R.id.tv_rain_probability, "field 'tvRainProbability'", TextView.class);
        dialog.tvMaxTemperature = Utils.findRequiredViewAsType(source, R.id.tvMaxTemperature, "field 'tvMaxTemperature'", TextView.class);
        dialog.tvMinTemperature = Utils.findRequiredViewAsType(source, R.id.tvMinTemperature, "field 'tvMinTemperature'", TextView.class);

        // Same pattern as the background view: a field plus a click method, with the view kept for
        // cleanup.
        view = Utils.findRequiredView(source, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings' and method 'onOpenAppSettings'");
        dialog.tvLinkToAppSettings = Utils.castView(view, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings'", TextView.class);
        appSettingsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                dialog.onOpenAppSettings();
            }
        });
        dialog.llAdsWeatherNews = Utils.findRequiredViewAsType(source, R.id.ll_ads_weather_news, "field 'llAdsWeatherNews'", LinearLayout.class);
        dialog.llTurnOffFeature = Utils.findRequiredViewAsType(source, R.id.ll_turn_off_feature, "field 'llTurnOffFeature'", LinearLayout.class);
        dialog.llContentNews = Utils.findRequiredViewAsType(source, R.id.ll_content_news, "field 'llContentNews'", LinearLayout.class);
        dialog.containerWeatherNews = Utils.findRequiredViewAsType(source, R.id.container_weather_news, "field 'containerWeatherNews'", CardView.class);
        dialog.rlContainer = Utils.findRequiredViewAsType(source, R.id.rl_container, "field 'rlContainer'", RelativeLayout.class);

        // The two buttons have no fields in the dialog, so they are stored here only to clear
        // their listeners later.
        view = Utils.findRequiredView(source, R.id.btn_got_it, "method 'onGotIt'");
        gotItView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                dialog.onGotIt();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_more_details, "method 'onMoreDetails'");
        moreDetailsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                dialog.onMoreDetails();
            }
        });
    }

    @Override
    public void unbind() {
        // Reads the reference into a local so it can be cleared before the fields are nulled. A
        // second call throws.
        WeatherNewsDialog dialog = this.dialog;
        if (dialog == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.dialog = null;
        dialog.ivBackgroundWeatherNews = null;
        dialog.tvAddressName = null;
        dialog.tvDate = null;
        dialog.tvHour = null;
        dialog.tvHourType = null;
        dialog.tvTempMin = null;
        dialog.tvTempMinUnit = null;
        dialog.tvTempMax = null;
        dialog.tvTempMaxUnit = null;
        dialog.ivSummary = null;
        dialog.tvSummary = null;
        dialog.tvWind = null;
        dialog.tvRainProbability = null;
        dialog.tvMaxTemperature = null;
        dialog.tvMinTemperature = null;
        dialog.tvLinkToAppSettings = null;
        dialog.llAdsWeatherNews = null;
        dialog.llTurnOffFeature = null;
        dialog.llContentNews = null;
        dialog.containerWeatherNews = null;
        dialog.rlContainer = null;
        // Detaching the listeners removes the views' references back to the dialog through the
        // anonymous listener classes.
        backgroundView.setOnClickListener(null);
        backgroundView = null;
        appSettingsView.setOnClickListener(null);
        appSettingsView = null;
        gotItView.setOnClickListener(null);
        gotItView = null;
        moreDetailsView.setOnClickListener(null);
        moreDetailsView = null;
    }
}
