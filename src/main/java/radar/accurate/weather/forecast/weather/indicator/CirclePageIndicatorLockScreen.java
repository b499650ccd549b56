/*
 * Subclasses CirclePageIndicator without changing any behaviour, so layouts can name a separate
 * class that inflates through the two-argument XML constructor.
 */
package radar.accurate.weather.forecast.weather.indicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page indicator of the lock screen and the widget guide.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {
    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
