/*
 * Shows stored glucose readings as a line chart over a period picked from an action-bar spinner:
 * today, 7, 14, 30 or 90 days, or a custom range of up to 90 days chosen in a dialog. onCreateView
 * opens the database, reads units, goal thresholds, today's and tomorrow's dates, and sets up the
 * Y axis. The chart itself is drawn only when a spinner choice runs through parseAndFillRange,
 * fillDateLabels, parseAndLoadReadings, loadReadings and setupChart, which share the date strings,
 * labels, readings and offsets as fields. The spinner position and custom range persist in
 * preferences between visits.
 */
package com.cyvatra.linkdr.linkdr20;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;
import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;
import com.cyvatra.linkdr.linkdr20.common.PreferenceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class DailyOverviewFragment extends Fragment implements MainActivity.BackHandler {

    /**
     * Opened in onCreateView and closed in onDestroyView; every query in this class runs between
     * the two calls.
     */
    DatabaseHelper dbHelper;
    /**
     * Low and high limit lines, read by loadGoals in mg/dL and divided by 18 in place by
     * configureYAxis when unitMode is 1, so the defaults 70 and 140 become 4 and 8.
     */
    int hypoThreshold = 70;
    int hyperThreshold = 140;
    /**
     * Goal band from the goals table; each default stays when its column is empty or no goals row
     * exists.
     */
    int minGoal = 80;
    int maxGoal = 130;
    /**
     * Divided by 18 together with the thresholds; nothing else in this class changes it from 0.
     */
    int glucoseOffset = 0;
    /**
     * Last reading kept by loadReadings, already converted to mmol/L in that mode before it is
     * added to readings.
     */
    Float latestReading = 0F;
    private Spinner periodSpinner;
    private TextView unitsText, dateText;
    private LineChart chart;
    /**
     * One label per calendar day of the shown range; a point's whole x value is an index into this
     * list.
     */
    private ArrayList<String> dateLabels;
    /**
     * Parallel lists filled by loadReadings: readings holds the y values, dayOffsets the x
     * positions, each a day index plus the reading's share of that day.
     */
    private ArrayList<Float> dayOffsets, readings;
    /**
     * 0 for periods ending today, 1 for the custom range; fillDateLabels uses it to pick the last
     * day of readings.
     */
    private int rangeMode = 0;
    /**
     * Persisted as dailyMode: 1 once the custom dialog is confirmed or cancelled, so choosing the
     * custom item again redraws the stored range without the dialog; any fixed period sets it back
     * to 0.
     */
    private int dailyMode = 0;
    /**
     * All in yyyy-MM-dd. endDate is tomorrow, so labels for fixed periods run one day past today
     * while readings stop at today.
     */
    private String startDate = "", endDate = "", today = "";
    /**
     * 0 for mg/dL, 1 for mmol/L; set by loadUnits and read by the axis setup and the reading
     * conversion.
     */
    int unitMode = 0;
    String language = "";
    /**
     * Replaced with MM/dd inside fillDateLabels when language is ko, so day 5 of month 3 reads
     * 03/05 instead of 05/03.
     */
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM"); // date format
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); // date format
    /**
     * customEnd is written one day after customSaveDay; labels run to customEnd while readings run
     * only to customSaveDay.
     */
    String customStart = "", customEnd = "", customSaveDay = ""; // custom range dates (yyyy-MM-dd)
    int customDays = 0; // start date ~ end date int size
    /**
     * Holds the position before the latest spinner choice, which the dialog's cancel button
     * restores.
     */
    int dailyPos; // previously saved spinner position

    /* ========== Lifecycle ========== */

    @Override
    public void onDestroy(){
        super.onDestroy();}
    // The helper opened in onCreateView is released with the view.
    @Override
    public void onDestroyView() {super.onDestroyView(); dbHelper.close();}
    @Override
    public void onDetach() {super.onDetach();}
    @Override
    public void onResume(){super.onResume();}
    @Override
    public void onStop() {super.onStop();}

    /* ========== UI Setup ========== */

    // Configure X-axis
    private void setupChart() {
        // Last step of every range change: lays out one X unit per entry of dateLabels, then plots
        // whatever loadReadings left in readings and dayOffsets.
        XAxis xAxis = chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.BLACK);
        // A minimum just below 0 keeps a point at x 0 from being cut at the left edge.
        xAxis.setAxisMinimum(-0.1F); // to shift the leftlimit.

        // Example: the 7-day period gives 8 labels, six days back through tomorrow, so the axis
        // runs from 0 to 7 and shows 7 labels.
        int size = dateLabels.size();

        // -1 to ensure max label at end
        xAxis.setAxisMaximum(size - 1);

        // Limit to 7 labels for ticks
        xAxis.setLabelCount(Math.min(size, 7));

        xAxis.setGranularity(1F); // 1 day granularity

        // Use X-axis index (0..N) to show one tick per day
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public int getDecimalDigits() { return 0; }

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // A fractional x such as 2.5 is cut to index 2, so a tick names its day; an index
                // past the list gets no label.
                int size = dateLabels.size();
                int idx = (int) value;
                return (size >  idx) ? dateLabels.get(idx) : null;
            }
        });

        xAxis.setGranularityEnabled(true);

        configureChartStyle();

        // Plot data
        LineData chartData = new LineData();
        List<Entry> values = new ArrayList<>();
        LineDataSet dataset = new LineDataSet(values, "Glucose");

        // With no readings no data set is added, and the chart is given data holding nothing to
        // draw.
        if (readings.size() != 0) {
            for (int i = 0; i < readings.size(); i++) {
                // Entries pair the two lists by index, dayOffsets for x and readings for y.
                Entry e = new Entry(dayOffsets.get(i), readings.get(i));
                values.add(e);
            }
            styleDataSet(dataset);
            chartData.addDataSet(dataset);
        }
        chartData.notifyDataChanged();
        chart.getLegend().setEnabled(false);

        chart.setData(chartData);
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Rounds to whole mmol/L: 140 / 18 is 7.78, stored as 8, and 70 / 18 is 3.89, stored as 4. It
     * overwrites the fields, so a second call would divide the already converted values again.
     */
    private void convertThresholdsToMmol(){
        hyperThreshold = Math.round(hyperThreshold / 18F);
        hypoThreshold = Math.round(hypoThreshold / 18F);
        glucoseOffset = Math.round(glucoseOffset / 18F);
    }

    // mg/dL -> mmol/L, rounded to one decimal
    private void convertReadingToMmol(float glucoseValue){
        // Example: 100 mg/dL gives 5.555, times 10 is 55.55, rounded to 56, so 5.6 is stored.
        latestReading = Math.round((glucoseValue / 18F) * 10F) / 10F;
    }

    /* ========== Range Controls ========== */

    // Show custom date range
    private void showCustomRange() {
        // Labels run from customStart to customEnd; fillDateLabels then loads readings only up to
        // customSaveDay.
        rangeMode = 1;
        parseAndFillRange(customStart, customEnd);
    }

    // rangeMode -> 0 : today period select
    private void showToday() {
        rangeMode = 0;
        // Labels are today and tomorrow, readings today alone.
        startDate = today;
        parseAndFillRange(startDate, endDate);
    }

    private void show30Days() {
        rangeMode = 0;
        // 29 days back plus today gives 30 days of readings; the other fixed periods count the
        // same way.
        shiftStartDate(-29);
        parseAndFillRange(startDate, endDate);
    }

    private void show7Days() {
        rangeMode = 0;
        shiftStartDate(-6);
        parseAndFillRange(startDate, endDate);
    }

    private void show14Days() {
        rangeMode = 0;
        shiftStartDate(-13);
        parseAndFillRange(startDate, endDate);
    }

    private void show90Days() {
        rangeMode = 0;
        shiftStartDate(-89);
        parseAndFillRange(startDate, endDate);
    }

    // Shift startDate by 'days' from today
    private void shiftStartDate(int days) {
        // Counts from the current time of day; only the date survives the format.
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(Calendar.DATE, days);
        Date date = gc.getTime();
        startDate = dateFormat.format(date);
    }

    // Set endDate to tomorrow
    private void setEndDateTomorrow() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(Calendar.DATE, 1);
        Date tomorrow = gc.getTime();
        endDate = dateFormat.format(tomorrow);
    }

    // Set today's date in yyyy-MM-dd
    private void setTodayDate() {

        Date now = new Date();
        today = dateFormat.format(now);
    }

    /* ========== Data Load ========== */

    // Load units
    private void loadUnits(){
        // Only the first units row is read. mg/dL sets unitMode 0, mmol/L sets 1, and any other
        // text is shown but leaves unitMode as it was; a missing column falls back to mg/dL.
        try {
            String unitValue = "mg/dL";
            if (dbHelper.hasUnitsTable() == true) {
                Cursor unit = dbHelper.getUnits();

                if (unit != null) {
                    if (unit.moveToFirst()) {
                        int unitIndex = unit.getColumnIndex("glucoseunits");
                        unitValue = (unitIndex >= 0) ? unit.getString(unitIndex) : "mg/dL";
                        if (unitValue.equals("mg/dL")) {
                            unitMode = 0;
                        } else if (unitValue.equals("mmol/L")){
                            unitMode = 1;
                        }

                    } else {
                        unitMode = 0;
                    }
                    unit.close();
                } else {
                    unitMode = 0;
                }
            } else {
                // Without a units table the label is blank and unitMode keeps its current value.
                unitValue = "";
            }
            // mg/dL  mmol/L
            unitsText.setText(unitValue);
        } catch (SQLException e)
        {
            // A failing query skips setText, so the label and unitMode stay as they were.
            System.out.println("Get Units of value Fail");
        }
    }

    // Load thresholds
    private void loadGoals() {
        // Defaults are only replaced when goals exist and at least one row is present; an empty
        // column keeps the matching default. They are set again first, as a view made again may
        // hold them already converted to mmol/L.
        hyperThreshold = 140;
        hypoThreshold = 70;
        // Only the first row counts; a cursor with no rows leaves all four strings empty, so every
        // default applies.
        if((dbHelper.hasGoalTable() == true) && (dbHelper.getGoalCount() != 0)) {
            Cursor threshold = dbHelper.getGoals();
            String minVal = "", maxVal = "", hyperVal = "", hypoVal = "";
            if (threshold != null) {
                if (threshold.moveToFirst()) {
                    int minIndex = threshold.getColumnIndex("minglucosegoal");
                    minVal = (minIndex >= 0) ? threshold.getString(minIndex) : "";
                    int maxIndex = threshold.getColumnIndex("maxglucosegoal");
                    maxVal = (maxIndex >= 0) ? threshold.getString(maxIndex) : "";
                    int hyperIndex = threshold.getColumnIndex("hyperglucose");
                    hyperVal = (hyperIndex >= 0) ? threshold.getString(hyperIndex) : "";
                    int hypoIndex = threshold.getColumnIndex("hypoglucose");
                    hypoVal = (hypoIndex >= 0) ? threshold.getString(hypoIndex) : "";
                }

                // Stored text may carry decimals: 180.6 parses and rounds to 181. The values are
                // taken as mg/dL, since configureYAxis divides them by 18 later in mmol/L mode.
                hyperThreshold = hyperVal.isEmpty() ? 140 : (int) Math.round(Double.parseDouble(hyperVal));
                hypoThreshold = hypoVal.isEmpty() ? 70 : (int) Math.round(Double.parseDouble(hypoVal));
                maxGoal = maxVal.isEmpty() ? 130 : (int) Math.round(Double.parseDouble(maxVal));
                minGoal = minVal.isEmpty() ? 80 : (int) Math.round(Double.parseDouble(minVal));

                threshold.close();
            }
        }
    }

    // Read readings in [from..to] and update chart
    private void loadReadings(Date startDay, Date endDay) {
        // Both lists are emptied so each range starts fresh before setupChart draws from them.
        readings.clear();
        dayOffsets.clear();

        // The all-records cursor only gates the work: when it is null or has no rows, no day adds
        // a reading, yet setupChart still runs and redraws.
        Cursor glucose = dbHelper.getAllRecords();
        if (glucose != null) {
            Date currentDay = startDay;
            Calendar cal;
            // Walks one calendar day at a time with endDay included: a 7-day period starting six
            // days back covers day indexes 0 to 6.
            while (!(currentDay.compareTo(endDay) > 0)) {
                String currentDateString = dateFormat.format(currentDay);
                Cursor dayRecords = dbHelper.getRecordsByDate(currentDateString);

                // A null day cursor moves straight to the next day; the continue also passes over
                // the close below, which would fail on null.
                if (dayRecords == null) {
                    // time 변경 코드
                    cal = Calendar.getInstance();
                    cal.setTime(currentDay);
                    cal.add(Calendar.DATE, +1);
                    currentDay = cal.getTime();
                    continue;
                } else {
                    if (glucose.moveToFirst()) {
                        int dailyCount = 0;
                        int entryIndex = 0;
                        // The day's rows are read on the first pass over the all-records cursor;
                        // on later passes the day cursor is already at its end, so they add
                        // nothing.
                        do {
                            while (dayRecords.moveToNext()) {
                                String bloodGlucose = "";
                                String saveDate = "";
                                String saveEvent = "4";
                                int idx = dayRecords.getColumnIndex("saveglucose");
                                bloodGlucose = (idx >= 0) ? dayRecords.getString(idx) : "";
                                idx = dayRecords.getColumnIndex("savedate");
                                saveDate = (idx >= 0) ? dayRecords.getString(idx) : "";
                                idx = dayRecords.getColumnIndex("saveevent");
                                // A missing saveevent column falls back to 4, which the filter
                                // below drops, so such rows never plot.
                                saveEvent = (idx >= 0) ? dayRecords.getString(idx) : "4";

                                try {
                                    // A row is kept only when its glucose text is non-empty and
                                    // other than 601 or 19, and its event is other than 4.
                                    if (!(bloodGlucose.isEmpty()) && !(bloodGlucose.equals("601")) && !(bloodGlucose.equals("19")) && !(saveEvent.equals("4"))) {
                                        // Raised before the offset is worked out, so it is the
                                        // running count of kept rows so far, not the day's total.
                                        dailyCount++;

                                        latestReading = Float.parseFloat(bloodGlucose);

                                        if(unitMode == 1){
                                            convertReadingToMmol(latestReading);
                                        }
                                        readings.add(latestReading);

                                        if (!saveDate.isEmpty()) {
                                            // whole days since start (rounded, as a clock change makes a day 23 or 25
                                            // hours) plus the reading's share of the day
                                            float offset = Math.round((currentDay.getTime() - startDay.getTime()) / (60 * 60 * 1000 * 24.0))
                                                    + Math.round((float) entryIndex / dailyCount * 10F) / 10F;
                                            // Example on day index 2: the first kept reading is 2
                                            // + 0/1 = 2.0, the second 2 + 1/2 = 2.5, the third 2 +
                                            // 2/3, rounded to one decimal, = 2.7.
                                            dayOffsets.add(offset);
                                            entryIndex++;
                                        }
                                    }
                                }
                                catch (Exception e){
                                    // Glucose text that is not a number skips the row, although
                                    // dailyCount has already been raised for it.
                                    continue;
                                }
                            }
                        } while (glucose.moveToNext());
                    }
                }
                // Closed before moving on, since a new day cursor is opened for every day.
                dayRecords.close();
                // time 변경코드
                cal = Calendar.getInstance();
                cal.setTime(currentDay);
                cal.add(Calendar.DATE, +1);
                currentDay = cal.getTime();
            }

            glucose.close();
        }
        // Runs for every call, so an empty range still replaces the old chart.
        setupChart();
    }

    /* ========== Date Helpers ========== */

    // Parse yyyy-MM-dd strings into Dates and load readings
    private void parseAndLoadReadings(String from, String to) {
        // A string that does not parse, such as an empty stored custom date, prints the trace and
        // leaves the chart as it was.
        try {
            Date start = dateFormat.parse(from);
            Date end = dateFormat.parse(to);
            loadReadings(start, end);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /* ========== Chart Styling ========== */

    // Apply chart style (grid, touch, axes, legend)
    void configureChartStyle() {
        // Reapplied on every setupChart: no touch, drag or zoom, no description and no right axis.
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

        Legend legend = chart.getLegend();
        legend.setXEntrySpace(20f);
        legend.setTextSize(11f);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
    }

    // Apply line dataset styling
    void styleDataSet(LineDataSet dataset) {
        dataset.setLineWidth(2f);
        // A value text size of 0 keeps the numbers off the points.
        dataset.setValueTextSize(0f);
        dataset.setCircleRadius(5f);
    }

    // Configure Y-axis and limits
    private void configureYAxis() {
        // Runs once from onCreateView after loadUnits and loadGoals, as both the axis range and
        // the limit line values depend on unitMode and the loaded thresholds.
        AxisBase yAxis = chart.getAxisLeft();
        chart.getAxisRight().setEnabled(false);
        yAxis.enableGridDashedLine(10f, 0f, 0f);
        yAxis.setGridColor(Color.rgb(0xd5, 0xd5, 0xd5));
        if (unitMode == 0) {
            // mg/dL spans 0 to 600; mmol/L spans 0 to 35 with 7 labels.
            yAxis.setAxisMaximum(600f);
            yAxis.setAxisMinimum(0f);
        } else if (unitMode == 1) {
            yAxis.setAxisMaximum(35f);
            yAxis.setAxisMinimum(0f);
            yAxis.setLabelCount(7);
        }

        // Converted after loadGoals, so in mmol/L mode the default limit lines sit at 4 and 8.
        if(unitMode == 1) convertThresholdsToMmol(); //Convert the threshold values

        LimitLine hyperLimit = new LimitLine(hyperThreshold, "");
        hyperLimit.setLineWidth(1f);
        hyperLimit.enableDashedLine(2f, 0f, 0f);
        hyperLimit.setTextSize(10f);
        hyperLimit.setLineColor(Color.rgb(0xff, 0x12, 0x12));

        LimitLine hypoLimit = new LimitLine(hypoThreshold, "");
        hypoLimit.setLineWidth(1f);
        hypoLimit.enableDashedLine(2f, 0f, 0f);
        hypoLimit.setTextSize(10f);
        hypoLimit.setLineColor(Color.rgb(0x00, 0x54, 0xff));

        yAxis.setDrawLimitLinesBehindData(true);
        // Clearing first leaves exactly these two limit lines on the axis.
        yAxis.removeAllLimitLines();
        yAxis.addLimitLine(hyperLimit);
        yAxis.addLimitLine(hypoLimit);

    }

    @Override
    public void handleBack() {
        // Unregisters itself before popping, so later back presses no longer reach this fragment;
        // with an empty back stack only the unregistering happens.
        try {
            MainActivity act = (MainActivity) requireActivity();
            act.setBackHandler(null); // 콜백 해제

            FragmentManager fm = act.getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();          // 백스택 pop
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ========== Major Definitions ========== */

    void parseAndFillRange(String startDateString, String endDateString) {

        try {
            // Both strings must be yyyy-MM-dd; on a parse failure the labels stay as they were and
            // nothing is loaded or drawn.
            Date startDate = dateFormat.parse(startDateString);
            Date endDate = dateFormat.parse(endDateString);
            fillDateLabels(startDate, endDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    void fillDateLabels(Date startDay, Date endDay) {
        // Fills labels from startDay to endDay inclusive, then loads readings for a range ending
        // one day earlier: today for fixed periods, customSaveDay for custom. The reading step
        // reads the startDate field, not these parameters.
        dateLabels.clear();
        Date currentDay = startDay;
        Calendar cal;
        while (!(currentDay.compareTo(endDay) > 0)) {
            if(language.equals("ko")) dayFormat = new SimpleDateFormat("MM/dd");
            String currentDateString = dayFormat.format(currentDay);
            dateLabels.add(currentDateString);
            cal = Calendar.getInstance();
            cal.setTime(currentDay);
            cal.add(Calendar.DATE, +1);
            currentDay = cal.getTime();
        }

        if (rangeMode == 0) {
            parseAndLoadReadings(startDate, today);
        } else if (rangeMode == 1) {
            parseAndLoadReadings(customStart, customSaveDay);
        }
    }

    /* ========== Android Lifecycle ========== */

    // Register back handler when attached
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity)context).setBackHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this onCreateOptionsMenu is never called, so no period spinner and hence no
        // chart would appear.
        setHasOptionsMenu(true);
    }

    // Inflate options menu spinner
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops the activity's items so only the spinner menu shows.
        menu.clear();
        inflater.inflate(R.menu.actionbar_spinner, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.findItem(R.id.spinner);
        periodSpinner = (Spinner) item.getActionView();
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.period, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(adapter);
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int selectedPosition, long selectedId) {
                // Reads the position stored before this choice, then writes the new one, so
                // dailyPos holds the earlier position for the dialog's cancel button.
                dailyPos = PreferenceHelper.getInt(requireContext(), "DAILY_POS", selectedPosition);
                PreferenceHelper.putInt(requireContext(), "DAILY_POS", selectedPosition);
                onPeriodSelected(selectedPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Restores the last position, 7 days on first use; this listener is the only path that
        // draws the chart, as onCreateView draws nothing.
        final int savedPosition = PreferenceHelper.getInt(requireContext(), "DAILY_POS", 1);
        periodSpinner.setSelection(savedPosition);
    }

    // Create views and defaults
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.report_daily_overall, container, false);
        language = LanguageUtil.getLanguage(requireContext());

        // A new helper for each view, closed again in onDestroyView.
        dbHelper = new DatabaseHelper(requireActivity());
        dbHelper.open();
        unitsText = root.findViewById(R.id.daily_overall_units);
        dateText = root.findViewById(R.id.daily_overall_date);

        // Chart view
        chart = root.findViewById(R.id.daily_overall_line);

        dateLabels = new ArrayList<>();
        dayOffsets = new ArrayList<>();
        readings = new ArrayList<>();

        // Units and goals must be loaded before configureYAxis picks the axis range and converts
        // thresholds.
        loadUnits();
        loadGoals();
        // today and endDate are set only here, so a view left open past midnight keeps the earlier
        // day.
        setTodayDate();
        setEndDateTomorrow();
        configureYAxis();


        return root;
    }

    // Handle dropdown spinner selection
    private void onPeriodSelected(int position) {
        // Positions 0 to 4 are fixed periods and reset dailyMode to 0 before saving; position 5
        // returns early so it does not overwrite what the custom path saved.
        switch (position) {
            case 0:
                showToday();
                break;
            case 1:
                show7Days();
                break;
            case 2:
                show14Days();
                break;
            case 3:
                show30Days();
                break;
            case 4:
                show90Days();
                break;
            case 5:
                // With dailyMode 1 from an earlier confirm or cancel the stored range is shown
                // directly; otherwise the dialog asks for one.
                loadPreferences();
                if (dailyMode == 0) {
                    showCustomRangeDialog();
                } else {
                    showCustomRange();
                }
                return;
            default:
                return;
        }
        dailyMode = 0;
        savePreferences();
    }

    // Load stored date prefs
    private void loadPreferences() {
        // Missing keys give empty strings, which later fail to parse in parseAndFillRange.
        SharedPreferences pref = requireActivity().getSharedPreferences("daily", Context.MODE_PRIVATE);
        dailyMode = pref.getInt("dailyMode", 0);

        customStart = pref.getString("dailyStart", "");
        customEnd = pref.getString("dailyEnd", "");
        customSaveDay = pref.getString("dailySaveDay", "");
    }

    // Save date prefs
    private void savePreferences() {
        // Writes the custom strings too, so choosing a fixed period keeps the last custom range
        // for next time.
        SharedPreferences.Editor editor = requireActivity().getSharedPreferences("daily", Context.MODE_PRIVATE).edit();
        editor.putInt("dailyMode", dailyMode);
        editor.putString("dailyStart", customStart);
        editor.putString("dailyEnd", customEnd);
        editor.putString("dailySaveDay", customSaveDay);
        editor.apply();
    }

    // Show dialog to pick a custom date range (max 90 days)
    private void showCustomRangeDialog() {
        // Builds a dialog that cannot be dismissed by tapping outside; three text views hold the
        // start, end and save-end dates that confirm parses, and the pickers rewrite them on
        // change.
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        final View customView = getLayoutInflater().inflate(R.layout.customize_dialog_date, null);
        builder.setView(customView);
        final DatePicker startDPicker = customView.findViewById(R.id.datePicker_startDate);
        final DatePicker endDPicker = customView.findViewById(R.id.datePicker_endDate);
        final TextView startDTextView = customView.findViewById(R.id.textView_StartDate);
        final TextView endDTextView = customView.findViewById(R.id.textView_EndDate);
        final TextView daySendStartDate = customView.findViewById(R.id.textView_SendStartDate);
        final TextView daySendEndDate = customView.findViewById(R.id.textView_SendEndDate);
        final TextView daySaveEndDate = customView.findViewById(R.id.textView_SendSaveEndDate);
        final Button confirm = customView.findViewById(R.id.button_confirm);
        final Button cancel = customView.findViewById(R.id.button_cancel);
        GregorianCalendar gc = new GregorianCalendar();
        int sYear = gc.get(Calendar.YEAR);
        int sMonth = gc.get(Calendar.MONTH);
        int sDay = gc.get(Calendar.DAY_OF_MONTH);
        int eYear = gc.get(Calendar.YEAR);
        int eMonth = gc.get(Calendar.MONTH);
        // Defaults: start today, save-end tomorrow, end the day after. Day numbers are plain sums,
        // so on day 31 the end text reads day 33; SimpleDateFormat parses leniently by default and
        // rolls it into the next month.
        int eDay = gc.get(Calendar.DAY_OF_MONTH) + 2;
        int eSaveYear = gc.get(Calendar.YEAR);
        int eSaveMonth = gc.get(Calendar.MONTH);
        int eSaveDay = gc.get(Calendar.DAY_OF_MONTH) + 1;
        String DATE_FORMAT = "%04d-%02d-%02d";
        daySendStartDate.setText(String.format(Locale.KOREA, DATE_FORMAT, sYear, sMonth + 1, sDay));
        daySendEndDate.setText(String.format(Locale.KOREA, DATE_FORMAT, eYear, eMonth + 1, eDay));
        daySaveEndDate.setText(String.format(Locale.KOREA, DATE_FORMAT, eSaveYear, eSaveMonth + 1, eSaveDay));
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);

        startDPicker.init(sYear, sMonth, sDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Month is zero-based, so + 1 prints the calendar month.
                customStart = String.format(Locale.KOREA, DATE_FORMAT, year, monthOfYear + 1, dayOfMonth);
                daySendStartDate.setText(customStart);
            }
        });

        endDPicker.init(eSaveYear, eSaveMonth, eSaveDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The end text is the day after the picked save day; + 2 on the zero-based month
                // gives the next month. The last day of February rolls to day 1 of March: 28 in
                // common years, 29 in leap years (divisible by 4 but not 100, or by 400). Other
                // month ends print a day past the month, which lenient parsing rolls over.
                if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
                    if (dayOfMonth == 29 && monthOfYear == 1) {
                        customEnd = String.format(Locale.KOREA, DATE_FORMAT, year, monthOfYear + 2, 1);
                        customSaveDay = String.format(Locale.KOREA, DATE_FORMAT, year, monthOfYear + 1, dayOfMonth);
                    } else {
                        customEnd = String.format(Locale.KOREA, DATE_FORMAT, year, monthOfYear + 1, dayOfMonth + 1);
                        customSaveDay = String.format(Locale.KOREA, DATE_FORMAT, year, monthOfYear + 1, dayOfMonth);
                    }
                } else if ((monthOfYear == 1) && (dayOfMonth == 28)) {
                    customEnd = String.format(Locale.KOREA, DATE_FORMAT, year, monthOfYear + 2, 1);
                    customSaveDay = String.format(Locale.KOREA, DATE_FORMAT, year, monthOfYear + 1, dayOfMonth);
                } else {
                    customEnd = String.format(Locale.KOREA, DATE_FORMAT, year, monthOfYear + 1, dayOfMonth + 1);
                    customSaveDay = String.format(Locale.KOREA, DATE_FORMAT, year, monthOfYear + 1, dayOfMonth);
                }
                daySendEndDate.setText(customEnd);
                daySaveEndDate.setText(customSaveDay);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Date startDay = dateFormat.parse(daySendStartDate.getText().toString());
                    Date saveEndDay = dateFormat.parse(daySaveEndDate.getText().toString());
                    // Whole day count between start and save day, rounded as a clock change makes a
                    // day 23 or 25 hours; a negative value means the start is after the end.
                    long diffDays = Math.round((saveEndDay.getTime() - startDay.getTime()) / (60 * 60 * 1000 * 24.0));

                    // Start and save day the same gives 0 and is accepted; up to 90 days apart is
                    // accepted, while 91 brings a toast and the dialog stays open.
                    if (diffDays < 0) {
                        Toast.makeText(requireActivity(), getString(R.string.dialog_start_before), Toast.LENGTH_SHORT).show();
                    } else {
                        if (diffDays <= 90) {
                            // The text views, not the picker fields, are the source, so untouched
                            // pickers still give the defaults.
                            customStart = daySendStartDate.getText().toString();
                            customEnd = daySendEndDate.getText().toString();
                            customSaveDay = daySaveEndDate.getText().toString();
                            customDays = (int) diffDays;
                            showCustomRange();
                            dailyMode = 1;
                            savePreferences();
                            dialog.dismiss();
                        } else {
                            Toast.makeText(requireActivity(), getString(R.string.dialog_start_excess), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Cancel still switches to custom mode with whatever the custom fields hold,
                    // printing a trace if they are empty, then sets the spinner back to dailyPos,
                    // which reruns the listener when that position differs.
                    customDays = 2;
                    showCustomRange();
                    dailyMode = 1;
                    savePreferences();
                    dialog.dismiss();
                    periodSpinner.setSelection(dailyPos);
                } catch (Exception e) {
                }
            }
        });
        dialog.show();
    }

}
