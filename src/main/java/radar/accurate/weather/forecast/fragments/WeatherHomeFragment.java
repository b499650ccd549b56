/*
 * Shows the home weather page for one address: current conditions, today's details, horizontal
 * hourly and daily lists, an hourly temperature line chart, a daily bar chart and an embedded
 * radar web page. setAddress and onRefresh reach loadWeatherData, which either redraws a cached
 * WeatherEntity or asks WeatherFetcher for new data; onWeatherSuccess parses, stamps and caches
 * the reply and hands it to updateUI, which fills the views and rebuilds the lists and charts.
 * Temperatures are stored in Fahrenheit and precipitation in inches, converted for display per the
 * user's settings, and times are shown with utcOffsetMillis. The radar WebView loads after a delay
 * and is tracked by the isPageLoaded, isPageLoading and isPaused flags, which the lifecycle
 * callbacks reset.
 */
package radar.accurate.weather.forecast.fragments;

import radar.accurate.weather.forecast.widgets.base.BaseWeatherWidget;
import radar.accurate.weather.forecast.helpers.AppUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.adapters.BarChartAdapter;
import radar.accurate.weather.forecast.adapters.DailyAdapter;
import radar.accurate.weather.forecast.adapters.HourlyAdapter;
import radar.accurate.weather.forecast.custom.ChartValueFormatter;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.database.Preference;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.helpers.AdHelper;
import radar.accurate.weather.forecast.helpers.AlarmScheduler;
import radar.accurate.weather.forecast.helpers.AppShareHelper;
import radar.accurate.weather.forecast.helpers.DateFormatHelper;
import radar.accurate.weather.forecast.helpers.ScreenUtils;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.radar.layers.OverlayLayers;
import radar.accurate.weather.forecast.models.BarChartItem;
import radar.accurate.weather.forecast.models.Precipitation;
import radar.accurate.weather.forecast.models.location.Address;
import radar.accurate.weather.forecast.models.weather.Currently;
import radar.accurate.weather.forecast.models.weather.DataDay;
import radar.accurate.weather.forecast.models.weather.DataHour;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.network.RequestType;
import radar.accurate.weather.forecast.network.UrlBuilder;
import radar.accurate.weather.forecast.network.WeatherFetcher;
import radar.accurate.weather.forecast.weather.WeatherState;
import radar.accurate.weather.forecast.weather.listeners.OnItemSelectedListener;
import radar.accurate.weather.forecast.weather.listeners.OnViewToggleListener;
import radar.accurate.weather.forecast.weather.listeners.Tagged;

/**
 * Acts as the listener for its own swipe layout and clicks, and is handed to the hourly and daily
 * adapters as their item and toggle listener, so taps inside those lists come back to
 * onItemSelected and onViewToggled.
 */
public class WeatherHomeFragment extends BaseWeatherFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, OnItemSelectedListener, OnViewToggleListener, Tagged {
    /**
     * Static, so all instances share it. onCreate sets it to 50 dp on screens
     * wider than 1080 px and 65 dp otherwise. Only the 12-hour hourly list uses it.
     */
    public static int itemWidthDp = 70;
    /**
     * Inflated in onCreateView; bindViews looks every view up from it, so bindViews must not run
     * before inflation.
     */
    private View rootView;
    private ScrollView weatherScroll;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView moonPhaseText;
    private ImageView moonPhaseImage;
    private RecyclerView hourRecycler;
    private RecyclerView dayRecycler;
    private RecyclerView dailyChartRecycler;
    private HourlyAdapter hourlyAdapter;
    private DailyAdapter dailyAdapter;
    private WeatherFetcher weatherFetcher;
    private TextView hourTypeText;
    private TextView hourText;
    private TextView temperatureText;
    private TextView minTemperatureText;
    private TextView maxTemperatureText;
    private TextView temperatureTypeText;
    private TextView chanceOfRainText;
    private TextView windText;
    private TextView summaryText;
    private ImageView weatherImage;
    private ImageView precipTypeImage;
    private TextView precipitationText;
    private TextView humidityText;
    private ImageView shareImage;
    private TextView rainProbabilityText;
    private ImageView rateImage;
    private TextView feelsLikeText;
    private TextView sunriseText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView uvIndexText;
    private TextView pressureText;
    private TextView sunsetText;
    private TextView dateText;
    private ProgressBar radarProgressBar;
    private WebView radarWebView;
    private ImageView radarFakeImage;
    /**
     * Set by setAddress; when true, updateUI also saves the entity under KEY_ADD_DATABASE_WEATHER
     * through PreferenceHelper.
     */
    private boolean isNewAddress;
    private TextView overlayWebRadarText;
    private View radarContainer;
    /**
     * Copied from MainActivity in onCreateView and applied to rateImage by setRateHidden at the
     * end of bindViews.
     */
    private boolean hideRate = false;
    private ImageView radarAddressButton;
    private LineChart hourlyChart;
    /**
     * Replaced by the serialized Address argument in onCreateView and later by setAddress; the
     * default instance only exists until then.
     */
    private Address address = new Address();
    /**
     * Kept after updateUI so the unit-change callbacks and the detail dialogs can redraw without
     * the whole entity; before any data arrives they read this empty default.
     */
    private Currently currently = new Currently();
    /**
     * Location's offset from UTC in milliseconds, used for every displayed time and passed to the
     * hourly list and child fragments; stays 0 until updateUI sets it.
     */
    private int utcOffsetMillis = 0;
    /**
     * Stays null until updateUI runs, which onTimeFormatChanged uses as the sign that
     * weatherEntity holds data.
     */
    private String timezone;
    private DataDay todayDay = new DataDay();
    /**
     * Both lists start empty so the size checks in onClick see zero before the first update;
     * updateUI replaces them with the entity's lists.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    /**
     * Last entity drawn by updateUI; loadWeatherData draws cached data only while it is null, and
     * the radar load and hourly chart both read it.
     */
    private WeatherEntity weatherEntity;
    /**
     * Created lazily in cancelHideRadarProgress, where it is used to remove hideRadarProgressTask.
     */
    private Handler handler;
    private RelativeLayout adsLayout;
    private LinearLayout homeWeatherLayout;
    private ScrollView adsScroll;
    private LinearLayout nativeAdView;
    private LinearLayout adViewBottom;
    private LinearLayout nativeHomePage;
    private LinearLayout adsTwo;
    /**
     * Set in onDestroyView and cleared in onResume; loadRadarWebView checks it because it runs
     * from a 2-second delayed post that may fire after the view is gone.
     */
    private volatile boolean isPaused = false;
    /**
     * Radar page state: with neither flag set no load is in progress or the last one failed, so
     * updateRadarVisibility schedules a new one; loading means wait; loaded means only show and
     * resume the WebView.
     */
    private volatile boolean isPageLoaded;
    private volatile boolean isPageLoading = false;

    private LinearLayout nativeAdViewBottom;
    private LinearLayout currentlyDetailLayout;
    private LinearLayout weatherDetailLayout;
    private TextView detailCurrentlyText;
    private TextView detailWeatherDetailText;

