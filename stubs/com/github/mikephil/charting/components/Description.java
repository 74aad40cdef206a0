// Stand-in for com.github.mikephil.charting.components.Description (MPAndroidChart, not served here): the chart's description
// text, which the stand-in charts never draw; the app only switches it off.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
