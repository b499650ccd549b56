/*
 * Hosts AppWidgetsGuideFragment as the whole content view of the activity.
 */
package radar.accurate.weather.forecast.widget_guide;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the app widgets guide (AppWidgetsGuideFragment), opened from the navigation drawers.
 */
public class AppWidgetsGuideActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start. On recreation the restored fragment is
        // kept, so no duplicate is placed over it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, AppWidgetsGuideFragment.newInstance()).commit();
        }
    }
}
