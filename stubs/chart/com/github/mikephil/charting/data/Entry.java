// Stand-in for the chart library (MPAndroidChart, v3.0.0 API) for this build, not the library
// itself: only the classes and members the app calls, written from the app's calls.
package com.github.mikephil.charting.data;

/** One point of a data set. */
public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
