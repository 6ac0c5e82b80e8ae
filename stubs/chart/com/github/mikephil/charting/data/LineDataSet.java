// Stand-in for the chart library (MPAndroidChart, v3.0.0 API) for this build, not the library
// itself: only the classes and members the app calls, written from the app's calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A list of entries drawn as one line. The list is kept, not copied. */
public class LineDataSet implements ILineDataSet {

    private final List<Entry> mValues;
    private float mLineWidth = 1f;
    private float mCircleRadius = 8f;
    private float mValueTextSize = 17f;

    public LineDataSet(List<Entry> yVals, String label) {
        mValues = yVals;
    }

    @Override
    public int getEntryCount() {
        return mValues == null ? 0 : mValues.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mValues.get(index);
    }

    public void setLineWidth(float width) {
        // Kept as given; the library clamps to 0.2-10 and converts dp to pixels.
        mLineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }
}
