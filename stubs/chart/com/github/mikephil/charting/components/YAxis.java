// Stand-in for the chart library (MPAndroidChart, v3.0.0 API) for this build, not the library
// itself: only the classes and members the app calls, written from the app's calls.
package com.github.mikephil.charting.components;

/** A vertical axis (left or right of the chart). */
public class YAxis extends AxisBase {
}
