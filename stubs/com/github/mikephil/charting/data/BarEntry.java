// Stand-in for com.github.mikephil.charting.data.BarEntry (MPAndroidChart, not served here): a bar whose segments are stacked;
// its y is their sum; it carries the caller's data object.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] yVals;
    private final Object data;

    public BarEntry(float x, float[] yVals, Object data) {
        super(x, sum(yVals));
        this.yVals = yVals;
        this.data = data;
    }

    private static float sum(float[] values) {
        float sum = 0;
        for (float value : values) {
            sum += value;
        }
        return sum;
    }

    public float[] getYVals() {
        return yVals;
    }

    public Object getData() {
        return data;
    }
}
