// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): a small line chart View. onDraw draws each data set's
// line scaled to the axis ranges, its filled area and circles if set, value labels from its formatter, and the
// enabled axes' lines and grid lines. It takes no touches, so the gesture setters have nothing to switch.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Locale;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private boolean drawGridBackground;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Takes the axis ranges from the data (LineData.notifyDataChanged must have run after entry changes). */
    public void notifyDataSetChanged() {
        if (data == null) return;
        xAxis.calculate(data.getXMin(), data.getXMax());
        axisLeft.calculate(data.getYMin(), data.getYMax());
        axisRight.calculate(data.getYMin(), data.getYMax());
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * Empty here: this stub takes no touches at all, while MPAndroidChart's LineChart drags,
     * scales and pinch-zooms by gesture unless these setters switch that off.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Neither the legend nor the description is drawn here, whereas MPAndroidChart draws both by
     * default until they are disabled.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float offset = dp(15);
        RectF area = new RectF(getPaddingLeft() + offset, getPaddingTop() + offset,
                getWidth() - getPaddingRight() - offset, getHeight() - getPaddingBottom() - offset);
        if (area.width() <= 0 || area.height() <= 0) return;
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(area, paint);
        }
        drawAxis(canvas, xAxis, area, area.left, area.bottom, area.right, area.bottom, false);
        drawAxis(canvas, axisLeft, area, area.left, area.top, area.left, area.bottom, true);
        drawAxis(canvas, axisRight, area, area.right, area.top, area.right, area.bottom, true);
        if (data == null) return;
        // Both vertical axes get the same range, and every set is scaled by the left axis;
        // MPAndroidChart scales each set by the axis it depends on.
        float xRange = Math.max(xAxis.mAxisMaximum - xAxis.mAxisMinimum, 1e-6f);
        float yRange = Math.max(axisLeft.mAxisMaximum - axisLeft.mAxisMinimum, 1e-6f);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            int count = set.getEntryCount();
            if (count == 0) continue;
            float[] px = new float[count], py = new float[count];
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                px[i] = area.left + (e.getX() - xAxis.mAxisMinimum) / xRange * area.width();
                py[i] = area.bottom - (e.getY() - axisLeft.mAxisMinimum) / yRange * area.height();
                if (i == 0) line.moveTo(px[i], py[i]);
                else line.lineTo(px[i], py[i]);
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(px[count - 1], area.bottom);
                fill.lineTo(px[0], area.bottom);
                fill.close();
                if (set.getFillDrawable() != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    set.getFillDrawable().setBounds((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
                    set.getFillDrawable().draw(canvas);
                    canvas.restore();
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getFillColor());
                    paint.setAlpha(85);
                    canvas.drawPath(fill, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            float labelOffset = dp(set.isDrawCirclesEnabled() ? 14 : 7);
            paint.setTextSize(dp(set.getValueTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < count; i++) {
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getColor());
                    canvas.drawCircle(px[i], py[i], dp(4), paint);
                }
                Entry e = set.getEntryForIndex(i);
                String label = set.getValueFormatter() != null ? set.getValueFormatter().getFormattedValue(e.getY(), e, s)
                        : String.format(Locale.getDefault(), "%.1f", e.getY());
                paint.setColor(set.getValueTextColor());
                canvas.drawText(label, px[i], py[i] - labelOffset, paint);
            }
        }
    }

    /** The axis line along (x0,y0)-(x1,y1) and, across the area, 5 grid lines. */
    private void drawAxis(Canvas canvas, AxisBase axis, RectF area, float x0, float y0, float x1, float y1, boolean vertical) {
        if (!axis.isEnabled()) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        if (axis.isDrawGridLinesEnabled()) {
            paint.setColor(Color.GRAY);
            for (int i = 0; i <= 4; i++) {
                if (vertical) {
                    float y = area.bottom - area.height() * i / 4;
                    canvas.drawLine(area.left, y, area.right, y, paint);
                } else {
                    float x = area.left + area.width() * i / 4;
                    canvas.drawLine(x, area.top, x, area.bottom, paint);
                }
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(axis.getAxisLineColor());
            canvas.drawLine(x0, y0, x1, y1, paint);
        }
    }
}
