// Stand-in for the chart library (MPAndroidChart, v3.0.0 API) for this build, not the library
// itself: only the classes and members the app calls, written from the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A plain View that keeps the data, axes, legend and description it is given and draws each data
 * set as a polyline and the left axis's limit lines as horizontal lines. The x range is the x
 * axis's minimum/maximum when set, else the data's; the y range likewise from the left axis.
 * No touch, zoom, animation or markers.
 */
public class LineChart extends View {

    /**
     * Every data set is drawn in this one colour. The library draws each set in the colour set on
     * it.
     */
    private static final int LINE_COLOR = Color.rgb(64, 89, 128);

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;
    private boolean mDrawGridBackground = false;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean mDrawBorders = false;
    /**
     * The touch, drag, scale and pinch flags are only stored, because this stub handles no
     * gestures. In the library they switch panning and zooming on or off.
     */
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        mData = data;
        if (data != null)
            data.notifyDataChanged();
    }

    public LineData getData() {
        return mData;
    }

    public void notifyDataSetChanged() {
        if (mData != null)
            mData.notifyDataChanged();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    /**
     * Draws no axis labels, grid lines, legend, description or values, unlike the library. With no
     * data set it still draws the limit lines, where the library shows its no-data text instead.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0)
            return;

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mGridBackgroundColor);
            canvas.drawRect(left, top, left + width, top + height, mPaint);
        }

        float xMin = mXAxis.isAxisMinCustom() ? mXAxis.getAxisMinimum()
                : (mData != null ? mData.getXMin() : 0f);
        float xMax = mXAxis.isAxisMaxCustom() ? mXAxis.getAxisMaximum()
                : (mData != null ? mData.getXMax() : 0f);
        float yMin = mAxisLeft.isAxisMinCustom() ? mAxisLeft.getAxisMinimum()
                : (mData != null ? mData.getYMin() : 0f);
        float yMax = mAxisLeft.isAxisMaxCustom() ? mAxisLeft.getAxisMaximum()
                : (mData != null ? mData.getYMax() : 0f);
        float xSpan = xMax - xMin != 0f ? xMax - xMin : 1f;
        float ySpan = yMax - yMin != 0f ? yMax - yMin : 1f;

        mPaint.setStyle(Paint.Style.STROKE);
        // Limit lines are always drawn before the data, so they sit behind it. The library draws
        // them in front unless setDrawLimitLinesBehindData(true) is called.
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            float y = top + height - (line.getLimit() - yMin) / ySpan * height;
            mPaint.setColor(line.getLineColor());
            mPaint.setStrokeWidth(line.getLineWidth());
            mPaint.setPathEffect(line.getDashPathEffect());
            canvas.drawLine(left, y, left + width, y, mPaint);
        }
        mPaint.setPathEffect(null);

        if (mData != null) {
            mPaint.setColor(LINE_COLOR);
            for (int s = 0; s < mData.getDataSetCount(); s++) {
                ILineDataSet set = mData.getDataSetByIndex(s);
                mPaint.setStrokeWidth(set.getLineWidth());
                for (int i = 1; i < set.getEntryCount(); i++) {
                    Entry a = set.getEntryForIndex(i - 1);
                    Entry b = set.getEntryForIndex(i);
                    canvas.drawLine(
                            left + (a.getX() - xMin) / xSpan * width,
                            top + height - (a.getY() - yMin) / ySpan * height,
                            left + (b.getX() - xMin) / xSpan * width,
                            top + height - (b.getY() - yMin) / ySpan * height,
                            mPaint);
                }
            }
        }

        if (mDrawBorders) {
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(1f);
            canvas.drawRect(left, top, left + width, top + height, mPaint);
        }
    }
}
