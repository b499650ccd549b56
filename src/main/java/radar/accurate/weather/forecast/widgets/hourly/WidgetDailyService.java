/*
 * Each collection binding gets a new factory. The binding Intent is passed through unchanged, so
 * any extras the widget put on it reach TransparentDailyViewsFactory.
 */
package radar.accurate.weather.forecast.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

import radar.accurate.weather.forecast.widgets.transparent.TransparentDailyViewsFactory;

/**
 * Supplies the daily lists of the 3- and 4-row widgets (opaque and transparent) through
 * TransparentDailyViewsFactory.
 */
public class WidgetDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TransparentDailyViewsFactory(
                this, intent);
    }

}
