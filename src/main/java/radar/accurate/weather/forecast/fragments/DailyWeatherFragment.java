/*
 * Shows a list of daily forecast entries that the caller passes in the fragment arguments.
 * onCreateView inflates the layout, bumps a shared view counter and runs initViews. initViews sets
 * the toolbar as the action bar with up navigation, fills the bottom banner, reads the days,
 * offset, time zone and address from the arguments, and builds a WeatherDetailAdapter in day mode.
 * The adapter receives the unit and clock settings as plain booleans when it is built, so the
 * unit-change callbacks build a new adapter instead of refreshing the old one. A stored preference
 * decides whether the dark background image shows.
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

import com.utility.SharedPreference;

import java.util.ArrayList;

import radar.accurate.weather.forecast.FeatureFlags;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.adapters.WeatherDetailAdapter;
import radar.accurate.weather.forecast.helpers.AdHelper;
import radar.accurate.weather.forecast.models.weather.DataDay;
import radar.accurate.weather.forecast.weather.WeatherState;

public class DailyWeatherFragment extends BaseWeatherFragment {
    private Toolbar toolbar;
    private TextView addressText;
    private ListView dayList;
    private LinearLayout bannerBottom;
    private ImageView backgroundImage;
    private WeatherDetailAdapter dailyAdapter;
    /**
     * Backing list for the adapter; it holds the same DataDay objects as dayData, typed as Object.
     */
    private ArrayList<Object> dayItems = new ArrayList<>();
    private ArrayList<DataDay> dayData = new ArrayList<>();
    private View rootView;
    /**
     * Passed to the adapter unchanged, as read from KEY_OFFSET.
     */
    private int utcOffset = 0;
    private String addressName;
    private String timeZone;

    /**
     * refresh data of daily
     */
    private void refreshDayItems() {
        // Replaces any earlier contents with dayData in the same order, so a second call does not
        // duplicate entries.
        dayItems.clear();
        dayItems.addAll(dayData);
        boolean flag2 = FeatureFlags.FEATURE_FLAG_2;

    }

    /**
     * init view
     */
    private void initViews() {
        // rootView must already be inflated; onCreateView assigns it before calling here.
        toolbar = rootView.findViewById(R.id.toolbar_daily);
        addressText = rootView.findViewById(R.id.tv_address_name);
        dayList = rootView.findViewById(R.id.lvDay);
        bannerBottom = rootView.findViewById(R.id.ll_banner_bottom);
        backgroundImage = rootView.findViewById(R.id.iv_dark_background);
        ((android.support.v7.app.AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((android.support.v7.app.AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Runs after bannerBottom is looked up, since the banner is placed into that group.
        updateBanner();
        Bundle bundle = this.getArguments();
        // The arguments must carry these keys; Bundle.getInt yields 0 when KEY_OFFSET is missing,
        // and getString yields null for a missing key.
        dayData = (ArrayList) bundle.getSerializable("KEY_DAY");
        utcOffset = bundle.getInt("KEY_OFFSET");
        timeZone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);
        // Must run before the adapter is built so that dayItems already holds the days.
        refreshDayItems();
        // Day mode: the hourly slot is null and dayItems fills the daily slot; isFahrenheit and
        // isTimeFormat12h are passed as booleans and stay fixed for this adapter.
        dailyAdapter = new WeatherDetailAdapter(getActivity(), null, dayItems, timeZone, utcOffset, WeatherState.dayFragmentTag, isFahrenheit(), isTimeFormat12h());
        dayList.setAdapter(dailyAdapter);
        // With no days the list is hidden and the activity background switches to the
        // search-location image.
        if (dayItems.size() == 0) {
            dayList.setVisibility(View.GONE);
            mainActivity.setBackgroundRes(R.drawable.bg_search_location);
        } else {
            dayList.setVisibility(View.VISIBLE);
        }
        dailyAdapter.notifyDataSetChanged();
        updateBackground();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Incremented on every view inflation, so re-creating the view of the same fragment counts
        // again.
        WeatherState.detailViewCount++;
        initViews();
        return rootView;
    }

    public void updateBackground() {
        // The preference defaults to false, so the dark image stays hidden until the setting is
        // turned on.
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            backgroundImage.setVisibility(View.GONE);
        } else {
            backgroundImage.setVisibility(View.VISIBLE);
        }
    }

    public void updateBanner() {
        AdHelper.showBannerInGroup(bannerBottom, WeatherState.bannerAdTop);
    }

    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // A fresh adapter picks up the new isFahrenheit value, which the old adapter received only
        // when it was built.
        dailyAdapter = new WeatherDetailAdapter(getActivity(), null, dayItems, timeZone, utcOffset, WeatherState.dayFragmentTag, isFahrenheit(), isTimeFormat12h());
        dayList.setAdapter(dailyAdapter);
        dailyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        // Same rebuild as onTemperatureUnitChanged, so both paths show the same settings.
        dailyAdapter = new WeatherDetailAdapter(getActivity(), null, dayItems, timeZone, utcOffset, WeatherState.dayFragmentTag, isFahrenheit(), isTimeFormat12h());
        dayList.setAdapter(dailyAdapter);
        dailyAdapter.notifyDataSetChanged();
    }
}
