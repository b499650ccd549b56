/*
 * A base fragment that gives empty default bodies for a set of Volley and weather callback
 * interfaces, so a subclass overrides only the events it needs. In onCreate it caches the host
 * activity as its context, wraps itself in a FragmentRef and registers with the WeatherState
 * registries; onDestroy unregisters from those same registries. The two preference checks read
 * string flags through PreferenceHelper using that cached context, so they only work after
 * onCreate has run.
 */
package radar.accurate.weather.forecast.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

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

public class BaseWeatherFragment extends Fragment implements Response.ErrorListener, WeatherCallback, OnRefreshListener,
        OnDataLoadedListener, OnErrorListener, OnUpdateListener, LifecycleObserver {
    /**
     * Read once, when the fragment object is constructed, so it holds whatever getHomeInstance()
     * returned at that moment, not at attach time.
     */
    public MainActivity mainActivity = MainActivity.getHomeInstance();
    /**
     * Rebuilt around this fragment on every onCreate.
     */
    private FragmentRef fragmentRef;
    public Context context;

    /**
     * Volley errors are ignored by default; a subclass must override this to report them.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getContext() returns this field, so getContext() and the two preference checks below see null before this
        // line runs.
        this.context = this.getActivity();
        this.fragmentRef = new FragmentRef(this);
        // Registers with five registries, and onDestroy() unregisters the same five. Keep both lists in
        // step, or the fragment stays registered.
        WeatherState.TimeReceiverRegistry.register(this);
        WeatherState.ScreenStateRegistry.register(this);
        WeatherState.ConfigChangeRegistry.register(this);
        WeatherState.WeatherUpdateRegistry.register(this);
        WeatherState.WeatherLifecycleRegistry.register(this);
    }


    /**
     * Weather request results are dropped unless a subclass overrides these two methods.
     */
    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String errorMessage) {
    }

    @Override
    public void onWeatherSuccess(RequestType requestType, String response, String url) {
    }


    @Override
    public void onTimeFormatChanged() {
    }

    @Override
    public void onDateFormatChanged() {

    }

    public void showToast(String message) {
        // "" + message shows the text "null" for a null argument. The toast uses MainActivity's current
        // instance, not this fragment's context.
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onWindSpeedUnitChanged() {

    }

    @Override
    public void onPrecipitationUnitChanged() {
    }

    @Override
    public void onPressureUnitChanged() {
    }

    @Override
    public void updateTime() {
    }

    /**
     * Boolean.parseBoolean is true only for the text "true" in any letter case, so a missing, null
     * or other stored value means 24-hour format.
     */
    public boolean isTimeFormat12h() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",getContext()));
    }

    /**
     * Same parsing rule as isTimeFormat12h: anything other than "true" means Celsius.
     */
    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",getContext()));
    }

    /**
     * Nothing in this class clears the field, so after onDestroy this still returns the activity
     * cached in onCreate.
     */
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onDestroy() {
        WeatherState.TimeReceiverRegistry.unregister(this);
        WeatherState.ScreenStateRegistry.unregister(this);
        WeatherState.ConfigChangeRegistry.unregister(this);
        WeatherState.WeatherUpdateRegistry.unregister(this);
        WeatherState.WeatherLifecycleRegistry.unregister(this);
        super.onDestroy();
    }
}
