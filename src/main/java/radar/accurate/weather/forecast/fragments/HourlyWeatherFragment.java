/*
 * Shows the hourly forecast for one place and day, taken from a local cache when possible and
 * otherwise fetched over the network. newInstance packs the address, time zone, coordinates and a
 * time in seconds into the arguments. onCreate unpacks them and creates the WeatherFetcher only
 * when the address key is present, and onCreateView inflates and loads only when an address was
 * found. loadWeather looks up cached data by time and address key and otherwise falls back to
 * weatherLoader, whose reply is handled in onWeatherSuccess or onWeatherError. A successful hourly
 * reply is parsed, bound through bindWeather and saved under the same address key.
 */
package radar.accurate.weather.forecast.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.adapters.WeatherDetailAdapter;
import radar.accurate.weather.forecast.database.ApplicationModules;
import radar.accurate.weather.forecast.helpers.AdHelper;
import radar.accurate.weather.forecast.helpers.DateFormatHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.models.weather.DataDay;
import radar.accurate.weather.forecast.models.weather.DataHour;
import radar.accurate.weather.forecast.models.weather.WeatherEntity;
import radar.accurate.weather.forecast.network.RequestType;
import radar.accurate.weather.forecast.network.WeatherFetcher;
import radar.accurate.weather.forecast.weather.WeatherState;

public class HourlyWeatherFragment extends BaseWeatherFragment {
    private Toolbar toolbar;
    private TextView addressText;
    private TextView timeText;
    private ListView hourList;
    private LinearLayout bannerBottom;
    private LinearLayout layoutContainer;
    private ImageView backgroundImage;
    /**
     * Rows for the adapter, refilled from the hourly data of each bound result.
     */
    private ArrayList<Object> hourlyData = new ArrayList<>();
    private View rootView;
    private View progressBar;
    /**
     * Offset in milliseconds; it stays 0 until bindWeather parses one, so the first title in
     * initViews is formatted with no offset.
     */
    private int utcOffset = 0;
    private String addressName;
    private String timeZone;
    /**
     * Seconds since the epoch, multiplied by 1000 wherever it is formatted.
     */
    private long time;
    private double latitude = 0f;
    private double longitude = 0f;
    /**
     * When set, cache reads and writes use the key CURRENT_ADDRESS in place of addressName.
     */
    private boolean useCurrentAddress = false;
    private WeatherDetailAdapter hourlyAdapter;
    private WeatherFetcher weatherLoader;
    /**
     * Starts true and is cleared once data arrives or is bound; only after that can
     * updateEmptyBanner fill the empty-state container.
     */
    private boolean showEmptyState = true;
    /**
     * Optional; when it is set before binding, its moon phase is handed to the hourly adapter.
     */
    private DataDay dayData;

    /**
     * Only the address, time zone, coordinates and time go into the arguments; utcOffset is
     * derived later from the weather data.
     */
    public static HourlyWeatherFragment newInstance(String addressName, String timeZone, double latitude, double longitude, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);
        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * set hourly data
     */
    private void setHourlyData(List<DataHour> data) {
        // A null list leaves the previous rows in place; otherwise the rows are replaced, not
        // appended.
        if (data != null) {
            hourlyData.clear();
            hourlyData.addAll(data);
        }
    }

