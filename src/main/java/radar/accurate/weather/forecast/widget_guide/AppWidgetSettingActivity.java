/*
 * Hosts ChangeOpacityFragment as the whole content view of the activity.
 */
package radar.accurate.weather.forecast.widget_guide;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the transparent widgets' opacity setting (ChangeOpacityFragment), opened by MainActivity's OPEN_WIDGET_SETTINGS.
 */
public class AppWidgetSettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores it, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, ChangeOpacityFragment.newInstance()).commit();
        }
    }
}
