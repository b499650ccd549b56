/*
 * Base for the app's activities. It wraps the context through LocaleHelper when the activity is
 * attached and again on configuration changes. In onCreate it creates a dialog and registers the
 * activity with four WeatherState registries; onDestroy dismisses the dialogs and unregisters from
 * the same four. Several unit-change callbacks have empty bodies for subclasses to override. It
 * also hides the soft keyboard when a touch ends outside a focused text field, and it hands
 * activity results to every fragment.
 */
package radar.accurate.weather.forecast.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import radar.accurate.weather.forecast.helpers.LocaleHelper;
import radar.accurate.weather.forecast.helpers.WeatherFormatter;
import radar.accurate.weather.forecast.weather.WeatherState;
import radar.accurate.weather.forecast.weather.listeners.refresh.RefreshListener;
import radar.accurate.weather.forecast.weather.listeners.screen.ScreenStateListener;
import radar.accurate.weather.forecast.weather.listeners.time.TimeChangeListener;
import radar.accurate.weather.forecast.weather.listeners.update.UpdateListener;

public abstract class BaseActivity extends AppCompatActivity
        implements BaseContract, TimeChangeListener, ScreenStateListener, UpdateListener, RefreshListener {

    private ProgressDialog progressDialog;
    /**
     * Created in onCreate; dismissed and cleared in onDestroy.
     */
    private MaterialDialog dialog;

    private void initDialog() {
        dialog = WeatherFormatter.createDialog(this);
    }

    /**
     * Hook that BaseFrameLayout calls when it is built with this activity as its context; it does
     * nothing by default.
     */
    public void onBaseReady() {
    }

    @Override
    public void onPressureUnitChanged() {
    }

    @Override
    public void onPrecipitationUnitChanged() {
    }

    @Override
    public void onTemperatureUnitChanged() {
    }

    @Override
    public void onWindSpeedUnitChanged() {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources looked up through this activity come from the context that LocaleHelper
        // returns.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View focused = getCurrentFocus();
        // The focus is saved before dispatch, so the field is still known if the touch moves or
        // clears the focus.
        boolean ret = super.dispatchTouchEvent(event);

        // Hide the keyboard when a touch ends outside the focused text field
        if (focused instanceof EditText) {
            // The text field focused after the touch is checked; if the touch cleared the focus or
            // gave it to another kind of view, the field focused before it is.
            View field = getCurrentFocus() instanceof EditText ? getCurrentFocus() : focused;
            int scrcoords[] = new int[2];
            field.getLocationOnScreen(scrcoords);
            // Turns raw screen coordinates into the field's parent coordinates: a field with left
            // 20 shown at screen x 100, touched at raw x 90, gives 90 + 20 - 100 = 10, which is
            // left of 20 and so outside.
            float x = event.getRawX() + field.getLeft() - scrcoords[0];
            float y = event.getRawY() + field.getTop() - scrcoords[1];

            // The check runs only on ACTION_UP, so the keyboard closes once, when the finger
            // lifts.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < field.getLeft() || x >= field.getRight()
                    || y < field.getTop() || y > field.getBottom())) {
                // Failures are ignored.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                } catch (Exception ignored) {
                }
            }
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The fragment list can hold null entries, which are skipped.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for (Fragment frag : list) {
            if (frag != null) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Fragments see the result first, and only then does the superclass handle it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.wrapContext(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialog();
        // Each of these registrations has a matching unregister in onDestroy; adding one here
        // needs the matching removal there.
        WeatherState.TimeReceiverRegistry.register(this);
        WeatherState.ScreenStateRegistry.register(this);
        WeatherState.WeatherUpdateRegistry.register(this);
        WeatherState.WeatherLifecycleRegistry.register(this);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before their references are cleared, because once a reference is
        // null its dialog can no longer be closed.
        dismissProgress();
        dismissDialog();
        dialog = null;
        progressDialog = null;
        WeatherState.TimeReceiverRegistry.unregister(this);
        WeatherState.ScreenStateRegistry.unregister(this);
        WeatherState.WeatherUpdateRegistry.unregister(this);
        WeatherState.WeatherLifecycleRegistry.unregister(this);
        // The superclass runs last, after every registry has dropped this activity.
        super.onDestroy();
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public Context getActivityContext() {
        // The qualified this returns the activity itself, even when the call comes from an inner
        // or anonymous class.
        return BaseActivity.this;
    }
}
