/*
 * Base activity shared by the app's screens. It wraps the base context through LocaleHelper and
 * hides the soft keyboard when a tap ends outside the focused text field. It forwards activity
 * results to every attached fragment and gives empty error and weather callbacks for subclasses to
 * override. The static instance holds the activity that most recently ran onCreate or onResume.
 * The back key goes through finishOnce, whose flag is cleared in onStop, so repeated back presses
 * call finish once until the activity stops.
 */
package radar.accurate.weather.forecast.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import radar.accurate.weather.forecast.helpers.LocaleHelper;
import radar.accurate.weather.forecast.network.RequestType;
import radar.accurate.weather.forecast.network.WeatherCallback;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, WeatherCallback {

    /**
     * Assigned only in onCreate and onResume within these files, so it points at whichever
     * activity last reached either, not necessarily the one on screen.
     */
    private static BaseActivity instance;

    public static BaseActivity getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Focus is read before dispatch because handling the touch can move or clear it.
        View view = getCurrentFocus();
        // The keyboard check below never changes this result, so the touch is handled as usual.
        boolean ret = super.dispatchTouchEvent(event);

        if (view instanceof EditText) {
            // The text field focused after the touch is checked; if the touch cleared the focus or
            // gave it to another kind of view, the field focused before it is.
            View field = getCurrentFocus() instanceof EditText ? getCurrentFocus() : view;
            int scrcoords[] = new int[2];
            field.getLocationOnScreen(scrcoords);
            // This converts the raw screen point into the field's parent coordinates. With
            // field.getLeft() 20, the field on screen at x 50 and a tap at raw x 40, x is 10,
            // which is left of 20, so the tap is outside.
            float x = event.getRawX() + field.getLeft() - scrcoords[0];
            float y = event.getRawY() + field.getTop() - scrcoords[1];

            // Only ACTION_UP hides the keyboard, so a tap is judged where the finger lifts, once
            // per tap.
            if (event.getAction() == MotionEvent.ACTION_UP && (x < field.getLeft() || x >= field.getRight() || y < field.getTop() || y > field.getBottom())) {
                // A missing input service or a detached window token must not break touch
                // dispatch.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                } catch (Exception e) {

                }
            }
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A fragment that throws stops forwarding to the rest, but the super call below still
        // runs.
        try {
            // forward the result to every attached fragment
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Null entries in the fragment list are skipped.
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
            //ignore
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty by default; subclasses override the callbacks they need.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {

    }

    /**
     * SettingActivity overrides this and calls super first.
     */
    @Override
    public void onWeatherSuccess(RequestType requestType, String response, String value) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LocaleHelper.wrapContext(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        // Set on create as well as on resume, so getInstance works as soon as a subclass's
        // onCreate continues past super.
        instance = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is routed to finishOnce; every other key gets the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        this.finishOnce();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        instance = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the flag once stopped lets a later back press finish the activity again.
        finishing = false;
    }

    public Context getActivityContext() {
        return this;
    }

    private boolean finishing = false;

    /**
     * The flag, checked and set under the lock, makes every call after the first do nothing until
     * onStop.
     */
    protected synchronized void finishOnce() {
        if (finishing) return;

        finishing = true;
        super.finish();
    }

}
