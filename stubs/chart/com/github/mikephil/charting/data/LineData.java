// Stand-in for the chart library (MPAndroidChart, v3.0.0 API) for this build, not the library
// itself: only the classes and members the app calls, written from the app's calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** The data of a LineChart. */
public class LineData extends ChartData<ILineDataSet> {

    public LineData() {
    }
}
