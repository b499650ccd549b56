/*
 * Offers two helpers: one adds a fragment to a container, the other asks every widget provider of
 * the app to redraw its placed widgets. refreshWidgets walks a fixed table of provider classes and
 * looks up the placed widget ids for each. It then broadcasts the standard update action to that
 * provider alone, so each provider receives only its own ids.
 */
package radar.accurate.weather.forecast.helpers;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import radar.accurate.weather.forecast.widgets.WidgetProvider_4x1;
import radar.accurate.weather.forecast.widgets.WidgetProvider_4x2;
import radar.accurate.weather.forecast.widgets.WidgetProvider_4x3;
import radar.accurate.weather.forecast.widgets.WidgetProvider_5x3;
import radar.accurate.weather.forecast.widgets.WidgetProvider_5x4;
import radar.accurate.weather.forecast.widgets.transparent.WidgetTransparentProvider_4x1;
import radar.accurate.weather.forecast.widgets.transparent.WidgetTransparentProvider_4x2;
import radar.accurate.weather.forecast.widgets.transparent.WidgetTransparentProvider_4x3;
import radar.accurate.weather.forecast.widgets.transparent.WidgetTransparentProvider_4x4;
import radar.accurate.weather.forecast.widgets.transparent.WidgetTransparentProvider_5x1;
import radar.accurate.weather.forecast.widgets.transparent.WidgetTransparentProvider_5x2;
import radar.accurate.weather.forecast.widgets.transparent.WidgetTransparentProvider_5x3;
import radar.accurate.weather.forecast.widgets.transparent.WidgetTransparentProvider_5x4;

public class AppUtils {

    /**
     * A provider left out of this table is never refreshed by refreshWidgets, whatever widgets of
     * its kind are placed.
     */
    private static final Class<?>[] WIDGET_PROVIDERS = {WidgetProvider_4x1.class, WidgetProvider_4x2.class,
            WidgetProvider_4x3.class, WidgetProvider_5x3.class, WidgetProvider_5x4.class,
            WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x2.class, WidgetTransparentProvider_4x3.class,
            WidgetTransparentProvider_4x4.class, WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x2.class,
            WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class};

    public static void addFragment(FragmentManager fragmentManager, String tag, Fragment fragment, int containerId) {
        // commit() schedules the transaction, so the fragment is not yet attached when this
        // returns. Committing after the activity has saved its state throws IllegalStateException.
        fragmentManager.beginTransaction().add(containerId, fragment, tag).commit();
    }

    /**
     * Redraws every placed widget: each provider gets APPWIDGET_UPDATE with its own widget ids.
     */
    public static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : WIDGET_PROVIDERS) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            // Providers with no placed widgets are skipped, so they get no broadcast at all.
            if (ids == null || ids.length == 0) continue;
            // The explicit component targets one provider, so providers that share the update
            // action never see each other's ids.
            context.sendBroadcast(new Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        }
    }
}
