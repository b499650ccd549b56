/*
 * Sizes itself from the pager's page count and the dot radius, and redraws when the selected page
 * or a colour changes. setViewPager attaches the indicator as a listener and takes the pager's
 * current page; until then it measures to its padding alone and draws no dots. Every pager
 * callback is forwarded to the optional listener after the indicator's own update.
 */
package radar.accurate.weather.forecast.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager: the current page's dot is filled, the others are outlined.
 * It listens to the pager itself and passes every page callback on to its own listener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float radius;
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default radius is 3 dp and the stroke width 1 dp; for example, at density 2 they are
        // 6 px and 2 px.
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        fillPaint.setColor(Color.WHITE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager first, so a replaced pager stops calling back here; the
        // new pager must not be null.
        if (this.viewPager != null) this.viewPager.removeOnPageChangeListener(this);
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // A new layout is requested because the page count sets the measured width.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** The dot radius in pixels. */
    public void setRadius(float radius) {
        this.radius = radius;
        // Radius sets both measured dimensions, so a new layout is needed; colour setters only
        // redraw because the size stays the same.
        requestLayout();
        invalidate();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    private int getPageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes 3 radii of width, and the height adds the stroke width. For example,
        // radius 6, stroke 2 and 5 pages give 90 by 14 plus padding, which resolveSize then fits
        // to the parent's constraints.
        int width = (int) Math.ceil(getPageCount() * radius * 3) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(radius * 2 + strokePaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /** The dots are centred, 3 radii apart. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        // Starts so that the span from the first centre to the last is centred. For example, width
        // 90, 5 dots and radius 6 give a span of 72 and centres at 9, 27, 45, 63 and 81.
        float x = (getWidth() - radius * 3 * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += radius * 3) {
            canvas.drawCircle(x, y, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Only a selection moves the filled dot; scroll offsets do not, so the dot jumps on
        // selection rather than sliding.
        currentPage = position;
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
