/*
 * Shows a seven-day glucose summary: the lowest, highest and average reading from six days ago
 * through today, and a line chart of each day's readings with dashed limit lines for the high and
 * low thresholds. onCreateView opens a DatabaseHelper and runs a fixed sequence, because setupAxis
 * needs the goal thresholds and the unit mode, and loadData needs the mode and the three date
 * strings. loadData chains loadDateRange, buildDateLabels, loadSeries and loadGlucoseSeries, which
 * ends in drawChart, then fills the three numbers from getRecordsBetween cursors. Fields such as
 * glucoseUnitMode, the thresholds and glucoseTotal are written by one step and read by later ones,
 * and values are shown in mg/dL or, in unit mode 1, divided by 18 for mmol/L.
 */
package com.cyvatra.linkdr.linkdr20;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;
import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GlucoseSummaryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GlucoseSummaryFragment extends Fragment implements MainActivity.BackHandler {

    /**
     * The three summary numbers and their unit labels are bound in onCreateView, and loadUnits
     * writes the same unit text into each unit view and into unitsView.
     */
    TextView minValueView;
    TextView minUnitView;
    TextView maxValueView;
    TextView maxUnitView;
    TextView avgValueView;
    TextView avgUnitView;
    TextView unitsView;
    TextView dateView;
    LineChart chart;
    /**
     * Opened in onCreateView and closed in onDestroyView, so every query in this class runs only
     * while the view exists.
     */
    DatabaseHelper dbHelper;
    /**
     * Dates as yyyy-MM-dd strings: startDate is six days back (setStartDate), endDate is tomorrow
     * (setEndDate) and todayDate is today (setToday); the day labels run to endDate while readings
     * and summary values stop at todayDate.
     */
    private String startDate = "";
    private String endDate = "";
    private String todayDate = "";
    private String averageText = "0";
    /**
     * dd/MM in the default locale; buildDateLabels replaces it with a Korean MM/dd format when
     * userLanguage is ko, and the replacement stays in the field for later calls.
     */
    SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");
    /**
     * Converts between the yyyy-MM-dd strings and Date for every range and per-day query.
     */
    SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Created in onCreateView; labels holds one day label per x index, and xValues and yValues are
     * kept the same length so drawChart can pair them by index.
     */
    private ArrayList<String> labels;
    private ArrayList<Float> xValues;
    private ArrayList<Float> yValues;
    /**
     * Thresholds and goals start in mg/dL as read by loadGoals; setupAxis replaces hypo and hyper
     * with whole mmol/L numbers when the unit mode is 1.
     */
    int hypoThreshold = 70;
    int hyperThreshold = 140;
    int targetMin = 80;
    int targetMax = 130;
    private int glucoseValue = 0;
    private int readingCount = 0;
    /**
     * Running sum for computeAverage, which adds to it without clearing it; displayAverage sets it
     * back to zero after each use.
     */
    private int glucoseTotal = 0;
    /**
     * Latest accepted reading in the display unit, written by loadGlucoseSeries and, for mmol/L,
     * by convertToMmol.
     */
    Float lastGlucose = 0.0f;
    /**
     * 0 for mg/dL and 1 for mmol/L, set by loadUnits; a unit text that matches neither leaves the
     * current value, which is 0 for a new fragment.
     */
    private int glucoseUnitMode;
    String userLanguage = "";

    public GlucoseSummaryFragment() {
        // Required empty public constructor.
    }

    /**
     * Sets up the bottom x axis over all day labels, applies the shared chart settings and
     * installs one line data set built from xValues and yValues; with no points the chart gets an
     * empty LineData and draws no line.
     */
    private void drawChart() {
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.BLACK);

        int labelCount = labels.size();
        // With eight labels the axis runs from -0.1 to 7, so index 0 sits just inside the left end
        // and each day takes one unit.
        xAxis.setAxisMinimum(-0.1f);
        xAxis.setAxisMaximum(labelCount - 1);
        // At most seven labels are drawn, even when more days exist.
        xAxis.setLabelCount(Math.min(labelCount, 7));
        xAxis.setGranularity(1.0f);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The cast truncates toward zero, so the minimum -0.1 maps to label 0 and a
                // fractional x such as 2.5 to label 2; an index past the end yields no label.
                int index = (int) value;
                if (labels.size() > index) {
                    return labels.get(index);
                } else
                    return null;

            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }

        });

        xAxis.setGranularityEnabled(true);

        // Runs on every draw, so touch, zoom and the right axis stay off whatever state the chart
        // was left in.
        configureChart();

        LineData dataSets = new LineData();
        List<Entry> entries = new ArrayList<>();

        LineDataSet lineDataSet = new LineDataSet(entries, "Glucose");

        // Points exist only for accepted readings that had a date, so an empty list means there
        // was no such reading in the range.
        if (yValues.size() != 0) {

            for (int i = 0; i < yValues.size(); i++) {
                entries.add(new Entry(xValues.get(i), yValues.get(i)));
            }

            styleDataSet(lineDataSet);
            dataSets.addDataSet(lineDataSet);

        }

        dataSets.notifyDataChanged();
        Legend l = chart.getLegend();
        l.setEnabled(false);

        chart.setData(dataSets);
        chart.notifyDataSetChanged();
        chart.invalidate();

    }

    /**
     * Divides by 18 and rounds to whole numbers in place, e.g. 140 becomes 8 and 70 becomes 4; a
     * second call would divide again, so the thresholds must be reloaded by loadGoals before each
     * setupAxis.
     */
    private void convertThresholdsToMmol() {

        hyperThreshold = Math.round((hyperThreshold / 18f));
        hypoThreshold = Math.round((hypoThreshold / 18f));
        glucoseValue = Math.round((glucoseValue / 18f));

    }

    /**
     * Returns nothing: the result goes into lastGlucose rounded to one decimal, e.g. 100 gives
     * 5.555, then 56 / 10 = 5.6.
     */
    private void convertToMmol(float glucose) {

        glucose = glucose / 18f;

        lastGlucose = (float) Math.round(glucose * 10) / 10;

    }

    /**
     * Requests only the permissions not yet granted, with request code 1, and asks nothing when
     * all are granted; the request goes through the activity, so its answer is delivered there.
     */
    private void requestPermissions() {

        androidx.fragment.app.FragmentActivity activity = requireActivity();
        String permissionStrings[];

        // Up to API level Q both storage permissions are asked, up to S_V2 only read access, and
        // above that only location.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            permissionStrings = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            permissionStrings = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            permissionStrings = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }

        List<String> reqPermission = new ArrayList<>();

        for (String permission : permissionStrings) {
            int result = androidx.core.content.ContextCompat.checkSelfPermission(activity, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                reqPermission.add(permission);
            }
        }

        if (!reqPermission.isEmpty()) {
            androidx.core.app.ActivityCompat.requestPermissions(activity, reqPermission.toArray(new String[reqPermission.size()]), 1);
        }

    }

    /**
     * Turns off touch, drag, scale and pinch, the description, borders and right axis, so the
     * chart is a fixed picture that cannot be scrolled or zoomed.
     */
    private void configureChart() {

        chart.setGridBackgroundColor(Color.WHITE);
        chart.setDrawGridBackground(false);

        chart.getDescription().setEnabled(false);

        chart.setDrawBorders(false);
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);

        chart.getXAxis().setEnabled(true);
        chart.getXAxis().setAvoidFirstLastClipping(true);
        chart.getAxisRight().setEnabled(false);

        Legend l = chart.getLegend();
        l.setXEntrySpace(20f);

        l.setTextSize(11f);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);

        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

    }

    private void styleDataSet(LineDataSet lineDataSet) {

        lineDataSet.setLineWidth(2f);
        lineDataSet.setValueTextSize(0f);
        lineDataSet.setCircleRadius(5f);

    }

    /**
     * Labels cover startDate to tomorrow and chart points startDate to today, through the chain
     * started by loadDateRange; then the average, highest and lowest values use startDate to
     * todayDate, with computeAverage taking today as its first argument.
     */
    private void loadData() {

        setStartDate(-6);
        loadDateRange(startDate, endDate);
        computeAverage(todayDate, startDate);

        showMaxValue(startDate, todayDate);
        showMinValue(startDate, todayDate);

    }

    /**
     * dayInterval is added to today's date, so -6 gives the date six days back, which with today
     * makes seven days.
     */
    private void setStartDate(int dayInterval) {

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DATE, dayInterval);
        Date intervalDate = calendar.getTime();
        startDate = isoDateFormat.format(intervalDate);

    }

    /**
     * A string that does not parse only prints the stack trace and stops the chain, so neither the
     * labels nor the chart are rebuilt.
     */
    private void loadDateRange(String startDateArg, String endDateArg) {
        Date startDate;
        Date endDate;

        try {
            startDate = isoDateFormat.parse(startDateArg);
            endDate = isoDateFormat.parse(endDateArg);
            buildDateLabels(startDate, endDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * One label per day from startDate to endDate inclusive, e.g. eight labels when endDate is
     * tomorrow, so the last x index is a day without readings; the parameter startDate is the loop
     * cursor, while this.startDate and this.todayDate are the string fields handed to loadSeries
     * once the labels are complete.
     */
    private void buildDateLabels(Date startDate, Date endDate) {

        labels.clear();

        while (startDate.compareTo(endDate) <= 0) {

            if (userLanguage.equals("ko")) {
                dayMonthFormat = new SimpleDateFormat("MM/dd", Locale.KOREA);
            }

            labels.add(dayMonthFormat.format(startDate));
            // Advances one calendar day through Calendar rather than by a fixed number of
            // milliseconds, so a clock change does not shift the date.
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            c.add(Calendar.DATE, 1);
            startDate = c.getTime();
        }

        loadSeries(this.startDate, this.todayDate);

    }

    /**
     * Fills yValues and xValues with every accepted reading that carries a date, so the two lists
     * have the same length and drawChart pairs them by index.
     */
    private void loadGlucoseSeries(Date startDate, Date endDate) {

        yValues.clear();
        xValues.clear();

        // allRecords only gates the work: nothing is loaded when it is null, and a day is read
        // only when allRecords has a first row.
        Cursor allRecords = dbHelper.getAllRecords();

        if (allRecords != null) {

            Date currentDate = startDate;

            while (currentDate.compareTo(endDate) <= 0) {

                Cursor dayCursor = dbHelper.getRecordsByDate(isoDateFormat.format(currentDate));

                String saveGlucoseValue;
                String saveDateTimeStr;

                if (dayCursor != null) {

                    if (allRecords.moveToFirst()) {

                        // Per-day counters that restart each day: recordCount counts accepted rows
                        // so far, datedCount those of them that also had a date.
                        int recordCount = 0;
                        int datedCount = 0;

                        // dayCursor is drained during the first pass of this loop, so later passes
                        // over allRecords add nothing and each accepted row of the day is handled
                        // once.
                        do {

                            while (dayCursor.moveToNext()) {

                                int saveGlucoseIndex = dayCursor.getColumnIndex("saveglucose");

                                if (saveGlucoseIndex >= 0) {
                                    saveGlucoseValue = dayCursor.getString(saveGlucoseIndex);
                                } else {
                                    saveGlucoseValue = "";
                                }

                                int saveDateIndex = dayCursor.getColumnIndex("savedate");

                                if (saveDateIndex >= 0) {
                                    saveDateTimeStr = dayCursor.getString(saveDateIndex);
                                } else {
                                    saveDateTimeStr = "";
                                }

                                int saveEventIndex = dayCursor.getColumnIndex("saveevent");
                                String saveEventValue = "";

                                if (saveEventIndex >= 0) {
                                    saveEventValue = dayCursor.getString(saveEventIndex);
                                }

                                try {

                                    // Rows whose value is empty or the string 601 or 19, or whose
                                    // event is 4, are left out; a null column makes a call here
                                    // throw and the catch skips the row.
                                    if (!saveGlucoseValue.isEmpty() && !saveGlucoseValue.equals("601") && !saveGlucoseValue.equals("19") && (!saveEventValue.equals("4"))) {

                                        // Counted before parsing, so a value that fails to parse
                                        // or a null date still raises recordCount for the day.
                                        recordCount++;

                                        float glucoseFloatValue = Float.parseFloat(saveGlucoseValue);
                                        lastGlucose = glucoseFloatValue;

                                        if (glucoseUnitMode == 1) {
                                            convertToMmol(glucoseFloatValue);
                                        }

                                        if (!saveDateTimeStr.isEmpty()) {

                                            yValues.add(lastGlucose);

                                            // Whole days since the start date (rounded, as a clock change makes a day
                                            // 23 or 25 hours) plus the reading's share within its day.
                                            float interval = Math.round((currentDate.getTime() - startDate.getTime()) / 86400000.0);

                                            // The share is datedCount over the rows counted so
                                            // far, this one included: on the day with interval 2
                                            // the first three rows get 2.0, 2.5 (1/2) and 2.7 (2/3
                                            // = 0.667, rounded to 0.7); from the 20th row on the
                                            // share can round to 1.0, e.g. the 21st row gets 20/21
                                            // = 0.952, shown at the next day's position.
                                            float xValue = interval + Math.round((float) datedCount / recordCount * 10) / 10f;

                                            xValues.add(xValue);

                                            datedCount++;

                                        }

                                    }

                                } catch (Exception e) {
                                    // Any failure for this row, such as a bad number or a null
                                    // column, skips just that row.
                                    continue;
                                }
                            }

                        } while (allRecords.moveToNext());
                    }

                    // Closed each day, while allRecords stays open until every day is done.
                    dayCursor.close();

                }

                Calendar c = Calendar.getInstance();
                c.setTime(currentDate);
                c.add(Calendar.DATE, 1);
                currentDate = c.getTime();

            }

            allRecords.close();

        }

        // Runs even when allRecords is null, so the chart is then redrawn empty.
        drawChart();


    }



    /**
     * A parse failure prints the stack trace and leaves xValues, yValues and the chart as they
     * were.
     */
    private void loadSeries(String startDate, String endDate) {
        Date firstDate;
        Date lastDate;

        try {
            firstDate = isoDateFormat.parse(startDate);
            lastDate = isoDateFormat.parse(endDate);
            loadGlucoseSeries(firstDate, lastDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tomorrow, so the label range built by buildDateLabels has one extra day past today.
     */
    private void setEndDate() {

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DATE, 1);
        Date tomorrow = calendar.getTime();
        endDate = isoDateFormat.format(tomorrow);

    }

    /**
     * Reads the unit text from the first row of the units table, sets glucoseUnitMode and writes
     * the text into all four unit views; without a units table nothing changes, a missing column
     * counts as mg/dL, and a SQLException only prints a message.
     */
    private void loadUnits() {

        try {

            if (dbHelper.hasUnitsTable()) {

                Cursor cursor = dbHelper.getUnits();

                if (cursor != null) {

                    if (cursor.moveToFirst()) {

                        String glucoseUnitsValue;
                        int glucoseUnitsIndex = cursor.getColumnIndex("glucoseunits");

                        if (glucoseUnitsIndex >= 0) {
                            glucoseUnitsValue = cursor.getString(glucoseUnitsIndex);
                        } else {
                            glucoseUnitsValue = "mg/dL";
                        }

                        if (glucoseUnitsValue.equals("mg/dL")) {
                            glucoseUnitMode = 0;
                        } else if (glucoseUnitsValue.equals("mmol/L")) {
                            glucoseUnitMode = 1;
                        }

                        minUnitView.setText(glucoseUnitsValue);
                        maxUnitView.setText(glucoseUnitsValue);
                        avgUnitView.setText(glucoseUnitsValue);

                        unitsView.setText(glucoseUnitsValue);

                    }

                    cursor.close();

                } else {
                    glucoseUnitMode = 0;
                }
            }
        } catch (SQLException sqle) {
            System.out.println("Get Units of value Fail");
        }

    }

    public static GlucoseSummaryFragment newInstance() {
        return new GlucoseSummaryFragment();
    }

    /**
     * Rounds each accepted reading to a whole mg/dL number and shows the largest, keeping rows
     * whose value is 19; with no accepted rows Collections.max throws, the catch swallows it and 0
     * is shown; for mmol/L the maximum is divided by 18 to one decimal, e.g. 250 gives 13.9.
     */
    private void showMaxValue(String settingPastDay, String today) {

        Cursor checkCursor = dbHelper.getRecordsBetween(settingPastDay, today);
        ArrayList<Integer> maxArray = new ArrayList<>();
        int maxIntValue = 0;

        if (checkCursor != null) {

            if (checkCursor.moveToFirst()) {

                do {

                    String saveGlucoseValue = "";
                    int saveGlucoseIndex = checkCursor.getColumnIndex("saveglucose");

                    if (saveGlucoseIndex >= 0) {
                        saveGlucoseValue = checkCursor.getString(saveGlucoseIndex);
                    }

                    String saveEventValue = "";
                    int saveEventIndex = checkCursor.getColumnIndex("saveevent");

                    if (saveEventIndex >= 0) {
                        saveEventValue = checkCursor.getString(saveEventIndex);
                    }

                    try {
                        if (!saveGlucoseValue.isEmpty() && !saveGlucoseValue.equals("601") && !saveEventValue.equals("4")) {
                            double maxValue = Double.parseDouble(saveGlucoseValue);
                            maxIntValue = (int) Math.round(maxValue);
                            maxArray.add(maxIntValue);
                        }
                    } catch (Exception e) {

                    }

                } while (checkCursor.moveToNext());

                try {
                    maxIntValue = Collections.max(maxArray);
                } catch (Exception e) {

                }
            }

            checkCursor.close();

        }

        if (glucoseUnitMode == 1) {
            String maxMmolGlucose = String.valueOf((float) Math.round(((float) maxIntValue / 18f) * 10) / 10);
            maxValueView.setText(maxMmolGlucose);
        } else {
            String maxMgdlGlucose = String.valueOf(maxIntValue);
            maxValueView.setText(maxMgdlGlucose);
        }

    }

    /**
     * Works like showMaxValue with Collections.min, except that it keeps rows whose value is 601
     * and drops those whose value is 19; an empty list again shows 0, and e.g. 72 mg/dL is shown
     * as 4.0 mmol/L.
     */
    private void showMinValue(String settingPastDay, String today) {

        Cursor checkCursor = dbHelper.getRecordsBetween(settingPastDay, today);
        ArrayList<Integer> minArray = new ArrayList<>();
        int minIntValue = 0;

        if (checkCursor != null) {

            if (checkCursor.moveToFirst()) {

                do {

                    String saveGlucoseValue = "";
                    int saveGlucoseIndex = checkCursor.getColumnIndex("saveglucose");

                    if (saveGlucoseIndex >= 0) {
                        saveGlucoseValue = checkCursor.getString(saveGlucoseIndex);
                    }

                    String saveEventValue = "";
                    int saveEventIndex = checkCursor.getColumnIndex("saveevent");

                    if (saveEventIndex >= 0) {
                        saveEventValue = checkCursor.getString(saveEventIndex);
                    }

                    try {
                        if (!saveGlucoseValue.isEmpty() && !saveGlucoseValue.equals("19") && (!saveEventValue.equals("4"))) {
                            double minValue = Double.parseDouble(saveGlucoseValue);
                            minIntValue = (int) Math.round(minValue);
                            minArray.add(minIntValue);
                        }
                    } catch (Exception e) {

                    }

                } while (checkCursor.moveToNext());

                try {
                    minIntValue = Collections.min(minArray);
                } catch (Exception e) {

                }

            }

            checkCursor.close();
        }

        if (glucoseUnitMode == 1) {
            String minMmolGlucose = String.valueOf((float) Math.round(((float) minIntValue / 18f) * 10) / 10);
            minValueView.setText(minMmolGlucose);
        } else {
            String minMgdlGlucose = String.valueOf(minIntValue);
            minValueView.setText(minMgdlGlucose);
        }

    }

    /**
     * Sums the rounded accepted readings into glucoseTotal and counts them in readingCount,
     * dropping values 19 and 601 and event 4, then lets displayAverage divide; a null cursor skips
     * displayAverage, so the average view keeps its previous text.
     */
    private void computeAverage(String today, String settingPastDay) {

        Cursor checkCursor = dbHelper.getRecordsBetween(settingPastDay, today);
        // Cleared here, while glucoseTotal is cleared by displayAverage once the average has been
        // shown.
        readingCount = 0;

        // Printed before the loop, so the count shown is always 0.
        System.out.println("today : " + today + "settingPastDay : " + settingPastDay + "getCount : " + readingCount);

        if (checkCursor != null) {

            if (checkCursor.moveToFirst()) {

                do {

                    String saveGlucoseValue = "";
                    int saveGlucoseIndex = checkCursor.getColumnIndex("saveglucose");

                    if (saveGlucoseIndex >= 0) {
                        saveGlucoseValue = checkCursor.getString(saveGlucoseIndex);
                    }

                    String saveEventValue = "";
                    int saveEventIndex = checkCursor.getColumnIndex("saveevent");

                    if (saveEventIndex >= 0) {
                        saveEventValue = checkCursor.getString(saveEventIndex);
                    }

                    try {

                        if (!saveGlucoseValue.isEmpty() && !saveGlucoseValue.equals("19") && !saveGlucoseValue.equals("601") && (!saveEventValue.equals("4"))) {

                            // Counted before parsing, so a value that fails to parse adds to the
                            // count but not to the sum.
                            readingCount++;
                            double glucoseDoubleValue = Double.parseDouble(saveGlucoseValue);
                            int glucoseTotalValue = (int) (Math.round(glucoseDoubleValue));
                            glucoseTotal = glucoseTotal + glucoseTotalValue;

                        }
                    } catch (Exception e) {

                    }

                } while (checkCursor.moveToNext());

            }

            checkCursor.close();

            displayAverage(glucoseTotal);

        }

    }

    /**
     * Reads the first goal row, and each column that is missing or empty falls back to its
     * default, e.g. an empty hyperglucose gives 140; a value that is not a number makes
     * parseDouble throw out of this method.
     */
    private void loadGoals() {

        String glucoseMinGoalValue = "";
        String glucoseMaxGoalValue = "";
        String hyperGlucoseValue = "";
        String hypoGlucoseValue = "";

        // The defaults again: a view made again may hold them already converted to mmol/L.
        hyperThreshold = 140;
        hypoThreshold = 70;

        // With no goal table or no goal rows the mg/dL defaults above stand and the targets keep
        // their current values.
        if (dbHelper.hasGoalTable() && dbHelper.getGoalCount() != 0) {

            Cursor cursor = dbHelper.getGoals();

            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    int glucoseMinGoalIndex = cursor.getColumnIndex("minglucosegoal");

                    if (glucoseMinGoalIndex >= 0) {
                        glucoseMinGoalValue = cursor.getString(glucoseMinGoalIndex);
                    }

                    int glucoseMaxGoalIndex = cursor.getColumnIndex("maxglucosegoal");

                    if (glucoseMaxGoalIndex >= 0) {
                        glucoseMaxGoalValue = cursor.getString(glucoseMaxGoalIndex);
                    }

                    int hyperGlucoseIndex = cursor.getColumnIndex("hyperglucose");

                    if (hyperGlucoseIndex >= 0) {
                        hyperGlucoseValue = cursor.getString(hyperGlucoseIndex);
                    }

                    int hypoGlucoseIndex = cursor.getColumnIndex("hypoglucose");

                    if (hypoGlucoseIndex >= 0) {
                        hypoGlucoseValue = cursor.getString(hypoGlucoseIndex);
                    }

                }

                // Runs even when the cursor had no first row, in which case every value is empty
                // and all four defaults apply.
                hyperThreshold = !hyperGlucoseValue.isEmpty() ? (int) Math.round(Double.parseDouble(hyperGlucoseValue)) : 140;
                hypoThreshold = !hypoGlucoseValue.isEmpty() ? (int) Math.round(Double.parseDouble(hypoGlucoseValue)) : 70;
                targetMax = !glucoseMaxGoalValue.isEmpty() ? (int) Math.round(Double.parseDouble(glucoseMaxGoalValue)) : 130;
                targetMin = !glucoseMinGoalValue.isEmpty() ? (int) Math.round(Double.parseDouble(glucoseMinGoalValue)) : 80;

                cursor.close();
            }

        }

    }

    /**
     * Rounds the sum over the count to a whole mg/dL value, e.g. 700 over 6 readings gives 117,
     * shown as 6.5 in mmol/L (117 / 18 = 6.5); a non-zero sum means at least one reading was
     * counted, and a zero sum shows 0 or 0.0 without dividing.
     */
    private void displayAverage(int glucoseTotal) {

        try {
            if (glucoseTotal != 0) {

                int avgIntValue = Math.round((float) glucoseTotal / readingCount);

                if (glucoseUnitMode == 0) {
                    averageText = String.valueOf(avgIntValue);
                } else if (glucoseUnitMode == 1) {
                    averageText = String.valueOf((float) Math.round((avgIntValue / 18f) * 10) / 10);
                }
            } else {
                averageText = (glucoseUnitMode == 0) ? "0" : "0.0";
            }

            avgValueView.setText(averageText);

        } catch (Exception e) {

        }

        // Resets the field, which the parameter shadows, so the next computeAverage starts from
        // zero.
        this.glucoseTotal = 0;

    }

    private void setToday() {

        Date currentDate = new Date();
        todayDate = isoDateFormat.format(currentDate);

    }

    /**
     * Fixes the left axis at 0 to 600 for mg/dL, or 0 to 35 with seven labels for mmol/L, and
     * draws the hyper line in red and the hypo line in blue; it must follow loadGoals and
     * loadUnits, since it converts the thresholds in place when the mode is 1.
     */
    private void setupAxis() {

        AxisBase leftAxis = chart.getAxisLeft();
        chart.getAxisRight().setEnabled(false);

        leftAxis.enableGridDashedLine(10f, 0f, 0f);

        leftAxis.setGridColor(Color.rgb(213, 213, 213));

        if (glucoseUnitMode == 0) {
            leftAxis.setAxisMaximum(600f);
            leftAxis.setAxisMinimum(0f);
        } else if (glucoseUnitMode == 1) {
            leftAxis.setAxisMaximum(35f);
            leftAxis.setAxisMinimum(0f);
            leftAxis.setLabelCount(7);
        }

        if (glucoseUnitMode == 1) {
            convertThresholdsToMmol();
        }

        LimitLine hyperGlucoseLine = new LimitLine(hyperThreshold, "");
        hyperGlucoseLine.setLineWidth(1f);
        hyperGlucoseLine.enableDashedLine(2f, 0f, 0f);
        hyperGlucoseLine.setTextSize(10f);
        hyperGlucoseLine.setLineColor(Color.rgb(255, 18, 18));

        LimitLine hypoGlucoseLine = new LimitLine(hypoThreshold, "");
        hypoGlucoseLine.setLineWidth(1f);
        hypoGlucoseLine.enableDashedLine(2f, 0f, 0f);
        hypoGlucoseLine.setTextSize(10f);
        hypoGlucoseLine.setLineColor(Color.rgb(0, 84, 255));

        leftAxis.setDrawLimitLinesBehindData(true);
        // Clearing first keeps repeated calls from stacking extra limit lines.
        leftAxis.removeAllLimitLines();
        leftAxis.addLimitLine(hyperGlucoseLine);
        leftAxis.addLimitLine(hypoGlucoseLine);

    }

    /**
     * Only removes this fragment as the activity's back handler and pops nothing.
     */
    @Override
    public void handleBack() {

        try {
            MainActivity myActivity = ((MainActivity) requireActivity());
            myActivity.setBackHandler(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.custom_actionbar);

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper opened in onCreateView is released with the view.
        dbHelper.close();
    }

    /**
     * Clears any back handler left by another fragment; the cast requires the host to be
     * MainActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ((MainActivity) context).setBackHandler(null);

    }

    /**
     * Permissions are asked once per fragment creation, before any view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestPermissions();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root;
        userLanguage = LanguageUtil.getLanguage(requireContext());
        dbHelper = new DatabaseHelper(requireActivity());
        dbHelper.createTables();
        dbHelper.open();
        root = (ViewGroup) inflater.inflate(R.layout.include_summary, container, false);
        minValueView = root.findViewById(R.id.summary_MinValue);
        minUnitView = root.findViewById(R.id.summary_MinUnit);
        maxValueView = root.findViewById(R.id.summary_MaxValue);
        maxUnitView = root.findViewById(R.id.summary_MaxUnit);
        avgValueView = root.findViewById(R.id.summary_AvgValue);
        avgUnitView = root.findViewById(R.id.summary_AvgUnit);
        unitsView = root.findViewById(R.id.graph_units);
        dateView = root.findViewById(R.id.graph_date);

        chart = root.findViewById(R.id.summary_chart);

        // The lists must exist before loadData, which clears and fills them.
        labels = new ArrayList<>();
        xValues = new ArrayList<>();
        yValues = new ArrayList<>();

        // Goals and units come first because setupAxis reads the thresholds and glucoseUnitMode,
        // and loadData reads the mode and the three date strings set next.
        loadGoals();
        loadUnits();
        setToday();
        setEndDate();
        setupAxis();
        loadData();

        return root;
    }
}
