// Stand-in for com.github.mikephil.charting.charts.BarLineChartBase (MPAndroidChart, not served here): a plain View that keeps
// its data and axes and draws the data inside its bounds, the axes' fixed ranges winning over the
// data's own; no renderer, styling, labels or touch handling.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

public abstract class BarLineChartBase<T extends ChartData<?>> extends View {
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private T data;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The drawn range: {xMin, xMax, yMin, yMax}. */
    protected final float[] range = new float[4];

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    protected float toPixelX(float x) {
        return getPaddingLeft() + (x - range[0]) / (range[1] - range[0])
                * (getWidth() - getPaddingLeft() - getPaddingRight());
    }

    protected float toPixelY(float y) {
        return getHeight() - getPaddingBottom() - (y - range[2]) / (range[3] - range[2])
                * (getHeight() - getPaddingTop() - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float[] dataRange = data.getRange();
        range[0] = xAxis.getAxisMinimum(dataRange[0]);
        range[1] = xAxis.getAxisMaximum(dataRange[1]);
        range[2] = axisLeft.getAxisMinimum(dataRange[2]);
        range[3] = axisLeft.getAxisMaximum(dataRange[3]);
        widenRange();
        if (range[1] <= range[0]) {
            range[1] = range[0] + 1;
        }
        if (range[3] <= range[2]) {
            range[3] = range[2] + 1;
        }
        drawData(canvas);
    }

    /** Lets a chart make room for what it draws beyond its entries' points. */
    protected void widenRange() {
    }

    protected abstract void drawData(Canvas canvas);
}
