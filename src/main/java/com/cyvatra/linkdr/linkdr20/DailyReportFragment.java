/*
 * Shows a fragment with a line chart of glucose readings over a chosen date range, picked from a
 * spinner in the action bar. onCreateView opens the database, reads the glucose unit and the
 * hyper/hypo limits, and sets up the left axis. Choosing a spinner item calls onPeriodSelected,
 * which sets the start and end dates (a preset span, or a custom range from a dialog and
 * SharedPreferences). loadDateRange then builds one x-axis label per day, loadReadings collects
 * the readings of each day as fractional day offsets, and drawChart renders them. The spinner
 * position and the custom range survive restarts through the stored preferences.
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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;
import com.cyvatra.linkdr.linkdr20.common.PreferenceHelper;
import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;

/**
 * Registered with MainActivity as its back handler in onAttach, so the activity routes back
 * presses to handleBack while this fragment is attached.
 */
public class DailyReportFragment extends Fragment implements MainActivity.BackHandler {
    /**
     * Opened in onCreateView and closed in onDestroyView, so it is only usable while the view
     * exists.
     */
    DatabaseHelper dbHelper;

    private LineChart chart;
    private Spinner periodSpinner;
    private TextView unitsText;
    private TextView dateText;

    /**
     * One "dd/MM" (or "MM/dd" in Korean) label per calendar day of the shown range; a label's
     * index is its x value on the chart.
     */
    private ArrayList<String> dateLabels;
    /**
     * X positions of the plotted readings: whole days since the range start plus a fraction for
     * the reading's order within its day. Kept in step with glucoseValues by index.
     */
    private ArrayList<Float> dayOffsets;
    /**
     * Y values of the plotted readings, in mg/dL or, when unitIndex is 1, in mmol/L with one
     * decimal.
     */
    private ArrayList<Float> glucoseValues;

    /**
     * Thresholds in mg/dL by default; configureAxisLeft divides them by 18 when the unit is
     * mmol/L, so loadGoals must reset them before each reconfiguration.
     */
    int hypoLimit = 70;
    int hyperLimit = 140;
    int minGoal = 80;
    int maxGoal = 130;
    int zeroLine = 0;
    /**
     * Holds the value of the last parsed reading; convertToMmol overwrites it with the converted
     * value before it is added to the list.
     */
    Float latestGlucose = 0.0f;

    /**
     * ISO "yyyy-MM-dd" bounds of the preset range: startDate is today minus an offset, endDate is
     * tomorrow, and todayDate is the last day whose readings are loaded.
     */
    private String startDate = "";
    private String endDate = "";
    private String todayDate = "";
    /**
     * 0 means mg/dL and 1 means mmol/L, as set by loadUnits; it picks the y-axis range and whether
     * readings and limits are converted.
     */
    int unitIndex = 0;

    String language = "";
    /**
     * Replaced with an "MM/dd" format by loadDates when the language is Korean, and stays replaced
     * afterwards.
     */
    SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");
    SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    // mode of filter range (0 : range (common, default), 1 : custom date range)
    private int rangeMode = 0;

