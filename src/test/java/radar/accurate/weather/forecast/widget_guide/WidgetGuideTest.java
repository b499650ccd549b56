/*
 * Runs the widget settings flow under Robolectric. The four-page widget guide is stepped through
 * with its Next button. The opacity chosen in AppWidgetSettingActivity is then checked twice: in
 * WidgetPreferences, and in the pixels of a placed transparent widget. The AppWidgetManager shadow
 * shared with WidgetsTest makes the widget created here the one the Apply button redraws.
 */
package radar.accurate.weather.forecast.widget_guide;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import radar.accurate.weather.forecast.AppTestBase;
import radar.accurate.weather.forecast.MainActivity;
import radar.accurate.weather.forecast.R;
import radar.accurate.weather.forecast.widgets.WidgetPreferences;
import radar.accurate.weather.forecast.widgets.WidgetsTest;
import radar.accurate.weather.forecast.widgets.base.BaseWeatherWidget;
import radar.accurate.weather.forecast.widgets.transparent.WidgetTransparentProvider_4x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: the widget guide's steps, and the transparent widgets' opacity set from a widget's settings icon. */
@Config(shadows = WidgetsTest.OneAppWidgetManager.class)
public class WidgetGuideTest extends AppTestBase {

    @Test
    public void theGuidePagesThroughItsStepsAndGotItCloses() {
        AppWidgetsGuideActivity guide = Robolectric.buildActivity(AppWidgetsGuideActivity.class).setup().get();
        ViewPager steps = guide.findViewById(R.id.pager_widget_guide);
        TextView next = guide.findViewById(R.id.tv_next_guide);
        // Four pages: three taps on Next advance, and the fourth tap closes the guide.
        assertEquals(4, steps.getAdapter().getCount());
        for (int step = 0; step < 3; step++) {
            assertEquals(guide.getString(R.string.lbl_next), next.getText().toString());
            guide.findViewById(R.id.ll_next_page).performClick();
            // Lets the page change settle before the current item is read.
            idle(500);
            assertEquals(step + 1, steps.getCurrentItem());
        }
        // On the last page the label switches to the got-it text, and that tap finishes the
        // activity.
        assertEquals(guide.getString(R.string.lbl_ok_got_it), next.getText().toString());
        guide.findViewById(R.id.ll_next_page).performClick();
        idle(500);
        assertTrue(guide.isFinishing());
    }

    /**
     * Native graphics mode gives real bitmap pixels, so the alpha the widget is drawn with can be
     * read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theOpacityIsSavedAndATransparentWidgetDrawsWithIt() {
        setUpApp(address("London", 51.5074, -0.1278));
        ShadowSettings.setCanDrawOverlays(true);
        // Emptying the providers' filters leaves them reachable only by broadcasts addressed to
        // their component.
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            // a device delivers the explicit widget update to the named provider only
            if (wrapper.broadcastReceiver instanceof BaseWeatherWidget) wrapper.intentFilter = new IntentFilter();
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // A single transparent 4x1 widget, placed so that Apply has something to redraw.
        int widget = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);

        // the widget's settings icon opens the home screen, which opens the widget settings
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS")).setup().get();
        Intent settings;
        do settings = shadowOf(home).getNextStartedActivity(); while (settings.getComponent() == null); // past the location permission request
        assertEquals(AppWidgetSettingActivity.class.getName(), settings.getComponent().getClassName());
        AppWidgetSettingActivity opacity = Robolectric.buildActivity(AppWidgetSettingActivity.class, settings).setup().get();
        SeekBar seekBar = opacity.findViewById(R.id.seek_bar_opacity);
        assertEquals(5, seekBar.getProgress()); // never set: 0.05
        // The seek bar runs in hundredths: progress 60 is opacity 0.6.
        seekBar.setProgress(60);
        opacity.findViewById(R.id.btn_apply).performClick();
        // Lets the redraw triggered by Apply reach the widget before its view is read.
        idle(100);

        assertEquals(0.6f, WidgetPreferences.getWidgetOpacity(context), 0.0001f);
        Bitmap background = ((BitmapDrawable) ((ImageView) widgets.getViewFor(widget).findViewById(R.id.iv_background_widget)).getDrawable()).getBitmap();
        assertEquals(153, Color.alpha(background.getPixel(0, 0))); // 0.6 * 255
        // A newly opened settings screen reads the saved 0.6 back as progress 60.
        assertEquals(60, Robolectric.buildActivity(AppWidgetSettingActivity.class).setup().get().<SeekBar>findViewById(R.id.seek_bar_opacity).getProgress());
    }
}
