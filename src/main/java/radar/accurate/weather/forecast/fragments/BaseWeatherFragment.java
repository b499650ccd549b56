package radar.accurate.weather.forecast.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.i;
import android.widget.Toast;

import com.a.a.p;
import com.a.a.u;

import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.database.PreferenceHelper;
import radar.accurate.weather.forecast.network.RequestType;
import radar.accurate.weather.forecast.network.WeatherCallback;
import radar.accurate.weather.forecast.weather.WeatherState;
import radar.accurate.weather.forecast.weather.listeners.FragmentRef;
import radar.accurate.weather.forecast.weather.events.refresh.OnRefreshListener;
import radar.accurate.weather.forecast.weather.events.dataloaded.OnDataLoadedListener;
import radar.accurate.weather.forecast.weather.events.error.OnErrorListener;
import radar.accurate.weather.forecast.weather.events.update.OnUpdateListener;
import radar.accurate.weather.forecast.weather.events.lifecycle.LifecycleObserver;

public class BaseWeatherFragment extends i implements p.a_2, WeatherCallback, OnRefreshListener,
        OnDataLoadedListener, OnErrorListener, OnUpdateListener, LifecycleObserver {
    /**
     * Read once, when the fragment is constructed.
     */
    public MainActivity mainActivity = MainActivity.getInstance();
    private FragmentRef weatherController;
    public Context context;

    @Override
    public void a(u error) {

    }

    @Override
    public void a(Bundle bundle) {
        super.a(bundle);
        // k() returns this field, so k() and the two preference checks below see null before this
        // line runs.
        this.context = this.m();
        this.weatherController = new FragmentRef(this);
        // Registers with five registries, and y() unregisters the same five. Keep both lists in
        // step, or the fragment stays registered.
        WeatherState.TimeReceiverRegistry.register(this);
        WeatherState.ScreenStateRegistry.register(this);
        WeatherState.ConfigChangeRegistry.register(this);
        WeatherState.WeatherUpdateRegistry.register(this);
        WeatherState.WeatherLifecycleRegistry.register(this);
    }


    @Override
    public void onWeatherError(RequestType requestType, int weatherId, String errorMessage) {
    }

    @Override
    public void onWeatherSuccess(RequestType requestType, String cityId, String content) {
    }


    @Override
    public void onDestroy() {
    }

    @Override
    public void onStart() {

    }

    public void showToast(String s) {
        // "" + s shows the text "null" for a null argument. The toast uses MainActivity's current
        // instance, not this fragment's context.
        Toast.makeText(MainActivity.getInstance(), "" + s, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onDataLoaded() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onStop() {
    }

    public boolean isTimeFormat12h() {
        // parseBoolean gives true only for "true" in any case, so null or any other stored value
        // reads as false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",k()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",k()));
    }

    @Override
    public Context k() {
        return context;
    }

    @Override
    public void y() {
        WeatherState.TimeReceiverRegistry.unregister(this);
        WeatherState.ScreenStateRegistry.unregister(this);
        WeatherState.ConfigChangeRegistry.unregister(this);
        WeatherState.WeatherUpdateRegistry.unregister(this);
        WeatherState.WeatherLifecycleRegistry.unregister(this);
        super.y();
    }
}
