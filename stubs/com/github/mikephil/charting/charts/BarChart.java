// Stand-in for com.github.mikephil.charting.charts.BarChart (MPAndroidChart, not served here): draws each bar as one rectangle
// per stack segment, in the set's colours taken in turn, from 0 up.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends BarLineChartBase<BarData> {
    private static final float BAR_WIDTH = 0.85f;
    private boolean fitBars;
    /**
     * Only stored: this stub never draws the grey shadow that MPAndroidChart's BarChart draws
     * behind each bar when this is set.
     */
    private boolean drawBarShadow;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    @Override
    protected void widenRange() {
        // Bars stand on 0, and with fitBars the outer bars are shown whole.
        range[2] = Math.min(range[2], 0f);
        if (fitBars) {
            range[0] = Math.min(range[0], getData().getRange()[0] - BAR_WIDTH / 2);
            range[1] = Math.max(range[1], getData().getRange()[1] + BAR_WIDTH / 2);
        }
    }

    @Override
    protected void drawData(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : getData().getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                float left = toPixelX(entry.getX() - BAR_WIDTH / 2);
                float right = toPixelX(entry.getX() + BAR_WIDTH / 2);
                float base = 0;
                float[] values = entry.getYVals();
                for (int i = 0; i < values.length; i++) {
                    paint.setColor(set.getColor(i));
                    canvas.drawRect(left, toPixelY(base + values[i]), right, toPixelY(base), paint);
                    // Each segment starts where the last one ended, so a negative value overlaps
                    // the segment below; MPAndroidChart instead stacks negative segments down from
                    // 0, apart from the positive ones.
                    base += values[i];
                }
            }
        }
    }
}
