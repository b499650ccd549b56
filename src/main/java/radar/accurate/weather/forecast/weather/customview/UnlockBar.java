/*
 * thumbOffset is the only position state. Touch events move it within the track, reset sets it
 * back to 0, and every change triggers a redraw.
 */
package radar.accurate.weather.forecast.weather.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slide-to-unlock bar: a round thumb on a track. Releasing the thumb at the right end calls
 * OnUnlockListener.onUnlock(); releasing it anywhere else puts it back at the start.
 */
public class UnlockBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnUnlockListener listener;
    private float thumbOffset;
    private float touchOffset;
    private boolean dragging;

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x55FFFFFF);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.listener = listener;
    }

    /** Puts the thumb back at the start. */
    public void reset() {
        thumbOffset = 0;
        dragging = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The thumb centre sits radius + thumbOffset from the left, so offset 0 draws it at the
        // start and width minus height draws it at the end; the drawn radius is 80 percent of half
        // the height.
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, trackPaint);
        canvas.drawCircle(radius + thumbOffset, radius, radius * 0.8f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The largest offset at which the thumb still fits; for example, width 600 and height 100
        // give 500.
        float end = getWidth() - getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch at or left of the thumb's right box edge, thumbOffset + height,
                // starts a drag. Returning false otherwise makes the view skip the rest of that
                // gesture.
                dragging = event.getX() <= thumbOffset + getHeight();
                // Keeps the finger's distance from the thumb's left edge so the thumb does not
                // jump under the finger.
                touchOffset = event.getX() - thumbOffset;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                thumbOffset = Math.max(0, Math.min(end, event.getX() - touchOffset));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                // A cancel never unlocks. reset runs before onUnlock, so the bar is back at the
                // start when the listener runs.
                boolean unlocked = event.getActionMasked() == MotionEvent.ACTION_UP && thumbOffset >= end;
                reset();
                if (unlocked && listener != null) listener.onUnlock();
                return true;
            default:
                return dragging;
        }
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