    // variables for custom date setting
    private int dailyMode = 0;
    /**
     * Bounds of the custom range as ISO strings: customStart is the first day, customSaveDay the
     * chosen last day, and customEnd the day after it, which gives the chart one extra label as
     * the preset ranges do.
     */
    String customStart = "";
    String customEnd = "";
    String customSaveDay = "";
    /**
     * Span in days of the last custom range the dialog accepted; the cancel button sets it to 2.
     */
    int rangeDays = 0;
    /**
     * Spinner position that was stored before the current selection, so cancelling the custom
     * dialog can put the spinner back.
     */
    int lastPeriodPos;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper opened in onCreateView is released with the view.
        dbHelper.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is only created in onCreateOptionsMenu, so it can still be null on the first
        // resume.
        if (periodSpinner != null) {
            // Position 1 (last week) is used when no position has been stored yet.
            int selectedPeriod = PreferenceHelper.getInt(requireContext(), "DAILY_POS", 1);
            periodSpinner.setSelection(selectedPeriod);
        }
    }

    // configure the chart's appearance
    void configureChart() {
        // Called on every redraw from drawChart, so these settings are reapplied each time the
        // data changes.
        chart.setGridBackgroundColor(Color.WHITE);
        chart.setDrawGridBackground(false);
        chart.getDescription().setEnabled(false);
        chart.setDrawBorders(false);

        // disable all the gestures
        chart.setTouchEnabled(false);
        // With touch off, the chart is static and the fixed axis ranges set elsewhere always hold.
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setAvoidFirstLastClipping(true);

        // disable the y-axis on the right side
        chart.getAxisRight().setEnabled(false);

        // set the legend
        Legend legend = chart.getLegend();
        // Most of this legend setup has no visible effect, because drawChart disables the legend
        // right after calling this method.
        legend.setXEntrySpace(20f);
        legend.setTextSize(11f);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
    }

    void configureAxisLeft() {
        // configure the y-axis on the left side
        AxisBase axisLeft = chart.getAxisLeft();
        // Must run after loadUnits and loadGoals, since it reads unitIndex and the loaded
        // hyper/hypo limits.
        AxisBase axisRight = chart.getAxisRight();

        axisRight.setEnabled(false);
        axisLeft.enableGridDashedLine(10f, 0f, 0f);
        axisLeft.setGridColor(Color.rgb(213, 213, 213));
        // Fixed y ranges: 0 to 600 for mg/dL and 0 to 35 with 7 labels for mmol/L. An unknown
        // unitIndex leaves the axis to auto-scale.
        if(unitIndex == 0){
            axisLeft.setAxisMaximum(600f);
            axisLeft.setAxisMinimum(0f);
        }else if(unitIndex ==1){
            axisLeft.setAxisMaximum(35f);
            axisLeft.setAxisMinimum(0f);
            axisLeft.setLabelCount(7);
        }

        if (unitIndex == 1) {
            // Converts the integer limits in place, e.g. hyper 140 becomes 8 and hypo 70 becomes
            // 4, so calling this twice without loadGoals in between would divide them again.
            convertThresholdsToMmol();
        }


        // configure the hyper glycemia graph line
        LimitLine hyperLimitLine = new LimitLine(hyperLimit,"");
        hyperLimitLine.setLineWidth(1.0f);
        hyperLimitLine.enableDashedLine(2.0f, 0.0f, 0.0f);
        hyperLimitLine.setTextSize(10f);
        hyperLimitLine.setLineColor(Color.rgb(255, 18, 18));

        // configure hypo glycemia graph line
        LimitLine hypoLimitLine = new LimitLine(hypoLimit,"");
        hypoLimitLine.setLineWidth(1.0f);
        hypoLimitLine.enableDashedLine(2.0f, 0.0f, 0.0f);
        hypoLimitLine.setTextSize(10f);
        hypoLimitLine.setLineColor(Color.rgb(0, 84, 255));

        // Draws the limit lines under the reading line so they do not hide points.
        axisLeft.setDrawLimitLinesBehindData(true);

        // removing default grid lines
        axisLeft.removeAllLimitLines();

        // adding the above created lines as the limit lines for y-axis
        axisLeft.addLimitLine(hyperLimitLine);
        axisLeft.addLimitLine(hypoLimitLine);

    }

    void styleDataSet(LineDataSet dataset) {

        dataset.setLineWidth(2.0f);
        // A text size of 0 keeps the value labels of the points from showing.
        dataset.setValueTextSize(0f);
        dataset.setCircleRadius(5f);

    }

    void loadDates(Date startDate, Date endDate) {
        // Builds the labels for every day from startDate to endDate inclusive. For a preset week,
        // start is today minus 6 and end is tomorrow, which gives 8 labels (x from 0 to 7).
        dateLabels.clear();
        Date day = startDate;

        while (day.compareTo(endDate) <= 0) {
            // The format is swapped inside the loop, so Korean labels read month first, e.g.
            // "03/15" rather than "15/03".
            if (language.equals("ko")) {
                dayMonthFormat = new SimpleDateFormat("MM/dd");
            }
            String dayMonthStr = dayMonthFormat.format(day);
            dateLabels.add(dayMonthStr);

            // advance to the next day
            Calendar c = Calendar.getInstance();
            c.setTime(day);
            c.add(Calendar.DATE, 1);
            day = c.getTime();
        }

        // load main data into chart
        String readingsStart = "";
        String readingsEnd = "";
        // Readings stop at today for a preset and at the chosen last day for a custom range, one
        // day before the last label, so the final label is always empty space.
        switch (rangeMode) {
            // preset period
            case 0:
                readingsStart = this.startDate;
                readingsEnd = todayDate;
                break;
            // custom range
            case 1:
                readingsStart = customStart;
                readingsEnd = customSaveDay;
                break;
            default:
                // An unknown rangeMode leaves the labels built but loads no readings and does not
                // redraw the chart.
                return;
        }
        loadReadingsBetween(readingsStart, readingsEnd);
    }

    void loadDateRange(String startDateStr, String endDateStr) {
        // Turns the ISO strings into dates. An unparsable string is only logged, and the chart is
        // not redrawn.
        try {
            Date start = isoDateFormat.parse(startDateStr);
            Date end = isoDateFormat.parse(endDateStr);
            loadDates(start, end);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
    }

    private void drawChart() {
        // The label formatter below casts x to int, so x 0 to numDates-1 maps straight to
        // dateLabels; the minimum of -0.1 adds a little room at the left edge.
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setAxisMinimum(-0.1f);

        int numDates = dateLabels.size();

        xAxis.setAxisMaximum(numDates - 1);
        // At most 7 labels are shown, so a 90-day range shows only some of its dates.
        xAxis.setLabelCount(Math.min(numDates, 7));
        xAxis.setGranularity(1.0f);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // Values past the last label return null, so no text is drawn there.
                if (dateLabels.size() > (int) value) {
                    return dateLabels.get((int) value);
                } else {
                    return null;
                }
            }
            // no decimal digits needed
            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        xAxis.setGranularityEnabled(true);

        configureChart();

        LineData data = new LineData();

        List<Entry> values = new ArrayList<>();
        LineDataSet set = new LineDataSet(values, "Glucose");

        // With no readings the data holds no data set, so the chart draws only its axes and limit
        // lines.
        if (glucoseValues.size() != 0) {
            for (int i = 0; i < glucoseValues.size(); i++) {
                // Pairs the two lists by index, which relies on each accepted reading adding both
                // a value and an offset.
                values.add(new Entry(dayOffsets.get(i), glucoseValues.get(i)));
            }
            styleDataSet(set);
            data.addDataSet(set);
        }

        // Both the data and the chart are told of the change before invalidate, so the chart
        // recomputes its bounds from the new entries.
        data.notifyDataChanged();

        // hide legend
        chart.getLegend().setEnabled(false);

        chart.setData(data);
        chart.notifyDataSetChanged();

        chart.invalidate();
    }

    private void convertToMmol(float latestGlucose) {
        // Divides mg/dL by 18 and keeps one decimal: 100 gives 5.555..., times 10 is 55.55,
        // rounded to 56, so 5.6.
        this.latestGlucose = Math.round((latestGlucose / 18) * 10.0f) / 10.0f;
    }

    private void convertThresholdsToMmol() {
        // Rounded to whole numbers because the limits are ints: 140/18 = 7.78 becomes 8, and 70/18
        // = 3.89 becomes 4.
        hyperLimit = Math.round(hyperLimit / 18f);
        hypoLimit = Math.round(hypoLimit / 18f);
        zeroLine = Math.round(zeroLine / 18f);
    }

    private void loadReadings(Date startDate, Date endDate) {
        // Both lists are cleared together so that each entry index still refers to the same
        // reading after a reload.
        glucoseValues.clear();
        dayOffsets.clear();

        // indicate whether the cursor is empty or not
        Cursor cursor = dbHelper.getAllRecords();

        // The all-records cursor is only used to check that the table has any row (moveToFirst);
        // when it is null, the lists stay empty and the chart is drawn blank.
        if (cursor != null) {
            Date day = startDate;

            while (day.compareTo(endDate) <= 0) {
                String chosenDate = isoDateFormat.format(day);

                // get glucose values for chosen day
                Cursor dayRecords = dbHelper.getRecordsByDate(chosenDate);

                if (dayRecords != null) {
                    // The counters reset for each day, so the fractions below place readings
                    // inside their own day.
                    if (cursor.moveToFirst()) {
                        // the number of total data
                        int countTotal = 0;
                        // the number of current data
                        int count = 0;
                        while (dayRecords.moveToNext()) {
                            String saveGlucose = ""; //column 1 "saveGlucose"
                            String saveDate = ""; //column 2 "saveDate"
                            // Defaults to "4" so that a row without an event column is skipped
                            // like an event-4 row.
                            String saveEvent = "4";

                            int glucoseIndex = dayRecords.getColumnIndex("saveglucose");
                            if (glucoseIndex >= 0) {
                                saveGlucose = dayRecords.getString(glucoseIndex);
                            }

                            int dateIndex = dayRecords.getColumnIndex("savedate");
                            if (dateIndex >= 0) {
                                saveDate = dayRecords.getString(dateIndex);
                            }

                            int saveEventIndex = dayRecords.getColumnIndex("saveevent");
                            if (saveEventIndex >= 0) {
                                saveEvent = dayRecords.getString(saveEventIndex);
                            }

                            try {
                                if (!saveGlucose.isEmpty()) {
                                    // Only rows whose event is "1" are plotted; any other event
                                    // value, or an empty glucose string, is left out.
                                    if (!saveEvent.equals("4")) {
                                        if (saveEvent.equals("1")) {
                                            // countTotal is raised before the ratio is taken and
                                            // count after it, so readings of one day fall at
                                            // fractions 0/1, 1/2, 2/3...: 0.0, 0.5, 0.7 (0.667
                                            // rounded), 0.8, and so on.
                                            countTotal++;
                                            latestGlucose = Float.parseFloat(saveGlucose);
                                            // indicate whether the unit is mmol / L or not
                                            if (unitIndex == 1) {
                                                convertToMmol(latestGlucose);
                                            }
                                            glucoseValues.add(latestGlucose);
                                            if (!saveDate.isEmpty()) {
                                                // Offset in whole days from the range start; it is
                                                // rounded, so a day that is 23 or 25 hours long
                                                // does not shift the offset.
                                                float dateAsFloat = (float) Math.round((day.getTime() - startDate.getTime()) / 86400000.0);
                                                // Example: the second event-1 reading on the third
                                                // day of a range gets 2 + 0.5 = 2.5.
                                                float ratio = (float) count / countTotal;
                                                dateAsFloat += Math.round(ratio * 10.0f) / 10.0f;
                                                dayOffsets.add(dateAsFloat);
                                                count++;
                                            }
                                        }
                                    }
                                }
                            }catch (Exception e){
                            }
                        }
                    }
                    // Each day's cursor is closed once it is read, so open cursors do not pile up
                    // over a long range.
                    dayRecords.close();
                }
                // advance to the next day
                Calendar c = Calendar.getInstance();
                c.setTime(day);
                c.add(Calendar.DATE, 1);
                day = c.getTime();
            }

            cursor.close();
        }
        // draw the chart
        drawChart();
    }

    private void loadReadingsBetween(String startDateStr, String endDateStr) {
        try {
            // A bad date string is only logged; the lists then keep their previous contents and
            // the chart is not redrawn.
            Date start = isoDateFormat.parse(startDateStr);
            Date end = isoDateFormat.parse(endDateStr);
            loadReadings(start, end);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
    }

    private void setTodayDate() {
        Date date = new Date();
        // Uses the device's time zone and today's date in "yyyy-MM-dd", the same format the day
        // queries use.
        todayDate = isoDateFormat.format(date);
    }

    private void setEndDateTomorrow() {
        // Tomorrow becomes the last label of every preset range, which leaves one empty day at the
        // right of the chart.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(GregorianCalendar.DATE, 1);
        Date date = calendar.getTime();
        endDate = isoDateFormat.format(date);
    }

    private void setStartDateOffset(int days) {
        GregorianCalendar calendar = new GregorianCalendar();

        // A negative offset counts back from today, e.g. -6 gives a start six days back, so a week
        // covers 7 days through today.
        calendar.add(GregorianCalendar.DATE, 0 + days);
        Date date = calendar.getTime();
        startDate = isoDateFormat.format(date);
    }

    private void loadToday() {
        rangeMode = 0;
        // Today's range has two labels, today and tomorrow, with readings only for today.
        startDate = todayDate;
        loadDateRange(startDate, endDate);
    }

    private void loadLastMonth() {
        rangeMode = 0;
        // Today minus 29 gives 30 days of readings; the offsets -13 and -89 below likewise give 14
        // and 90 days.
        setStartDateOffset(-29);
        loadDateRange(startDate, endDate);
    }

    private void loadLastWeek() {
        rangeMode = 0;
        setStartDateOffset(-6);
        loadDateRange(startDate, endDate);
    }

    private void loadLast14Days() {
        rangeMode = 0;
        setStartDateOffset(-13);
        loadDateRange(startDate, endDate);
    }

    private void loadLast90Days() {
        rangeMode = 0;
        setStartDateOffset(-89);
        loadDateRange(startDate, endDate);
    }

    private void onPeriodSelected(int index) {
        // Positions follow the order of the "period" array: today, 7, 14, 30 and 90 days, then
        // custom at 5.
        switch (index) {
            case 0:
                loadToday();
                break;
            case 1:
                loadLastWeek();
                break;
            case 2:
                loadLast14Days();
                break;
            case 3:
                loadLastMonth();
                break;
            case 4:
                loadLast90Days();
                break;
            case 5:
                // The custom choice reads its saved state first: dailyMode 0 opens the dialog, and
                // 1 reloads the saved range without asking.
                loadPreferences();
                if (dailyMode == 0) {
                    showCustomDateDialog();
                } else {
                    loadCustomRange();
                }
                // Returns early so that dailyMode is not reset to 0 by the custom choice.
                return;
            default:
                return;
        }

        // Choosing any preset clears dailyMode, so the next custom choice opens the dialog again,
        // while the saved custom dates stay in place.
        dailyMode = 0;
        savePreferences();
    }


    // load custom date settings
    private void loadPreferences() {
        // Missing keys fall back to mode 0 and empty dates; an empty date later fails to parse, so
        // no readings are loaded.
        SharedPreferences prefs = requireActivity().getSharedPreferences("daily", Context.MODE_PRIVATE);
        dailyMode = prefs.getInt("dailyMode", 0);
        customStart = prefs.getString("dailyStart", "");
        customEnd = prefs.getString("dailyEnd", "");
        customSaveDay = prefs.getString("dailySaveDay", "");
    }

    // save custom date settings
    private void savePreferences() {
        SharedPreferences prefs = requireActivity().getSharedPreferences("daily", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("dailyMode", dailyMode);
        editor.putString("dailyStart", customStart);
        editor.putString("dailyEnd", customEnd);
        editor.putString("dailySaveDay", customSaveDay);
        // apply() writes in the background, and the values in memory are already updated for this
        // session.
        editor.apply();
    }

    private void showCustomDateDialog() {
        androidx.appcompat.app.AlertDialog.Builder builderDate = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.customize_dialog_date, null);
        builderDate.setView(dialogView);

        DatePicker datePickerStart = dialogView.findViewById(R.id.datePicker_startDate);
        DatePicker datePickerEnd = dialogView.findViewById(R.id.datePicker_endDate);
        TextView textViewStart = dialogView.findViewById(R.id.textView_StartDate);
        TextView textViewEnd = dialogView.findViewById(R.id.textView_EndDate);
        TextView textViewSendStart = dialogView.findViewById(R.id.textView_SendStartDate);
        TextView textViewSendEnd = dialogView.findViewById(R.id.textView_SendEndDate);
        TextView textViewSaveEnd = dialogView.findViewById(R.id.textView_SendSaveEndDate);
        Button buttonOkay = dialogView.findViewById(R.id.button_confirm);
        Button buttonCancel = dialogView.findViewById(R.id.button_cancel);

        GregorianCalendar gregorianCalendar = new GregorianCalendar();

        int daySelectedStart = gregorianCalendar.get(GregorianCalendar.DAY_OF_MONTH);
        int monthSelectedStart = gregorianCalendar.get(GregorianCalendar.MONTH);
        int yearSelectedStart = gregorianCalendar.get(GregorianCalendar.YEAR);
        // The initial end text is today plus 2 and the initial last day is today plus 1; the day
        // number is added without rolling over the month.
        int daySelectedEnd = gregorianCalendar.get(GregorianCalendar.DAY_OF_MONTH) + 2;
        int monthSelectedEnd = gregorianCalendar.get(GregorianCalendar.MONTH);
        int yearSelectedEnd = gregorianCalendar.get(GregorianCalendar.YEAR);
        int daySelectedSaveEnd = gregorianCalendar.get(GregorianCalendar.DAY_OF_MONTH) + 1;
        int monthSelectedSaveEnd = gregorianCalendar.get(GregorianCalendar.MONTH);
        int yearSelectedSaveEnd = gregorianCalendar.get(GregorianCalendar.YEAR);

        // The fixed locale keeps the digits ASCII, so isoDateFormat can parse the text when OK is
        // pressed.
        textViewSendStart.setText(String.format(Locale.KOREA, "%04d-%02d-%02d", yearSelectedStart, monthSelectedStart + 1, daySelectedStart));
        textViewSendEnd.setText(String.format(Locale.KOREA, "%04d-%02d-%02d", yearSelectedEnd, monthSelectedEnd + 1, daySelectedEnd));
        textViewSaveEnd.setText(String.format(Locale.KOREA, "%04d-%02d-%02d", yearSelectedSaveEnd, monthSelectedSaveEnd + 1, daySelectedSaveEnd));

        final androidx.appcompat.app.AlertDialog alertDialogDate = builderDate.create();
        // Not cancelable, so the dialog only closes through the OK or cancel button.
        alertDialogDate.setCancelable(false);

        datePickerStart.init(yearSelectedStart, monthSelectedStart, daySelectedStart, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                // Updates the start at once; it only takes effect when OK is pressed, which reads
                // the shown text.
                customStart = (String.format(Locale.KOREA, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
                textViewSendStart.setText(customStart);

            }
        });

        datePickerEnd.init(yearSelectedSaveEnd, monthSelectedSaveEnd, daySelectedSaveEnd, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                // customEnd is meant to be the day after the chosen day; in February the day after
                // the last day (29 in leap years, 28 otherwise) is written as the 1st of March.
                if ((year % 4 == 0 && !(year % 100 == 0)) || (year % 400 == 0)) {
                    if(month == 1 && dayOfMonth == 29){
                        customEnd = (String.format(Locale.KOREA, "%04d-%02d-%02d", year, month + 2, 1));
                        customSaveDay = (String.format(Locale.KOREA, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
                    }else{
                        customEnd = (String.format(Locale.KOREA, "%04d-%02d-%02d", year, month + 1, dayOfMonth + 1));
                        customSaveDay = (String.format(Locale.KOREA, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
                    }

                } else {
                    if(month == 1 && dayOfMonth == 28){
                        customEnd = (String.format(Locale.KOREA, "%04d-%02d-%02d", year, month + 2, 1));
                        customSaveDay = (String.format(Locale.KOREA, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
                    }else{
                        customEnd = (String.format(Locale.KOREA, "%04d-%02d-%02d", year, month + 1, dayOfMonth + 1));
                        customSaveDay = (String.format(Locale.KOREA, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
                    }

                }
                textViewSendEnd.setText(customEnd);
                textViewSaveEnd.setText(customSaveDay);

            }
        });

        buttonOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // The start and the chosen last day are both read from the text views, which
                    // hold today and today plus one until a picker changes them.
                    Date startDay = isoDateFormat.parse(textViewSendStart.getText().toString());
                    Date saveEndDay = isoDateFormat.parse(textViewSaveEnd.getText().toString());
                    // Span in whole days from start to the chosen end day, rounded as a clock
                    // change makes a day 23 or 25 hours. It must be between 0 and 90; otherwise a
                    // toast is shown and the dialog stays open.
                    long diff = Math.round((saveEndDay.getTime() - startDay.getTime()) / (1000 * 60 * 60 * 24.0));

                    // Example: a start on the 1st and an end on the 31st of the same month give
                    // 30, which is accepted; an end before the start gives a negative span.
                    if(diff < 0){
                        Toast.makeText(requireActivity(), getString(R.string.dialog_start_before), Toast.LENGTH_SHORT).show();
                    } else if(diff > 90){
                        Toast.makeText(requireActivity(), getString(R.string.dialog_start_excess), Toast.LENGTH_SHORT).show();
                    } else {
                        customStart = textViewSendStart.getText().toString();
                        customEnd = textViewSendEnd.getText().toString();
                        customSaveDay = textViewSaveEnd.getText().toString();
                        rangeDays = (int) diff;
                        // The range is drawn before dailyMode becomes 1 and is saved, so the next
                        // custom choice reuses it without the dialog.
                        loadCustomRange();
                        dailyMode = 1;
                        savePreferences();
                        alertDialogDate.dismiss();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // Cancel still switches to custom mode and redraws with the customStart and
                    // customEnd held at that point, the values read by loadPreferences unless a
                    // picker has changed them.
                    rangeDays = 2;
                    loadCustomRange();
                    dailyMode = 1;
                    savePreferences();
                    alertDialogDate.dismiss();
                    // Restores the spinner to the item chosen before custom, which runs that
                    // item's load through the selection listener.
                    periodSpinner.setSelection(lastPeriodPos);
                } catch (Exception e) {
                }
            }
        });

        alertDialogDate.show();

    }

    private void loadCustomRange() {
        // Custom mode makes loadDates read readings from customStart to customSaveDay, while
        // labels run to customEnd.
        rangeMode = 1;
        loadDateRange(customStart, customEnd);
    }

    private void loadGoals() {
        // When the table is missing or empty, the defaults set just below stay in effect.
        boolean tableExists = dbHelper.hasGoalTable();
        // The defaults again: a view made again may hold them already converted to mmol/L.
        hyperLimit = 140;
        hypoLimit = 70;
        if (tableExists) {
            if (dbHelper.getGoalCount() != 0) {
                Cursor cursor = dbHelper.getGoals();
                if (cursor != null) {
                    String minGoal_String = "";
                    String maxGoal_String = "";
                    String hyperGlucose_String = "";
                    String hypoGlucose_String = "";

                    // Only the first goal row is read; a missing column leaves its string empty,
                    // which picks the default below.
                    if (cursor.moveToFirst()) {

                        int minGoalIndex = cursor.getColumnIndex("minglucosegoal");
                        if (minGoalIndex >= 0) {
                            minGoal_String = cursor.getString(minGoalIndex);
                        }

                        int maxGoalIndex = cursor.getColumnIndex("maxglucosegoal");
                        if (maxGoalIndex >= 0) {
                            maxGoal_String = cursor.getString(maxGoalIndex);
                        }

                        int hyperIndex = cursor.getColumnIndex("hyperglucose");
                        if (hyperIndex >= 0) {
                            hyperGlucose_String = cursor.getString(hyperIndex);
                        }

                        int hypoIndex = cursor.getColumnIndex("hypoglucose");
                        if (hypoIndex >= 0) {
                            hypoGlucose_String = cursor.getString(hypoIndex);
                        }
                    }
                    if (hyperGlucose_String.isEmpty()) {
                        hyperLimit = 140;
                    } else {
                        // Stored values are parsed as decimals and rounded to ints, e.g. "180.6"
                        // gives 181.
                        hyperLimit = (int) Math.round(Double.parseDouble(hyperGlucose_String));
                    }
                    if (hypoGlucose_String.isEmpty()) {
                        hypoLimit = 70;
                    } else {
                        hypoLimit = (int) Math.round(Double.parseDouble(hypoGlucose_String));
                    }

                    if (maxGoal_String.isEmpty()) {
                        maxGoal = 130;
                    } else {
                        maxGoal = (int) Math.round(Double.parseDouble(maxGoal_String));
                    }
                    if (minGoal_String.isEmpty()) {
                        minGoal = 80;
                    } else {
                        minGoal = (int) Math.round(Double.parseDouble(minGoal_String));
                    }

                    cursor.close();
                }

            }
        }
    }

    private void loadUnits() {
        try {
            // Falls back to "mg/dL" for the label when the unit column is missing from the
            // returned row.
            String glucoseUnitString = "mg/dL";
            boolean tableExists = dbHelper.hasUnitsTable();
            if (tableExists) {
                Cursor cursor = dbHelper.getUnits();
                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex("glucoseunits");
                        if (columnIndex >= 0) {
                            glucoseUnitString = cursor.getString(columnIndex);
                        }
                        // A value other than the two known strings leaves unitIndex as it was,
                        // while the label still shows that value.
                        if (glucoseUnitString.equals("mg/dL")) {
                            // user chose the standard glucose units (mg/dL)
                            unitIndex = 0;
                        } else if (glucoseUnitString.equals("mmol/L")) {
                            //  user chose the glucose units in mmol / L
                            unitIndex = 1;
                        }
                    } else {

                        // user didn't choose, set default units of  glucose (mg/dL)
                        unitIndex = 0;
                    }
                    cursor.close();
                } else {
                    // no cursor; set default units of  glucose (mg/dL)
                    unitIndex = 0;
                }
            } else {
                // Without a units table the label is blank and unitIndex keeps its current value,
                // 0 on a new fragment.
                glucoseUnitString = "";
            }
            unitsText.setText(glucoseUnitString);
        } catch (SQLException e) {
            // A database error leaves unitIndex and the label unchanged.
            System.out.println("Get Units of value Fail");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //  register this fragment as the activity's back-press handler
        ((MainActivity) context).setBackHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //  the main aim to call this to is tell android that our
        //  Fragment class has its own menu that should be added
        //  to the action bar (overflow menu)
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu of the host first so that only this fragment's spinner item is shown.
        menu.clear();
        inflater.inflate(R.menu.actionbar_spinner, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem spinnerItem = menu.findItem(R.id.spinner);
        periodSpinner = (Spinner) spinnerItem.getActionView();

        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.period, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(adapter);
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The previously stored position is read before the new one is stored, so
                // lastPeriodPos keeps the earlier choice; position itself is only the fallback
                // when nothing was stored.
                lastPeriodPos = PreferenceHelper.getInt(requireContext(), "DAILY_POS", position);
                PreferenceHelper.putInt(requireContext(), "DAILY_POS", position);
                // Every selection reloads and redraws the chart for the chosen period.
                onPeriodSelected(position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Setting the stored position triggers the listener above, which draws the first chart;
        // views and dates from onCreateView must be ready by then.
        int selectedPeriod = PreferenceHelper.getInt(requireContext(), "DAILY_POS", 1);
        periodSpinner.setSelection(selectedPeriod);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView;
        rootView = (ViewGroup) inflater.inflate(R.layout.report_daily_empty, container, false);

        // The language picks the label format in loadDates.
        language = LanguageUtil.getLanguage(requireContext());
        dbHelper = new DatabaseHelper(requireActivity());
        dbHelper.open();

        unitsText = rootView.findViewById(R.id.daily_empty_units);
        dateText = rootView.findViewById(R.id.daily_empty_date);

        // find the line graph
        chart = (LineChart) rootView.findViewById(R.id.daily_empty_line);

        // assign all the data arrays
        dateLabels = new ArrayList<String>();
        dayOffsets = new ArrayList<Float>();
        glucoseValues = new ArrayList<Float>();

        // Order matters: the unit and goals must be loaded before configureAxisLeft converts the
        // limits, and the dates must be set before the spinner triggers the first load.
        loadUnits();
        loadGoals();
        setTodayDate();
        setEndDateTomorrow();
        configureAxisLeft();

        return rootView;
    }

    @Override
    public void handleBack() {
        try {
            MainActivity mMainActivity = (MainActivity) requireActivity();
            // Unregisters first, so later back presses reach the activity's default handling.
            mMainActivity.setBackHandler(null);

            androidx.fragment.app.FragmentManager fm = mMainActivity.getSupportFragmentManager();
            // Pops only when there is an entry, which avoids popping an empty back stack.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
