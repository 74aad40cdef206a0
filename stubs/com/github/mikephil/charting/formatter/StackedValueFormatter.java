// Stand-in for com.github.mikephil.charting.formatter.StackedValueFormatter (MPAndroidChart, not served here): labels a stacked
// bar's values with a fixed number of decimals and a suffix, each segment or only the stack's total.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.BarEntry;

import java.util.Locale;

public class StackedValueFormatter extends ValueFormatter {
    private final boolean drawWholeStack;
    private final String suffix;
    private final int decimals;

    public StackedValueFormatter(boolean drawWholeStack, String suffix, int decimals) {
        this.drawWholeStack = drawWholeStack;
        this.suffix = suffix;
        this.decimals = decimals;
    }

    @Override
    public String getBarStackedLabel(float value, BarEntry entry) {
        float[] values = entry.getYVals();
        if (!drawWholeStack && values != null) {
            // Only the top segment is labelled, with the stack's total.
            if (value != values[values.length - 1]) {
                return "";
            }
            value = entry.getY();
        }
        return String.format(Locale.US, "%." + decimals + "f", value) + suffix;
    }
}
