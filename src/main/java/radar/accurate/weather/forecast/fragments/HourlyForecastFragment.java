/*
 * Builds the hourly list screen. bindViews runs from onCreateView: it finds the views, makes the
 * toolbar the action bar, places the banner, reads the argument bundle into fields and hands them
 * to a WeatherDetailAdapter. The fields it fills (hourly items, day data, time zone, offset) are
 * then reused by the date-format, time-format and time-update callbacks. Each of those builds a
 * fresh adapter so the current unit and clock settings apply. The host must be an
 * AppCompatActivity, the arguments must be set, and the day data must start with a DataDay.
 */
package radar.accurate.weather.forecast.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.utility.SharedPreference;

import java.util.ArrayList;

import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.adapters.WeatherDetailAdapter;
import radar.accurate.weather.forecast.helpers.AdHelper;
import radar.accurate.weather.forecast.models.weather.DataDay;
import radar.accurate.weather.forecast.models.weather.DataHour;
import radar.accurate.weather.forecast.weather.WeatherState;

/**
 * Shows the hourly forecast list for one place. All data comes from the argument bundle, which is
 * read once each time the view is created.
 */
public class HourlyForecastFragment extends BaseWeatherFragment {

    private Toolbar toolbar;
    private TextView tvAddressName, tvHourlyTime;
    private View rootView;
    private String timeZone;

    /**
     * The list instance handed to every adapter; refreshHourlyItems refills it in place instead of
     * replacing it.
     */
    private ArrayList<Object> hourlyItems = new ArrayList<>();
    private ArrayList<Object> dayData = new ArrayList<>();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ListView listView;
    private WeatherDetailAdapter adapter;
    private int offset = 0;
    private ImageView darkBackgroundView;
    private String addressName;
    private LinearLayout bannerBottom;

    public HourlyForecastFragment() {
    }

    /**
     * Clears and refills the same list instance the adapter holds. A null hourlyData returns early
     * and leaves the previous items in place.
     */
    private void refreshHourlyItems() {
        if (hourlyData == null) {
            return;
        }
        hourlyItems.clear();
        hourlyItems.addAll(hourlyData);
    }

    private void bindViews() {
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        tvAddressName = rootView.findViewById(R.id.tv_address_name);
        tvHourlyTime = rootView.findViewById(R.id.tv_hourly_time);
        listView = rootView.findViewById(R.id.lvHour);
        bannerBottom = rootView.findViewById(R.id.ll_banner_bottom);
        darkBackgroundView = rootView.findViewById(R.id.iv_dark_background);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Must come after the lookups above, because the banner is placed into bannerBottom.
        updateBanner();

        // getArguments() is null unless arguments were set before the fragment was added, and the
        // reads below would then throw.
        Bundle bundle = getArguments();
        // These casts are unchecked; the bundle must hold ArrayLists under these keys.
        hourlyData = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        dayData = (ArrayList<Object>) bundle.getSerializable("KEY_DAY");
        // On the first view creation hourlyItems is still empty, so a missing KEY_HOURLY leads to
        // the hidden-list branch below.
        refreshHourlyItems();
        timeZone = bundle.getString("KEY_TIMEZONE");
        // getInt returns 0 when KEY_OFFSET is absent.
        offset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");

        tvAddressName.setText(addressName);
        tvHourlyTime.setText(getContext().getString(R.string.title_hourly_weather));

        // isFahrenheit() and isTimeFormat12h() are read once here and passed in by value. The
        // adapter keeps them, which is why the change callbacks below build a new adapter instead
        // of notifying this one.
        adapter = new WeatherDetailAdapter(getActivity(), hourlyItems, dayData, timeZone, offset, WeatherState.hourFragmentTag, isFahrenheit(),isTimeFormat12h());
        // dayData must be non-empty with a DataDay first, or this line throws.
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With no hourly items, the list is hidden rather than shown empty.
        if (hourlyItems.size() == 0) {
            listView.setVisibility(View.GONE);
            // Also sets the main activity's background to the search-location picture for the
            // empty state.
            mainActivity.setBackgroundRes(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        // Runs last because it needs darkBackgroundView, which is found above.
        updateDarkBackground();
    }

    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
        // Rebuilds the adapter from the stored fields without re-reading the bundle.
        adapter = new WeatherDetailAdapter(getActivity(), hourlyItems, dayData, timeZone, offset, WeatherState.hourFragmentTag, isFahrenheit(),isTimeFormat12h());
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // Runs on every view creation, including when the same fragment recreates its view.
        WeatherState.detailViewCount++;
        bindViews();
        return rootView;
    }

    public void updateDarkBackground() {
        // The dark overlay stays hidden while the preference has never been saved.
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            // The preference is read again on every call, so calling this after the setting
            // changes updates the overlay without rebuilding the view.
            darkBackgroundView.setVisibility(View.GONE);
        } else {
            darkBackgroundView.setVisibility(View.VISIBLE);
        }
    }

    public void updateBanner() {
        AdHelper.showBannerInGroup(bannerBottom, WeatherState.bannerAdTop);
    }


    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Same rebuild as in onDateFormatChanged.
        adapter = new WeatherDetailAdapter(getActivity(), hourlyItems, dayData, timeZone, offset, WeatherState.hourFragmentTag, isFahrenheit(),isTimeFormat12h());
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateTime() {
        super.updateTime();
        // Same rebuild as in onDateFormatChanged.
        adapter = new WeatherDetailAdapter(getActivity(), hourlyItems, dayData, timeZone, offset, WeatherState.hourFragmentTag, isFahrenheit(),isTimeFormat12h());
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
