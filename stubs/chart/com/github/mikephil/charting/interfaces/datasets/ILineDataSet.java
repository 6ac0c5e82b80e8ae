// Stand-in for the chart library (MPAndroidChart, v3.0.0 API) for this build, not the library
// itself: only the classes and members the app calls, written from the app's calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** What the chart reads from a line data set. */
public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getLineWidth();
}