    /**
     * init views
     */
    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressText = rootView.findViewById(R.id.tv_address_name);
        timeText = rootView.findViewById(R.id.tv_hourly_time);
        hourList = rootView.findViewById(R.id.lvHour);
        bannerBottom = rootView.findViewById(R.id.ll_banner_bottom);
        layoutContainer = rootView.findViewById(R.id.ll_banner_empty);
        backgroundImage = rootView.findViewById(R.id.iv_dark_background);
        // Called while showEmptyState is still true, so only the bottom banner is filled here.
        updateEmptyBanner();
        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        // time is in seconds and is converted to milliseconds; utcOffset is still 0 here, and
        // bindWeather later rewrites this title.
        timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatHelper.formatDateWithPatternAndOffset(context, time * 1000L, utcOffset, WeatherFormatter.getDateFormatPattern(getContext())));
        ((android.support.v7.app.AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((android.support.v7.app.AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        updateBackground();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // addressName is set in onCreate only when the arguments held address_name; without it no
        // layout is inflated, nothing loads, and the base class view is returned.
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            // initViews must run first, because loadWeather and the callbacks use progressBar,
            // hourList and timeText, which are looked up there.
            loadWeather();
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // weatherLoader is created only in this branch, so loadWeather depends on the address key
        // having been present.
        if (bundle != null) {
            if (bundle.containsKey("address_name")) {
                addressName = bundle.getString("address_name");
                timeZone = bundle.getString("timeZone");
                latitude = bundle.getDouble("latitude");
                longitude = bundle.getDouble("longitude");
                time = bundle.getLong("time");
                weatherLoader = new WeatherFetcher(this);
                DebugLog.loge("address_name: " + addressName);
            }
        }
    }


    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String description) {
        super.onWeatherError(requestType, errorCode, description);
        // Only hides the spinner; the list keeps whatever rows it had.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onWeatherSuccess(RequestType requestType, String response, String url) {
        super.onWeatherSuccess(requestType, response, url);
        progressBar.setVisibility(View.GONE);
        showEmptyState = false;
        // Replies of any other request type only hide the spinner and clear showEmptyState.
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)){
            // The fetching flag is cleared before parsing, so it is cleared even when parsing or
            // binding fails.
            weatherLoader.setFetching(false);
            WeatherEntity weatherResult = WeatherFormatter.parseWeatherEntity(response);
            if (weatherResult != null) {
                try {
                    // Results without a currently block are neither shown nor cached.
                    if (weatherResult.getCurrently() != null) {
                        bindWeather(weatherResult);
                        String address = addressName;
                        if (useCurrentAddress) {
                            address = "CURRENT_ADDRESS";
                        }
                        // Saved with the request url and the same address key that loadWeather
                        // uses for its lookup.
                        ApplicationModules.getInstance().saveHourlyWeatherData(getContext(), url, address, weatherResult);
                    }
                } catch (Exception e) {
                    // Any exception while binding or saving is logged and swallowed, and the
                    // spinner stays hidden.
                    DebugLog.loge(e);
                }
            }
        }
    }

    public void setDayData(DataDay dayData) {
        this.dayData = dayData;
    }

    public void bindWeather(WeatherEntity weatherResult) {
        showEmptyState = false;
        if (weatherResult != null) {
            try {
                // The offset string is in hours and becomes milliseconds: for example "5.5" gives
                // 5.5 × 60 × 60 × 1000 = 19,800,000. An unparsable value keeps the previous
                // utcOffset.
                utcOffset = (int) (Float.parseFloat(weatherResult.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {

            }

            timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatHelper.formatDateTimeWithOffset(getActivity(), time * 1000L, utcOffset));
            // getHourly() must be non-null here; its data list replaces the rows.
            setHourlyData(weatherResult.getHourly().getData());
            timeZone = weatherResult.getTimezone();
            // Hourly mode: hourlyData fills the first slot and the daily slot is null; the time
            // zone comes from the result, not from the arguments.
            hourlyAdapter = new WeatherDetailAdapter(getActivity(), hourlyData, null, weatherResult.getTimezone(), utcOffset, WeatherState.hourFragmentTag, isFahrenheit(), isTimeFormat12h());
            if (dayData != null) {
                hourlyAdapter.setMoonPhase(dayData.getMoonPhase());
            }
            hourList.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();
            // With no rows the list is hidden and the background switches; because showEmptyState
            // is now false, updateEmptyBanner also fills the empty-state container.
            if (hourlyData.size() == 0) {
                hourList.setVisibility(View.GONE);
                mainActivity.setBackgroundRes(R.drawable.bg_search_location);
                updateEmptyBanner();
            } else {
                hourList.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setUseCurrentAddress(boolean useCurrentAddress) {
        this.useCurrentAddress = useCurrentAddress;
    }

    public void updateBackground() {
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            backgroundImage.setVisibility(View.GONE);
        } else {
            backgroundImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * load weather details
     */
    public void loadWeather() {
        String address = addressName;
        if (useCurrentAddress) {
            address = "CURRENT_ADDRESS";
        }
        // Cache lookup by the requested time and address key; a hit skips the network entirely.
        WeatherEntity weatherResult = ApplicationModules.getInstance().getHourlyWeatherData(getContext(), time, address);
        if (weatherResult != null) {
            showEmptyState = false;
            progressBar.setVisibility(View.GONE);
            bindWeather(weatherResult);
        } else {
            // Without a connection the user gets a toast and the spinner stops, and nothing is
            // retried.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
                return;
            }
            // Replies are handled by the onWeatherSuccess and onWeatherError overrides above.
            weatherLoader.getHourlyWeatherData(latitude, longitude, time);
        }
    }

    public void updateEmptyBanner() {
        // The bottom banner is requested on every call; the empty-state container gets one only
        // after data has arrived and the row list is still empty.
        AdHelper.showBannerInGroup(bannerBottom, WeatherState.bannerAdTop);
        if (!showEmptyState) {
            if (hourlyData.isEmpty()) {
                AdHelper.showBannerInGroup(layoutContainer, WeatherState.bannerAdTop);
            }
        }
    }
}
