// Stand-in for com.github.mikephil.charting.data.LineDataSet (MPAndroidChart, not served here): a line's points and its width.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Holds line settings; unlike MPAndroidChart, setLineWidth keeps widths outside 0.2–10.
 */
public class LineDataSet extends DataSet<Entry> {
    private float lineWidth = 1f;
    private float circleRadius = 4f;
    private int fillAlpha = 85;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }
}
