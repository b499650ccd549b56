/*
 * Returns the default display's width in pixels, or 0 when no context is given.
 */
package radar.accurate.weather.forecast.helpers;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {

  public static int getScreenWidth(Context context) {

    if (context == null) {
      return 0;
    }

    // The width comes from the default display's current metrics, so it follows the present
    // orientation.
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics outMetrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(outMetrics);
    return outMetrics.widthPixels;
  }
}
