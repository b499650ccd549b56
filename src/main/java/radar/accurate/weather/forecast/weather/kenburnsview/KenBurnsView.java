/*
 * An ImageView subclass that has only the XML inflation constructor, so layouts can name it. It
 * adds no drawing or animation of its own.
 */
package radar.accurate.weather.forecast.weather.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The lock screen's background image.
 */
public class KenBurnsView extends ImageView {
    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
