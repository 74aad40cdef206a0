// Stand-in for com.github.mikephil.charting.data.BarData (MPAndroidChart, not served here): the bar sets of a BarChart.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
    public BarData(BarDataSet... dataSets) {
        super(dataSets);
    }
}
