// Stand-in for com.github.mikephil.charting.formatter.ValueFormatter (MPAndroidChart, not served here): turns a value into the
// text of a label.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.BarEntry;

public class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    public String getBarStackedLabel(float value, BarEntry stackedEntry) {
        return getFormattedValue(value);
    }
}
