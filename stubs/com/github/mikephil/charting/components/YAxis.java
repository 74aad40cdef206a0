// Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart, not served here): a y axis (left or right).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
