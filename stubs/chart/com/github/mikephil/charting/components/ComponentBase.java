// Stand-in for the chart library (MPAndroidChart, v3.0.0 API) for this build, not the library
// itself: only the classes and members the app calls, written from the app's calls.
package com.github.mikephil.charting.components;

/** Common part of axes, legend, description and limit lines: enabled flag and text style. */
public abstract class ComponentBase {

    protected boolean mEnabled = true;
    protected int mTextColor = 0xFF000000;
    protected float mTextSize = 10f;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    /**
     * The size is kept as given, while the library clamps it to 6 through 24 dp and converts it to
     * pixels.
     */
    public void setTextSize(float size) {
        mTextSize = size;
    }
}
