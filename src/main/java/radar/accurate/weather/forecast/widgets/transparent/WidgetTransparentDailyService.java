package radar.accurate.weather.forecast.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the remote collection views for transparent widgets through
 * TransparentDailyViewsFactory.
 */
public class WidgetTransparentDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TransparentDailyViewsFactory(
                this, intent);
    }

}
