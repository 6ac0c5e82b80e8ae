// Stand-in for the chart library (MPAndroidChart, v3.0.0 API) for this build, not the library
// itself: only the classes and members the app calls, written from the app's calls.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

/** A horizontal line at a fixed value of the axis it is added to. */
public class LimitLine extends ComponentBase {

    private final float mLimit;
    private final String mLabel;
    private float mLineWidth = 2f;
    private int mLineColor = 0xFFED5B5B;
    private DashPathEffect mDashPathEffect = null;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public float getLimit() {
        return mLimit;
    }

    /**
     * The width is stored raw and drawn as pixels, while the library clamps it to 0.2 through 12
     * dp and converts it.
     */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDashPathEffect = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    public DashPathEffect getDashPathEffect() {
        return mDashPathEffect;
    }
}
