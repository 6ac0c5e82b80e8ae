// Stand-in for the chart library (MPAndroidChart, v3.0.0 API) for this build, not the library
// itself: only the classes and members the app calls, written from the app's calls.
package com.github.mikephil.charting.components;

/** The chart's description text; the app only switches it off. */
public class Description extends ComponentBase {
}