    private LinearLayout clickLocation;

    private WeatherDetailDialogs detailDialog;
    /**
     * Kept in a field so updateUI can remove this same instance before adding it again; a new
     * lambda on each update could not be removed and would pile up.
     */
    private final ViewTreeObserver.OnScrollChangedListener swipeOnScrollListener = () -> updateSwipeOnScroll();

    public WeatherHomeFragment() {
    }

    /**
     * Stores the address under "Address", the key onCreateView reads back; values go through the
     * arguments Bundle because Android recreates fragments through the empty constructor.
     */
    public static WeatherHomeFragment newInstance(Address address, boolean islocation) {
        WeatherHomeFragment fragment = new WeatherHomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", islocation);
        args.putSerializable("Address", address);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on an io thread through createTemperatureObservable. Rounds each hourly temperature,
     * converting it to Celsius first when Fahrenheit is not selected, e.g. 71.6 shows as 72 in
     * Fahrenheit. With no entity or no hourly data it emits an empty list, which drawHourlyChart
     * ignores.
     */
    private void fillHourlyTemperatures(ObservableEmitter<ArrayList<Integer>> emitter) {
        ArrayList<Integer> list = new ArrayList<>();
        if (weatherEntity != null && !weatherEntity.getHourly().getData().isEmpty()) {
            for (DataHour data : weatherEntity.getHourly().getData()) {
                int temperature = (int) Math.round(data.getTemperature());
                if (!isFahrenheit()) {
                    temperature = (int) Math.round(WeatherFormatter.fahrenheitToCelsius(data.getTemperature()));
                }
                list.add(temperature);
            }
        }
        // Emits nothing once the subscriber has disposed; otherwise one list is delivered and the
        // stream completes.
        if (!emitter.isDisposed()) {
            emitter.onNext(list);
            emitter.onComplete();
        }
    }

    /**
     * Blanks, stops and empties the WebView before destroy(), which has to come last because a
     * destroyed WebView must not be used again. A null view is skipped.
     */
    private void clearRadarWebView(WebView radarWebView) {
        if (radarWebView != null) {
            radarWebView.loadUrl("");
            radarWebView.stopLoading();
            radarWebView.setTag(null);
            radarWebView.clearHistory();
            radarWebView.removeAllViews();
            radarWebView.clearCache(true);
            radarWebView.destroy();
        }
    }

    /**
     * Sorts a copy so the caller's list keeps hour order for the chart entries. Pads the axis 2
     * above the highest and 5 below the lowest value: temperatures 12, 18, 15 give an axis from 7
     * to 20. An empty list leaves the axis untouched.
     */
    private void setChartAxisRange(ArrayList<Integer> list, YAxis leftAxis) {
        ArrayList<Integer> copy = new ArrayList<>(list);
        Collections.sort(copy);
        if (!copy.isEmpty()) {
            float maxY = copy.get(copy.size() - 1) + 2;
            float minY = copy.get(0) - 5;
            leftAxis.setAxisMaximum(maxY);
            leftAxis.setAxisMinimum(minY);
        }
    }

    /**
     * Draws a whole entity onto the views and rebuilds lists, charts and radar state; called from
     * setAddress, the cache path of loadWeatherData and onWeatherSuccess. Needs at least one daily
     * entry, because index 0 is read with no guard and no try around it.
     */
    @SuppressLint("DefaultLocale")
    private void updateUI(WeatherEntity weatherEntity) {
        if (weatherEntity == null) {
            return;
        }
        DebugLog.logd("updateUI");
        // Stored first so the hourly chart, radar load and the list clicks work from this entity.
        this.weatherEntity = weatherEntity;
        try {
            // The offset string is in hours: "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms. An
            // unparsable value keeps the previous offset.
            utcOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException e) {
        }
        if (isNewAddress) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        // While daylight time is in effect the offset becomes raw offset plus DST savings, from
        // the device zone for the current-location address and from the entity's zone otherwise;
        // raw 3,600,000 plus 3,600,000 DST gives 7,200,000. Outside DST the parsed offset stays.
        if (address.isCurrentAddress) {
            int currentOffset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                currentOffset = currentOffset + TimeZone.getDefault().getDSTSavings();
                if (utcOffsetMillis != currentOffset)
                    utcOffsetMillis = currentOffset;
            }
        } else {
            TimeZone timers = TimeZone.getTimeZone(weatherEntity.getTimezone());
            int currentOffset = timers.getRawOffset();
            if (timers.inDaylightTime(Calendar.getInstance().getTime())) {
                currentOffset = currentOffset + timers.getDSTSavings();
                if (utcOffsetMillis != currentOffset)
                    utcOffsetMillis = currentOffset;
            }
        }

        currently = weatherEntity.getCurrently();
        timezone = weatherEntity.getTimezone();
        int iconResId = WeatherFormatter.getWeatherIcon(currently.getIcon());
        // A summary containing "Humid" overrides the icon picked from the icon code; the same icon
        // also goes to precipTypeImage further down.
        if (currently.getSummary().contains("Humid")) {
            iconResId = R.drawable.humidity;
        }
        dateText.setText(DateFormatHelper.formatDateWithDay(getContext(), utcOffsetMillis));
        // Data times are in seconds, so they are multiplied by 1000 before being formatted with
        // the offset.
        hourText.setText(DateFormatHelper.formatDateWithPatternAndOffset(getContext(), currently.getTime() * 1000L, utcOffsetMillis, "HH:mm"));
        summaryText.setText(WeatherFormatter.translateSummary(currently.getSummary(), getContext()));
        hourlyData = weatherEntity.getHourly().getData();
        dailyData = weatherEntity.getDaily().getData();
        todayDay = dailyData.get(0);
        if (!isTimeFormat12h()) {
            sunriseText.setText(DateFormatHelper.formatDateWithPatternAndOffset(getContext(), weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffsetMillis, "HH:mm"));
            sunsetText.setText(DateFormatHelper.formatDateWithPatternAndOffset(getContext(), weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffsetMillis, "HH:mm"));
        } else {
            // Removes every period from the 12-hour result, so a marker written as "a.m." shows as
            // "am".
            sunriseText.setText(DateFormatHelper.formatDateWithPatternAndOffset(getContext(), weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffsetMillis, "hh:mm a").replaceAll("\\.", ""));
            sunsetText.setText(DateFormatHelper.formatDateWithPatternAndOffset(getContext(), weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffsetMillis, "hh:mm a").replaceAll("\\.", ""));
        }
        // Rewrites hourText set above, now formatted from utcOffsetMillis alone, and fills
        // hourTypeText with the AM/PM marker in 12-hour mode.
        updateTime();
        // Stored values are shown as they are for Fahrenheit and converted for Celsius; both are
        // rounded to whole degrees.
        if (isFahrenheit()) {
            temperatureText.setText(String.format("%d", Math.round(currently.getTemperature())));
            minTemperatureText.setText(String.format("%d", Math.round(todayDay.getTemperatureMin())));
            maxTemperatureText.setText(String.format("%d", Math.round(todayDay.getTemperatureMax())));
            temperatureTypeText.setText("F");
        } else {
            // A Celsius reading that rounds to 1 through 9 gets a leading zero, so 5 shows as
            // "05"; 0, negatives and 10 or more are shown plain.
            if (Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText(String.format("0%d", Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature()))));
            } else {
                temperatureText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature()))));
            }
            minTemperatureText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(todayDay.getTemperatureMin()))));
            maxTemperatureText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(todayDay.getTemperatureMax()))));
            temperatureTypeText.setText("C");
        }
        weatherImage.setImageResource(iconResId);
        // Cloud cover and humidity arrive as fractions: 0.43 shows as "43%".
        cloudCoverText.setText(String.format("%d%%", Math.round(currently.getCloudCover() * 100.0)));
        humidityText.setText(String.format("%d%%", Math.round(currently.getHumidity() * 100.0)));
        // The moon phase arrives as a string; parseDouble throws on a non-numeric value and
        // nothing here catches it.
        moonPhaseText.setText(WeatherFormatter.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), getContext()));
        moonPhaseImage.setImageResource(WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
        // The shown UV number is truncated, so 6.7 shows as 6, while the description is chosen
        // from the unrounded value.
        int uvIndex = (int) currently.getUvIndex();
        String uvIndexDescription = WeatherFormatter.formatUvIndex(getContext(), currently.getUvIndex());
        uvIndexText.setText(uvIndex + " (" + uvIndexDescription + ")");
        // Builds "(type) NN%": the precipitation type text in brackets, then the probability
        // fraction times 100, so "0.35" gives 35. A null probability counts as "0" and a
        // non-numeric one falls back to 0. The same text goes to both rain views.
        StringBuilder rainBuilder = new StringBuilder();
        rainBuilder.append("(")
                .append(WeatherFormatter.getPrecipTypeText(getContext(), currently.getPrecipType()))
                .append(")");
        try {
            rainBuilder.append(" ");
            rainBuilder.append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
        } catch (NumberFormatException e) {
            rainBuilder.append(" 0");
        }
        rainBuilder.append("%");
        chanceOfRainText.setText(rainBuilder.toString().trim());
        rainProbabilityText.setText(rainBuilder.toString().trim());
        // Up to six decimals, no trailing zeros and at least one integer digit: 2.5 formats as
        // "2.5" and 3.0 as "3".
        DecimalFormat precipitationFormat = new DecimalFormat("#0.######");
        if (isFahrenheit()) {
            dewPointText.setText(String.format("%d", Math.round(currently.getDewPoint())));
            feelsLikeText.setText(String.format("%d", Math.round(currently.getApparentTemperature())));
        } else {
            dewPointText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getDewPoint()))));
            feelsLikeText.setText(String.format("%d", Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getApparentTemperature()))));
        }
        // Writes the wind speed into rainProbabilityText, replacing the rain string set just
        // above, while windText gets the bearing as a direction.
        updateWindSpeed();
        windText.setText(WeatherFormatter.getWindDirection(currently.getWindBearing(), getContext()));

        // Intensity is stored in inches; mm is the default when PRECIPITATION_UNIT is unset, and
        // then the value is converted before formatting.
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(String.valueOf(
                    precipitationFormat.format(WeatherFormatter.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm)));
        } else {
            precipitationText.setText(String.format("%s %s", String.valueOf(precipitationFormat.format(currently.getPrecipIntensity())),
                    getContext().getString(R.string.unit_in)));
        }
        pressureText.setText(WeatherFormatter.formatPressure(getContext(), currently.getPressure()));
        // Rebuilds both lists from the new hourlyData and dailyData; setupHourlyList also starts
        // the hourly chart load and setupDailyList the daily bars.
        setupHourlyList();
        setupDailyList();
        precipTypeImage.setImageResource(iconResId);
        mainActivity.applyBackground(currently.getIcon());
        // The same listener is taken off first, so each update leaves only one registered.
        weatherScroll.getViewTreeObserver().removeOnScrollChangedListener(swipeOnScrollListener);
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(swipeOnScrollListener);
        updateRadarVisibility();
        // Deferred to the message queue, like the check in postWeatherDetailVisibility, so both
        // run after this method has returned.
        summaryText.post(() -> updateCurrentlyVisibility());
        postWeatherDetailVisibility();
    }

    private void scrollAdsToTop() {
        adsScroll.fullScroll(View.FOCUS_UP);
    }

    private void scrollToTop() {
        weatherScroll.fullScroll(View.FOCUS_UP);
    }

    /**
     * Pull-to-refresh is enabled only at the very top of the weather scroll view, so a downward
     * drag further down scrolls instead of refreshing.
     */
    private void updateSwipeEnabled() {
        if (weatherScroll.getScrollY() == 0) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Returns early when getContext() is null or the address has no location. Cache younger than 15 minutes
     * is drawn only if nothing is shown yet, so a pull-to-refresh on fresh cache just stops the
     * spinner. Otherwise it fetches with a loading dialog, or shows the default background and a
     * toast when offline. Exceptions are swallowed.
     */
    private void loadWeatherData() {
        if (getContext() == null) {
            return;
        }
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }
        // Both coordinates come from the address geometry checked above; the fetcher takes
        // latitude first.
        double lng = address.getGeometry().getLocation().getLng();
        double lat = address.getGeometry().getLocation().getLat();
        DebugLog.logd("\nlatitude, longitude: " + lat + "," + lng);
        try {
            // The cache is keyed by the address id, the same key onWeatherSuccess saves under.
            WeatherEntity cachedWeatherData = ApplicationModules.getInstance().getWeatherData(getContext(), ApplicationModules.getAddressId(address));
            // cached data younger than 15 minutes is used as is
            if (cachedWeatherData != null && (System.currentTimeMillis() - cachedWeatherData.getUpdatedTime()) < 900000L) {
                DebugLog.logd("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(cachedWeatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                if (weatherEntity == null) {
                    updateUI(cachedWeatherData);
                }
                swipeRefreshLayout.setRefreshing(false);
                mainActivity.setLocationEnabled(true);
                return;
            }
            // WeatherFetcher was built with this fragment in onCreateView; onWeatherSuccess and
            // onWeatherError hide the loading dialog shown here and stop the refresh spinner.
            if (UtilsLib.isNetworkConnect(getContext())) {
                WeatherFormatter.showLoading(getContext(), getContext().getString(R.string.alert_loading_data));
                weatherFetcher.getWeatherData(lat, lng, 0L);
            } else {
                mainActivity.applyBackground("DEFAULT_BACKGROUND");
                swipeRefreshLayout.setRefreshing(false);
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides the detail block first, then posts the check that shows it again once any of its texts
     * has content; that check never hides it, so the block stays hidden only when every text is
     * empty.
     */
    private void postWeatherDetailVisibility() {
        weatherDetailLayout.setVisibility(View.GONE);
        new Handler().post(() -> updateWeatherDetailVisibility());
    }

    /**
     * Returns on a null currently; otherwise formats the speed through BaseWeatherWidget into
     * rainProbabilityText, which is how onWindSpeedUnitChanged refreshes it too.
     */
    private void updateWindSpeed() {
        if (currently == null) {
            return;
        }
        rainProbabilityText.setText(BaseWeatherWidget.formatWindSpeed(getContext(), currently.getWindSpeed()));
    }

    /**
     * Reached from a 2-second delayed post in updateRadarVisibility. Returns when paused; latitude
     * and longitude are parsed from the entity's strings, and a parse failure or null entity ends
     * in the catch with the flags unchanged. The clients set after loadUrl drive isPageLoading and
     * isPageLoaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadRadarWebView() {
        try {
            if (isPaused) {
                return;
            }
            double latitude = Double.parseDouble(weatherEntity.getLatitude());
            double longitude = Double.parseDouble(weatherEntity.getLongitude());
            radarWebView.getSettings().setJavaScriptEnabled(true);
            radarWebView.getSettings().setAppCacheEnabled(true);
            String url = UrlBuilder.resolve("http://radar.example/en/radar-mobile?lat=" + latitude + "&lng=" + longitude);
            radarWebView.loadUrl(url);
            // A script timeout is handled like a load error.
            radarWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsTimeout() {
                    onRadarError();
                    return super.onJsTimeout();
                }
            });
            radarWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (radarProgressBar != null) {
                        radarProgressBar.setVisibility(View.VISIBLE);
                    }
                    isPageLoading = true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Marks the page loaded and shows the WebView, then hides it again when
                    // offline; the flags still say loaded, so a later updateRadarVisibility makes
                    // it visible again.
                    super.onPageFinished(view, url);
                    isPageLoaded = true;
                    isPageLoading = false;
                    if (radarProgressBar != null) {
                        radarProgressBar.setVisibility(View.GONE);
                    }
                    if (radarWebView != null) {
                        radarWebView.setVisibility(View.VISIBLE);
                    }
                    if (!UtilsLib.isNetworkConnect(getContext())) {
                        if (radarWebView != null) {
                            radarWebView.setVisibility(View.GONE);
                        }
                    }
                    // Applies the default overlay layer 2.5 seconds after the page finishes and
                    // once more a second after that.
                    new Handler().postDelayed(() -> applyLayerDelayed(), 2500);
                }

                private void applyLayerDelayed() {
                    OverlayLayers.changeLayer(context, radarWebView, OverlayLayers.defaultLayer);
                    new Handler().postDelayed(() -> applyLayer(), 1000);
                }

                private void applyLayer() {
                    OverlayLayers.changeLayer(context, radarWebView, OverlayLayers.defaultLayer);
                }

                // This callback and onReceivedHttpError report failures for every request, not
                // just the page itself, so any failing resource hides the radar.
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    onRadarError();
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    onRadarError();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            radarWebView.onResume();
        } catch (Exception e) {
        }
    }

    /**
     * Hides the WebView and spinner and clears both flags, which lets the next
     * updateRadarVisibility schedule a fresh load. Exceptions, e.g. from views not yet bound, are
     * logged.
     */
    private void onRadarError() {
        try {
            DebugLog.loge("");
            radarWebView.setVisibility(View.GONE);
            radarProgressBar.setVisibility(View.GONE);
            isPageLoading = false;
            isPageLoaded = false;
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Skips ad-view addresses, for which updateRadarVisibility never starts a load. Otherwise
     * clears both flags, stops and destroys the WebView and hides the spinner; called from
     * onDestroyView.
     */
    private void releaseRadarWebView() {
        try {
            if (address.isAdView()) return;
            DebugLog.loge("\naddress: " + address.getFormatted_address());
            isPageLoaded = false;
            isPageLoading = false;
            if (radarWebView != null) {
                radarWebView.stopLoading();
                radarWebView.destroy();
            }
            if (radarProgressBar != null) {
                radarProgressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the static radar image and hides the spinner; when a load started but has not
     * finished, it also stops tracking it and tears the WebView down through clearRadarWebView.
     */
    private Runnable hideRadarProgressTask = new Runnable() {
        @Override
        public void run() {
            try {
                radarFakeImage.setVisibility(View.VISIBLE);
                radarProgressBar.setVisibility(View.GONE);
                if (!isPageLoaded && isPageLoading && radarWebView != null) {
                    isPageLoading = false;
                    clearRadarWebView(radarWebView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Creates the handler on first use so removeCallbacks has one to act on.
     */
    private void cancelHideRadarProgress() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(hideRadarProgressTask);
    }

    /**
     * Shows the detail block when at least one of these eleven texts has content.
     */
    private void updateWeatherDetailVisibility() {
        if (WeatherFormatter.hasText(humidityText)
                || WeatherFormatter.hasText(chanceOfRainText)
                || WeatherFormatter.hasText(moonPhaseText)
                || WeatherFormatter.hasText(precipitationText)
                || WeatherFormatter.hasText(feelsLikeText)
                || WeatherFormatter.hasText(sunriseText)
                || WeatherFormatter.hasText(dewPointText)
                || WeatherFormatter.hasText(cloudCoverText)
                || WeatherFormatter.hasText(uvIndexText)
                || WeatherFormatter.hasText(pressureText)
                || WeatherFormatter.hasText(sunsetText)) {
            weatherDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the current-conditions block when summary, wind or the rain and wind text has content
     * and, unlike updateWeatherDetailVisibility, hides it when none does.
     */
    private void updateCurrentlyVisibility() {
        if (WeatherFormatter.hasText(summaryText)
                || WeatherFormatter.hasText(windText)
                || WeatherFormatter.hasText(rainProbabilityText)) {
            currentlyDetailLayout.setVisibility(View.VISIBLE);
        } else {
            currentlyDetailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as updateSwipeEnabled, reached through swipeOnScrollListener.
     */
    private void updateSwipeOnScroll() {
        if (weatherScroll.getScrollY() == 0) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    private void onRateClick(View view) {
        AppShareHelper.rateApp(getContext());
    }

    private void onShareClick(View view) {
        AppShareHelper.shareApp(getActivity());
    }

    private void onLocationClick(View view) {
        mainActivity.openMyLocation();
    }

    /**
     * In 24-hour mode the AM/PM view is emptied. Exceptions, e.g. before the views are bound, are
     * logged instead of thrown.
     */
    @Override
    public void updateTime() {
        try {
            if (!isTimeFormat12h()) {
                hourText.setText(DateFormatHelper.formatDateWithPattern(getContext(), utcOffsetMillis, "HH:mm"));
                hourTypeText.setText("");
            } else {
                hourText.setText(DateFormatHelper.formatDateWithPattern(getContext(), utcOffsetMillis, "hh:mm"));
                hourTypeText.setText(DateFormatHelper.formatDateWithPattern(getContext(), utcOffsetMillis, "a"));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Only the date line depends on the date format, so only it is redrawn.
     */
    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
        dateText.setText(DateFormatHelper.formatDateWithDay(getContext(), utcOffsetMillis));
    }

    /**
     * Before any data arrives this formats the pressure of the empty default Currently.
     */
    @Override
    public void onPressureUnitChanged() {
        super.onPressureUnitChanged();
        pressureText.setText(WeatherFormatter.formatPressure(getContext(), currently.getPressure()));
    }

    /**
     * Repeats the precipitation branch of updateUI so a unit switch needs no full redraw.
     */
    @Override
    public void onPrecipitationUnitChanged() {
        super.onPrecipitationUnitChanged();
        DecimalFormat precipitationFormat = new DecimalFormat("#0.######");

        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(String.valueOf(
                    precipitationFormat.format(WeatherFormatter.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm)));
        } else {
            precipitationText.setText(String.format("%s %s", String.valueOf(precipitationFormat.format(currently.getPrecipIntensity())),
                    getContext().getString(R.string.unit_in)));
        }
    }

    /**
     * Also rebuilds the hourly list, whose adapter is built with the 12-hour flag. Unlike
     * updateUI, the 12-hour sunrise and sunset text here keeps any periods.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        if (timezone != null) {
            if (!isTimeFormat12h()) {
                sunriseText.setText(DateFormatHelper.formatDateWithPatternAndOffset(getContext(), weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffsetMillis, "HH:mm"));
                sunsetText.setText(DateFormatHelper.formatDateWithPatternAndOffset(getContext(), weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffsetMillis, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatHelper.formatDateWithPatternAndOffset(getContext(), weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffsetMillis, "hh:mm a"));
                sunsetText.setText(DateFormatHelper.formatDateWithPatternAndOffset(getContext(), weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffsetMillis, "hh:mm a"));
            }
            updateTime();
            setupHourlyList();
        }
    }

    /**
     * Order matters: bindViews runs before the arguments are read, so its updateRadarVisibility
     * call sees the default Address and a null weatherEntity and posts no radar load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        try {
            // A context that is not MainActivity, or none at all, leaves hideRate at false.
            hideRate = ((MainActivity) Objects.requireNonNull(getContext())).hideRate;
        } catch (Exception ignored) {
        }
        bindViews();
        // The lock text is shown when no address list is stored or it holds three or fewer
        // entries; setAddress repeats the same check.
        if (Preference.getAddressList(getContext()) == null || Preference.getAddressList(getContext()).size() <= 3) {
            mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        } else {
            mainActivity.getLockTextView().setVisibility(View.GONE);
        }
        assert getArguments() != null;
        // Reads the address that newInstance stored.
        address = (Address) getArguments().getSerializable("Address");
        // Built with this fragment so its replies reach onWeatherSuccess and onWeatherError.
        weatherFetcher = new WeatherFetcher(this);
        // Reset because the new view comes with a WebView that has no page in progress.
        isPageLoading = false;
        return rootView;
    }

    /**
     * Runs before onCreateView. The static width becomes 50 dp on screens wider than 1080 px, and
     * 65 dp otherwise, including when there is no activity yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null && ScreenUtils.getScreenWidth(getActivity()) > 1080) {
            itemWidthDp = 50;
        } else {
            itemWidthDp = 65;
        }
    }

    @Override
    public void onItemSelected(View view, int position, boolean select) {
        // Only day-of-week taps act. position indexes the daily data, so an out-of-range index
        // lands in the catch and is logged. The drawer is locked closed before the fragment for
        // that day is shown.
        if (view.getId() == R.id.tv_day_of_week) {
            try {
                if (weatherEntity != null) {
                    String title = address.getFormatted_address();
                    double lat = address.getGeometry().getLocation().getLat();
                    double lng = address.getGeometry().getLocation().getLng();
                    long dayMillis = weatherEntity.getDaily().getData().get(position).getTime();
                    mainActivity.dayHoursFragment = HourlyWeatherFragment.newInstance(title, timezone, lat, lng, dayMillis);
                    mainActivity.dayHoursFragment.setDayData(weatherEntity.getDaily().getData().get(position));
                    mainActivity.dayHoursFragment.setUseCurrentAddress(address.isCurrentAddress);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dayHoursFragment, true);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Builds the same argument bundles as the llMoreDay and llMoreHour cases in onClick, without
     * their check that hourly data is loaded.
     */
    @Override
    public void onViewToggled(View view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.ll_day:
                mainActivity.dailyListFragment = new DailyWeatherFragment();
                Bundle dailyArgs = new Bundle();
                dailyArgs.putSerializable("KEY_DAY", dailyData);
                dailyArgs.putString("KEY_TIMEZONE", timezone);
                dailyArgs.putInt("KEY_OFFSET", utcOffsetMillis);
                dailyArgs.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.dailyListFragment.setArguments(dailyArgs);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.dailyListFragment, true);
                break;
            case R.id.ll_hour:
                mainActivity.hourlyListFragment = new HourlyForecastFragment();
                Bundle hourlyArgs = new Bundle();
                hourlyArgs.putSerializable("KEY_HOURLY", hourlyData);
                hourlyArgs.putSerializable("KEY_DAY", dailyData);
                hourlyArgs.putString("KEY_TIMEZONE", timezone);
                hourlyArgs.putInt("KEY_OFFSET", utcOffsetMillis);
                hourlyArgs.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.hourlyListFragment.setArguments(hourlyArgs);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.hourlyListFragment, true);
                break;
        }
    }

    /**
     * A Volley failure resets the background and stops the refresh spinner after the base
     * handling.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        mainActivity.applyBackground("DEFAULT_BACKGROUND");
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Creates a new adapter and layout manager on every call. On API 24 and above it sets a
     * minimum width of 56 dp per day, so 8 days need 448 dp.
     */
    public void showDailyBars(ArrayList<BarChartItem> items) {
        BarChartAdapter adapter = new BarChartAdapter(getContext(), items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(layoutManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Only WEATHER_REQUEST errors clear the fetcher's busy flag and re-enable location; error code
     * -101 keeps the current background and any other resets it. An empty message shows no toast.
     */
    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {
        WeatherFormatter.hideLoading();
        swipeRefreshLayout.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherFetcher.setFetching(false);
            mainActivity.setLocationEnabled(true);
            if (errorCode != -101) {
                mainActivity.applyBackground("DEFAULT_BACKGROUND");
            }
            swipeRefreshLayout.setRefreshing(false);
            if (!message.isEmpty()) {
                showToast(message);
            }
        }
        super.onWeatherError(requestType, errorCode, message);
    }

    @Override
    public void onWeatherSuccess(RequestType requestType, String response, String addressId) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherFormatter.hideLoading();
        swipeRefreshLayout.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherFetcher.setFetching(false);
            // A reply that does not parse leaves the screen as it was but still stops the spinner.
            WeatherEntity weatherEntity = WeatherFormatter.parseWeatherEntity(response);
            if (weatherEntity != null) {
                // The updated time stamped here is what the 15-minute check in loadWeatherData and
                // the 30-minute check in setAddress compare against.
                weatherEntity.setAddressFormatted(address.getFormatted_address());
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                updateUI(weatherEntity);
                if (address != null) {
                    ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(address), weatherEntity);
                    // The ongoing service starts for the current-location address, or for another
                    // address only when its formatted name equals that of the first saved address.
                    if (WeatherFormatter.isOngoingEnabled(context)) {
                        if (address.isCurrentAddress) {
                            AlarmScheduler.startOngoingService(context);
                        } else {
                            List<Address> addressList = ApplicationModules.getAddressList(context);
                            if (WeatherFormatter.isOngoingEnabled(context)
                                    && !WeatherFormatter.isListEmpty(addressList)
                                    && address.getFormatted_address().equals(addressList.get(0).getFormatted_address())) {
                                AlarmScheduler.startOngoingService(context);
                            }
                        }
                    }
                }
                AppUtils.refreshWidgets(getContext());
            }
            swipeRefreshLayout.setRefreshing(false);
            mainActivity.setLocationEnabled(true);
            // The radar load needs weatherEntity, which may have been null when
            // updateRadarVisibility last ran, so it is retried now unless a page is loaded or
            // loading.
            if (!isPageLoaded && !isPageLoading) {
                updateRadarVisibility();
            }
        }
        super.onWeatherSuccess(requestType, response, addressId);
    }

    /**
     * Before bindViews, rateImage is null and the call does nothing, not even storing the flag.
     */
    public void setRateHidden(boolean hide) {
        if (rateImage != null) {
            hideRate = hide;
            if (hideRate) rateImage.setVisibility(View.GONE);
            else rateImage.setVisibility(View.VISIBLE);
        }

    }


    /**
     * An ad-view address swaps the weather layout for the ads layout with the middle and top
     * banners and scrolls it up; other addresses get the top banner in the bottom slot.
     */
    public void showAdLayout() {
        if (address.isAdView()) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdHelper.showBannerInGroup(nativeHomePage, WeatherState.bannerAdMiddle);
            AdHelper.showBannerInGroup(adsTwo, WeatherState.bannerAdTop);
            adsScroll.fullScroll(View.FOCUS_UP);

        } else {
            AdHelper.showBannerInGroup(adViewBottom, WeatherState.bannerAdTop);
        }
    }

    /**
     * Needs rootView inflated. Most clickable views are routed to onClick; the current-conditions
     * block starts hidden and the detail block shown until the visibility checks in updateUI run.
     */
    public void bindViews() {
        radarContainer = rootView.findViewById(R.id.fl_container_radar);
        clickLocation = rootView.findViewById(R.id.ll_click_location);
        clickLocation.setOnClickListener(v -> onLocationClick(v));
        nativeHomePage = rootView.findViewById(R.id.ll_native_home_page);
        adsTwo = rootView.findViewById(R.id.ll_ads_two);
        nativeAdView = rootView.findViewById(R.id.ll_native_adview);
        adViewBottom = rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdViewBottom = rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        radarWebView = rootView.findViewById(R.id.web_radar_address);
        radarFakeImage = rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgressBar = rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = rootView.findViewById(R.id.rvChartDaily);
        overlayWebRadarText = rootView.findViewById(R.id.tv_overlay_web_radar);
        currentlyDetailLayout = rootView.findViewById(R.id.ll_detail_currently);
        weatherDetailLayout = rootView.findViewById(R.id.ll_detail_weather_detail);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        currentlyDetailLayout.setVisibility(View.GONE);
        weatherDetailLayout.setVisibility(View.VISIBLE);
        detailCurrentlyText = rootView.findViewById(R.id.tv_detail_currently);
        detailWeatherDetailText = rootView.findViewById(R.id.tv_detail_weather_detail);
        chanceOfRainText = rootView.findViewById(R.id.tv_chance_of_rain);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.red_strip);
        weatherScroll = rootView.findViewById(R.id.scrollWeather);
        adsScroll = rootView.findViewById(R.id.scroll_page_ads);
        assert mainActivity != null;
        hourTypeText = rootView.findViewById(R.id.tvHourType);
        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureTypeText = rootView.findViewById(R.id.tvTypeTemperature);
        maxTemperatureText = rootView.findViewById(R.id.tvMaxTemperature);
        minTemperatureText = rootView.findViewById(R.id.tvMinTemperature);
        windText = rootView.findViewById(R.id.tvWind);
        rainProbabilityText = rootView.findViewById(R.id.tv_rain_probability);
        summaryText = rootView.findViewById(R.id.tvSummary);
        precipTypeImage = rootView.findViewById(R.id.ivPrecipType);
        rateImage = rootView.findViewById(R.id.iv_rate_home);
        shareImage = rootView.findViewById(R.id.iv_share_home);
        humidityText = rootView.findViewById(R.id.tvHumidity);
        precipitationText = rootView.findViewById(R.id.tvPrecipitation);
        feelsLikeText = rootView.findViewById(R.id.tvWillHome);
        sunriseText = rootView.findViewById(R.id.tvSunrise);
        dewPointText = rootView.findViewById(R.id.tvDewPoint);
        cloudCoverText = rootView.findViewById(R.id.tvCloudCover);
        uvIndexText = rootView.findViewById(R.id.tv_uv_index);
        pressureText = rootView.findViewById(R.id.tvPressure);
        sunsetText = rootView.findViewById(R.id.tvSunset);
        weatherImage = rootView.findViewById(R.id.ivWeatherHome);
        moonPhaseText = rootView.findViewById(R.id.tv_moon_phases);
        moonPhaseImage = rootView.findViewById(R.id.iv_moon_phases);
        dayRecycler = rootView.findViewById(R.id.rvDay);
        hourRecycler = rootView.findViewById(R.id.rvHour);
        TextView moreDetail = rootView.findViewById(R.id.llMoreHour);
        TextView moreDay = rootView.findViewById(R.id.llMoreDay);
        nativeAdView.setVisibility(View.GONE);
        nativeAdViewBottom.setVisibility(View.GONE);
        adViewBottom.setVisibility(View.GONE);
        radarProgressBar.setVisibility(View.GONE);
        radarWebView.setBackgroundColor(Color.TRANSPARENT);
        // Hides the radar container below Lollipop or when radar is disabled;
        // updateRadarVisibility returns early on the same conditions.
        if ("radar.accurate.weather.forecast".startsWith("com.weather.forecast.hourlyweather") ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || WeatherFormatter.isRadarDisabled()) {
            radarContainer.setVisibility(View.GONE);
        }
        moreDetail.setOnClickListener(this);
        moreDay.setOnClickListener(this);
        hourRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        overlayWebRadarText.setOnClickListener(this);
        detailCurrentlyText.setOnClickListener(this);
        detailWeatherDetailText.setOnClickListener(this);
        // Scrolls both pages to the top after layout and checks the radar state.
        scrollToTopAndAds();
        // Added once per bound view and never removed, alongside swipeOnScrollListener from
        // updateUI; both apply the same top-of-scroll rule.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(() -> updateSwipeEnabled());
        shareImage.setOnClickListener(v -> onShareClick(v));
        rateImage.setOnClickListener(v -> onRateClick(v));
        setRateHidden(hideRate);
    }

    /**
     * Side margins are 16 dp each in 12-hour mode and 7 dp otherwise; the chart's layout params
     * must be LinearLayout params, or the cast throws.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (isTimeFormat12h()) {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(layoutParams);
    }

    /**
     * Returns before binding, while weatherScroll is null; the scrolls are posted so they run
     * after layout.
     */
    public void scrollToTopAndAds() {
        if (weatherScroll != null) {
            weatherScroll.post(() -> scrollToTop());
            adsScroll.post(() -> scrollAdsToTop());
            updateRadarVisibility();
        }
    }

    /**
     * Returns for disabled radar, ad-view addresses or pre-Lollipop. With no page loaded or
     * loading it schedules loadRadarWebView in 2 seconds when online and weatherEntity exists,
     * else only hides the spinner. A loaded page is shown and resumed; one still loading stays
     * hidden.
     */
    public void updateRadarVisibility() {
        if (WeatherFormatter.isRadarDisabled()) {
            return;
        }
        if ("radar.accurate.weather.forecast".startsWith("com.weather.forecast.hourlyweather") ||
                address.isAdView() ||
                WeatherFormatter.isRadarDisabled() ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (!isPageLoaded && !isPageLoading) {
            if (UtilsLib.isNetworkConnect(getContext()) && weatherEntity != null) {
                new Handler().postDelayed(() -> loadRadarWebView(), 2 * 1000);
            } else {
                radarProgressBar.setVisibility(View.GONE);
            }
        } else {
            if (isPageLoaded) {
                radarWebView.setVisibility(View.VISIBLE);
                radarWebView.onResume();
            } else {
                radarWebView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Converts each day's high and low to the display unit, rounds them and makes one bar item per
     * day; min and max track the daily highs only. In Fahrenheit, highs 20 and 25 with lows 10 and
     * 15 give spreads 10 and 10, max 25, min 20 and range |25 - 20| + 2 = 7, which every item gets
     * as progressMax.
     */
    public void fillDailyChartData() {
        if (weatherEntity == null
                || weatherEntity.getDaily() == null
                || weatherEntity.getDaily().getData().isEmpty()) {
            return;
        }
        ArrayList<BarChartItem> data = new ArrayList<>();
        int max = 0;
        int min = 0;
        double maxTemp;
        double minTemp;
        int position = 0;
        int maxRange = 0;
        for (DataDay dataDay : weatherEntity.getDaily().getData()) {
            maxTemp = dataDay.getTemperatureMax();
            minTemp = dataDay.getTemperatureMin();

            if (!isFahrenheit()) {
                maxTemp = WeatherFormatter.fahrenheitToCelsius(maxTemp);
                minTemp = WeatherFormatter.fahrenheitToCelsius(minTemp);
            }

            maxTemp = Math.round(maxTemp);
            minTemp = Math.round(minTemp);

            // The first day seeds both bounds from its high, so they never start from 0.
            if (position == 0) {
                min = (int) maxTemp;
                max = min;
            }

            int diff = (int) Math.abs(maxTemp - minTemp);
            if (maxRange < diff) {
                maxRange = diff;
            }
            if (max < maxTemp) {
                max = (int) maxTemp;
            }
            if (min > maxTemp) {
                min = (int) maxTemp;
            }
            data.add(new BarChartItem(diff, (int) minTemp, (int) maxTemp));
            position++;
        }
        int range = Math.abs(max - min) + 2;
        for (int p = 0; p < data.size(); p++) {
            data.get(p).progressMax = range;
            data.get(p).min = min;
            data.get(p).max = max;
        }
        showDailyBars(data);
    }

    /**
     * Reads the temperatures on Schedulers.io() and draws them on the main thread, because the
     * chart must be touched from the UI thread.
     */
    public void loadHourlyTemperatures() {
        createTemperatureObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createTemperatureObserver());
    }

    public Observable<ArrayList<Integer>> createTemperatureObservable() {
        return Observable.create((ObservableOnSubscribe<ArrayList<Integer>>) emitter -> fillHourlyTemperatures(emitter));
    }

    /**
     * Raw-typed, so onNext casts back to the list; onError does nothing, so an exception while
     * reading hourly data leaves the chart as it was.
     */
    public Observer<ArrayList<Integer>> createTemperatureObserver() {
        return (new Observer() {

            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onError(Throwable e) {

            }

            public void onTemperaturesLoaded(ArrayList<Integer> temperatures) {
                drawHourlyChart(temperatures);
            }

            @Override
            public void onNext(Object object) {
                onTemperaturesLoaded((ArrayList<Integer>) object);
            }
        });
    }

    /**
     * Passes this fragment as both listeners. The minimum width is item count times itemWidthDp in
     * 12-hour mode and times 50 dp otherwise, e.g. 48 items at 65 dp need 3,120 dp. Exceptions are
     * logged and the previous list stays.
     */
    public void setupHourlyList() {
        try {
            hourlyAdapter = new HourlyAdapter(getContext(), hourlyData, utcOffsetMillis, isFahrenheit(), isTimeFormat12h(), this, this);
            LinearLayoutManager layoutManagerHour = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourRecycler.setLayoutManager(layoutManagerHour);
            hourRecycler.setItemAnimator(new DefaultItemAnimator());
            hourRecycler.setAdapter(hourlyAdapter);
            loadHourlyTemperatures();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isTimeFormat12h()) {
                    hourRecycler.setMinimumWidth(hourlyAdapter.getItemCount() * UtilsLib.convertDPtoPixel(getContext(), itemWidthDp));
                } else {
                    hourRecycler.setMinimumWidth(hourlyAdapter.getItemCount() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Rebuilds the daily list and its bar chart; the minimum width uses the same 56 dp per day as
     * showDailyBars. Exceptions are logged and the previous list stays.
     */
    public void setupDailyList() {
        try {
            dailyAdapter = new DailyAdapter(getContext(), dailyData, timezone, this);
            LinearLayoutManager layoutManagerDay = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dayRecycler.setLayoutManager(layoutManagerDay);
            dayRecycler.setItemAnimator(new DefaultItemAnimator());
            dayRecycler.setAdapter(dailyAdapter);
            fillDailyChartData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dayRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Returns when the chart is missing or the list is empty. Turns off touch, the legend and
     * every axis, so only the filled line with its value labels is drawn.
     */
    public void drawHourlyChart(ArrayList<Integer> temperatures) {

        if (hourlyChart == null || temperatures.isEmpty()) return;
        updateChartMargins();

        // disable description text
        hourlyChart.getDescription().setEnabled(false);
        // disable touch gestures
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);
        setChartData(temperatures);

        hourlyChart.getLegend().setEnabled(false);

        XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setAxisLineColor(0);
        hourlyChart.getXAxis().setEnabled(false);

    }

    /**
     * For an address with geometry, cached data is drawn at once. Older than 30 minutes (1,800,000
     * ms), loadWeatherData runs first and starts a fetch, since that is past its 15-minute limit,
     * and onWeatherSuccess redraws later. Between 15 and 30 minutes the cache is drawn with no
     * fetch; without a cache it fetches only.
     */
    public void setAddress(Address address, boolean isNewAddress) {
        this.address = address;
        this.isNewAddress = isNewAddress;
        boolean isAdView = address.isAdView();
        assert mainActivity != null;
        if (Preference.getAddressList(getContext()) == null || Preference.getAddressList(getContext()).size() <= 3) {
            mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        } else {
            mainActivity.getLockTextView().setVisibility(View.GONE);
        }
        // A current-location address with no name gets the localized label before it becomes the
        // title.
        if ((address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) && address.isCurrentAddress) {
            address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainActivity.setTitleText(address.getFormatted_address());
        if (isAdView) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            adsScroll.fullScroll(View.FOCUS_UP);
            mainActivity.applyBackground("ADD_LOCATION_BACKGROUND");
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            if (address != null && address.getGeometry() != null) {
                WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(getContext(), ApplicationModules.getAddressId(address));
                if (weatherEntity != null) {
                    mainActivity.applyBackground(weatherEntity.getCurrently().getIcon());
                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() > 1000 * 60 * 30) {
                        loadWeatherData();
                    }
                    updateUI(weatherEntity);
                } else {
                    loadWeatherData();
                }
            }
        }
    }

    /**
     * Entries use the hour index as x and the temperature as y. An existing dataset is refilled in
     * place and keeps its styling; only the first call creates and styles a LineDataSet.
     */
    public void setChartData(ArrayList<Integer> temperatures) {
        YAxis leftAxis = hourlyChart.getAxisLeft();
        setChartAxisRange(temperatures, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);
        hourlyChart.getAxisRight().setEnabled(false);
        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < temperatures.size(); i++) {
            values.add(new Entry(i, temperatures.get(i), null));
        }
        if (hourlyChart.getData() != null &&
                hourlyChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) hourlyChart.getData().getDataSetByIndex(0))
                    .setValues(values);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            LineDataSet set = new LineDataSet(values, "");
            set.setDrawCircles(false);
            set.setDrawFilled(true);
            set.setColor(Color.parseColor("#e6424d"));
            set.setLineWidth(2f);
            set.setValueTextSize(14f);
            set.setValueTextColor(Color.WHITE);
            set.setValueFormatter(new ChartValueFormatter(getContext()));
            // Fill drawables need API 18, so older devices get a plain white fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                set.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                set.setFillColor(Color.WHITE);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set);
            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);
            hourlyChart.setData(data);
        }

        hourlyChart.invalidate();
    }

    /**
     * Tears the radar WebView down unless radar is disabled.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (WeatherFormatter.isRadarDisabled()) {
            return;
        }
        clearRadarWebView(radarWebView);
    }

    /**
     * isPaused is set before the radar check so a pending delayed loadRadarWebView returns even
     * when radar is disabled.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isPaused = true;
        if (WeatherFormatter.isRadarDisabled()) {
            return;
        }
        cancelHideRadarProgress();
        releaseRadarWebView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The radar button and the radar overlay text both open the radar screen, and only
            // when the host is MainActivity.
            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            // Both More buttons need hourlyData to be non-empty, which holds only after updateUI
            // has run with hourly data.
            case R.id.llMoreDay:
                if (hourlyData.size() != 0) {
                    mainActivity.dailyListFragment = new DailyWeatherFragment();
                    Bundle dailyArgs = new Bundle();
                    dailyArgs.putSerializable("KEY_DAY", dailyData);
                    dailyArgs.putString("KEY_TIMEZONE", timezone);
                    dailyArgs.putInt("KEY_OFFSET", utcOffsetMillis);
                    dailyArgs.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyListFragment.setArguments(dailyArgs);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyListFragment, true);
                }
                break;
            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyListFragment = new HourlyForecastFragment();
                    Bundle hourlyArgs = new Bundle();
                    hourlyArgs.putSerializable("KEY_HOURLY", hourlyData);
                    hourlyArgs.putSerializable("KEY_DAY", dailyData);
                    hourlyArgs.putString("KEY_TIMEZONE", timezone);
                    hourlyArgs.putInt("KEY_OFFSET", utcOffsetMillis);
                    hourlyArgs.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyListFragment.setArguments(hourlyArgs);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyListFragment, true);
                }
                break;
            // One dialog helper is created on first use and reused for both detail dialogs.
            case R.id.tv_detail_currently:
                if (detailDialog == null) {
                    detailDialog = new WeatherDetailDialogs();
                }
                detailDialog.showCurrentlyDialog(getContext(), currently, utcOffsetMillis, todayDay);
                break;
            case R.id.tv_detail_weather_detail:
                if (detailDialog == null) {
                    detailDialog = new WeatherDetailDialogs();
                }
                detailDialog.showDetailDialog(getContext(), weatherEntity, currently, utcOffsetMillis);
                break;
        }
    }

    /**
     * Shows the spinner at once; the cache path, the offline path or the fetch callbacks stop it
     * again.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        loadWeatherData();
        mainActivity.setLocationEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing isPaused lets the delayed radar load run; updateRadarVisibility is skipped
        // until the views are bound.
        isPaused = false;
        if (radarWebView != null) {
            updateRadarVisibility();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses the same conversions and leading-zero rule as updateUI, then rebuilds both lists
     * because their adapters and charts are built with the unit. The radar temperature layer
     * switches only when the page is loaded.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            feelsLikeText.setText(Math.round(currently.getApparentTemperature()) + "");
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTemperatureText.setText(Math.round(todayDay.getTemperatureMin()) + "");
            maxTemperatureText.setText(Math.round(todayDay.getTemperatureMax()) + "");
            temperatureTypeText.setText("F");
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
        } else {
            dewPointText.setText(Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getDewPoint())) + "");
            feelsLikeText.setText(Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
            minTemperatureText.setText(Math.round(WeatherFormatter.fahrenheitToCelsius(todayDay.getTemperatureMin())) + "");
            maxTemperatureText.setText(Math.round(WeatherFormatter.fahrenheitToCelsius(todayDay.getTemperatureMax())) + "");
            temperatureTypeText.setText("C");
            if (Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText("0" + Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                temperatureText.setText(Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) + "");
            }
        }

        setupHourlyList();
        setupDailyList();
        if (radarWebView != null && isPageLoaded) {
            OverlayLayers.changeLayerUnit(context, radarWebView, OverlayLayers.OverlayType.TEMPERATURE.toString());
        }
    }

    /**
     * Refreshes the speed text through updateWindSpeed and switches the radar wind layer's unit
     * only when the page is loaded.
     */
    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        updateWindSpeed();
        if (radarWebView != null && isPageLoaded) {
            OverlayLayers.changeLayerUnit(context, radarWebView, OverlayLayers.OverlayType.WIND.toString());
        }
    }
}
