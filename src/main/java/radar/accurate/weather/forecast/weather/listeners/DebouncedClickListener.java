/*
 * Subclasses implement onDebouncedClick instead of onClick. The final onClick filters the clicks
 * by the monotonic elapsed-realtime clock, so changes to wall-clock time do not affect it.
 */
package radar.accurate.weather.forecast.weather.listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a click coming less than 600 ms after the last one it passed on.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    /**
     * This is the earliest elapsed time at which a click is passed on. It starts at 0, so the
     * first click always passes.
     */
    private long nextClickTime;

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // A dropped click does not move the window. Example: a click passed at 1000 sets 1600, a
        // click at 1400 is dropped, and a click at 1600 passes.
        if (now < nextClickTime) return;
        nextClickTime = now + 600;
        onDebouncedClick(v);
    }
}
