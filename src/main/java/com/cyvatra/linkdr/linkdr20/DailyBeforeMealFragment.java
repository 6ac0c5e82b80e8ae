/*
 * Plots on a line chart the glucose readings stored with event code "2" over a chosen span of
 * days, with a red limit line at the high threshold and a blue one at the low threshold. A spinner
 * in the options menu offers today, the last 7, 14, 30 or 90 days, or a custom range. Each choice
 * sets startDate or the custom fields and calls loadDateRange, which builds one axis label per
 * day; loadReadingsBetween and queryReadings then gather x/y points, and updateChart draws them.
 * onCreateView must run first: it opens the database helper, reads the unit and thresholds, sets
 * today and tomorrow, and fixes the left axis before the spinner fires its first selection. The
 * custom range and whether to reuse it are kept in the "daily" SharedPreferences file, and the
 * last spinner position is kept under "DAILY_POS".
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
 * onAttach registers this fragment with MainActivity as its back handler; handleBack removes that
 * registration again and pops one back-stack entry.
 */
public class DailyBeforeMealFragment extends Fragment implements MainActivity.BackHandler{

    private LineChart chart;
    private TextView unitsText, dateText;
    private Spinner periodSpinner;

    /**
     * Opened in onCreateView and closed in onDestroyView, so it can only be used while the view
     * exists.
     */
    DatabaseHelper dbHelper ;

    /**
     * yValues and xValues are parallel lists, where index i of each forms one chart point;
     * queryReadings clears and refills both.
     */
    private ArrayList<Float> yValues;
    private ArrayList<Float> xValues;

    /**
     * Holds one label per day of the shown range; updateChart sets the x-axis maximum from its
     * size, and x value n shows label n.
     */
    private ArrayList<String> dateLabels;

    /**
     * These thresholds are in mg/dL until configureLeftAxis converts them to whole mmol/L;
     * loadGoals overwrites them from the goal row.
     */
    int hypoGlucose = 70;
    int hyperGlucose = 140;
    int minGoal = 80;
    int maxGoal = 130;
    int glucoseBaseline = 0;
    /**
     * Holds the DAILY_POS value saved before the latest spinner choice; Cancel in the custom
     * dialog returns the spinner to it.
     */
    int spinnerPosition;

    /**
     * Scratch value shared by queryReadings and convertToMmol: it holds the parsed reading, and in
     * mmol mode it is replaced by the converted value before being plotted.
     */
    Float lastGlucose = 0f;

    /**
     * prepareDateLabels uses this mode to pick the reading range: startDate to todayDate for 0, or
     * customStart to customSaveDay for 1.
     */
    private int periodMode = 0;          // 0 = date range, 1 = custom
    private int dailyMode = 0;         // 0 = ask for a custom range, 1 = use the saved one

    /**
     * These are yyyy-MM-dd strings. For the preset periods, labels run from startDate to endDate,
     * which is tomorrow, while readings run from startDate to todayDate.
     */
    private String startDate = "";
    private String endDate = "";
    private String todayDate = "";

    /**
     * Set by loadUnits to 0 for "mg/dL" or 1 for "mmol/L"; it chooses the axis range, whether the
     * thresholds are converted, and whether each reading is divided by 18.
     */
    int glucoseUnitMode = 0;

    String languageCode = "";

    /**
     * dateFormat gives the axis labels and is replaced by "MM/dd" for Korean; isoDateFormat reads
     * and writes the stored dates and the database query dates.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM");
    SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * customStart is the first day and customSaveDay the last day with readings; customEnd is the
     * day after customSaveDay and ends the label range. customDays is the day count set by the
     * dialog buttons.
     */
    String customStart = "", customEnd = "", customSaveDay = "";
    int customDays = 0;

    //============= Here define function of DailyBeforeMealFragment start =============================

    private void convertToMmol(float glucose) {
        // Divides by 18 and rounds to one decimal: 100 gives 5.555, then 55.55 rounds to 56, so
        // the result is 5.6; 126 gives 7.0.
        float mmolValue = glucose / 18f;
        lastGlucose = Math.round(mmolValue * 10f) / 10f;
      }

    private void convertThresholdsToMmol() {
        // Rounds to whole numbers, so 140 gives 7.78 and becomes 8, 70 gives 3.89 and becomes 4,
        // and a baseline of 0 stays 0. Each call divides again, so it must not run twice on the
        // same values.
        hyperGlucose = Math.round(hyperGlucose / 18f);
        hypoGlucose = Math.round(hypoGlucose / 18f);
        glucoseBaseline = Math.round(glucoseBaseline / 18f);
    }

    /**
     * Reads the custom-range state written by saveDailyPrefs; with no saved file, the mode is 0
     * (ask) and the three dates are empty strings.
     */
    private void loadDailyPrefs() {
        SharedPreferences prefs =
                requireActivity().getSharedPreferences(
                        "daily",
                        Context.MODE_PRIVATE
                );
        dailyMode = prefs.getInt("dailyMode", 0);
        customStart = prefs.getString("dailyStart", "");
        customEnd = prefs.getString("dailyEnd", "");
        customSaveDay = prefs.getString("dailySaveDay", "");
    }

    /**
     * Lets the user pick a custom range of up to 90 days. The start picker sets customStart, and
     * the end picker sets customSaveDay and the following day in customEnd; the text views mirror
     * these values, and Confirm reads them back from the text views.
     */
    private void showCustomDateDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
        final View dLayout =
                getLayoutInflater().inflate(R.layout.customize_dialog_date, null);
        builder.setView(dLayout);

        final DatePicker startDatePicker =
                dLayout.findViewById(R.id.datePicker_startDate);
        final DatePicker endDatePicker =
                dLayout.findViewById(R.id.datePicker_endDate);
        final TextView startDateView =
                dLayout.findViewById(R.id.textView_StartDate);
        final TextView endDateView =
                dLayout.findViewById(R.id.textView_EndDate);
        final TextView sendStartDate =
                dLayout.findViewById(R.id.textView_SendStartDate);
        final TextView sendEndDate =
                dLayout.findViewById(R.id.textView_SendEndDate);
        final TextView sendSaveEndDate =
                dLayout.findViewById(R.id.textView_SendSaveEndDate);
        final Button confirmButton =
                dLayout.findViewById(R.id.button_confirm);
        final Button cancelButton =
                dLayout.findViewById(R.id.button_cancel);
        // Sets the starting texts from today's date by adding to the day of the month: on
        // 2024-05-10 the start is 2024-05-10, the shown end is 2024-05-12 and the save day is
        // 2024-05-11.
        GregorianCalendar calendar = new GregorianCalendar();
        final int startYear = calendar.get(Calendar.YEAR);
        final int startMonth = calendar.get(Calendar.MONTH);
        final int startDay = calendar.get(Calendar.DAY_OF_MONTH);
        int sendEndYear = calendar.get(Calendar.YEAR);
        int sendEndMonth = calendar.get(Calendar.MONTH);
        int sendEndDay = calendar.get(Calendar.DAY_OF_MONTH) + 2;
        int saveEndYear = calendar.get(Calendar.YEAR);
        int saveEndMonth = calendar.get(Calendar.MONTH);
        int saveEndDay = calendar.get(Calendar.DAY_OF_MONTH) + 1;
        // Uses Locale.KOREA with zero padding so the text has ASCII digits in yyyy-MM-dd form and
        // isoDateFormat can parse it. Month is 0-based, hence the +1.
        sendStartDate.setText(
                String.format(
                        Locale.KOREA,
                        "%04d-%02d-%02d",
                        startYear,
                        startMonth + 1,
                        startDay
                )
        );

        sendEndDate.setText(
                String.format(
                        Locale.KOREA,
                        "%04d-%02d-%02d",
                        sendEndYear,
                        sendEndMonth + 1,
                        sendEndDay
                )
        );
        sendSaveEndDate.setText(
                String.format(
                        Locale.KOREA,
                        "%04d-%02d-%02d",
                        saveEndYear,
                        saveEndMonth + 1,
                        saveEndDay
                )
        );
        // Not cancelable, so only Confirm, after a valid range, or Cancel closes the dialog.
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        // The start picker opens on today. Its listener writes customStart directly, so
        // customStart has changed even if the user later presses Cancel.
        startDatePicker.init(
                startYear,
                startMonth,
                startDay,
                new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(
                            DatePicker view,
                            int year,
                            int monthOfYear,
                            int dayOfMonth
                    ) {

                        customStart = String.format(
                                Locale.KOREA,
                                "%04d-%02d-%02d",
                                year,
                                monthOfYear + 1,
                                dayOfMonth
                        );
                        sendStartDate.setText(customStart);
                    }
                }
        );
        // The end picker opens on the save day. Each change stores the picked day as customSaveDay
        // and the day after it as customEnd.
        endDatePicker.init(
                saveEndYear,
                saveEndMonth,
                saveEndDay,
                new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(
                            DatePicker view,
                            int year,
                            int monthOfYear,
                            int dayOfMonth
                    ) {
                        // && binds tighter than ||, which gives the Gregorian rule: 2024 and 2000
                        // are leap years, and 1900 is not.
                        boolean isLeapYear = (year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0);
                        if(isLeapYear) {
                            // The last day of February rolls customEnd over to March 1, so
                            // 2024-02-29 and 2023-02-28 both give an end of 03-01, while
                            // customSaveDay keeps the picked day.
                            if (monthOfYear == 1 && dayOfMonth == 29) {
                                customEnd = String.format(
                                        Locale.KOREA,
                                        "%04d-%02d-%02d",
                                        year,
                                        monthOfYear + 2,
                                        1
                                );
                                customSaveDay = String.format(
                                        Locale.KOREA,
                                        "%04d-%02d-%02d",
                                        year,
                                        monthOfYear + 1,
                                        dayOfMonth
                                );
                            } else {
                                // Any other day uses the next day of the month as customEnd; for
                                // example, 2024-05-11 gives 2024-05-12.
                                customEnd = String.format(
                                        Locale.KOREA,
                                        "%04d-%02d-%02d",
                                        year,
                                        monthOfYear + 1,
                                        dayOfMonth + 1
                                );
                                customSaveDay = String.format(
                                        Locale.KOREA,
                                        "%04d-%02d-%02d",
                                        year,
                                        monthOfYear + 1,
                                        dayOfMonth
                                );
                            }
                        } else{
                            if (monthOfYear == 1 && dayOfMonth == 28) {
                                customEnd = String.format(
                                        Locale.KOREA,
                                        "%04d-%02d-%02d",
                                        year,
                                        monthOfYear + 2,
                                        1
                                );
                                customSaveDay = String.format(
                                        Locale.KOREA,
                                        "%04d-%02d-%02d",
                                        year,
                                        monthOfYear + 1,
                                        dayOfMonth
                                );
                            }else {
                            customEnd = String.format(
                                    Locale.KOREA,
                                    "%04d-%02d-%02d",
                                    year,
                                    monthOfYear + 1,
                                    dayOfMonth + 1
                            );
                            customSaveDay = String.format(
                                    Locale.KOREA,
                                    "%04d-%02d-%02d",
                                    year,
                                    monthOfYear + 1,
                                    dayOfMonth
                            );
                            }
                        }
                        sendEndDate.setText(customEnd);
                        sendSaveEndDate.setText(customSaveDay);

                    }
                }
        );
        confirmButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Parses the text views rather than the fields, so the starting texts
                            // count when a picker was never moved.
                            Date start =
                                    isoDateFormat.parse(
                                            sendStartDate.getText().toString()
                                    );
                            Date end =
                                    isoDateFormat.parse(
                                            sendSaveEndDate.getText().toString()
                                    );
                            // Whole days between start and the save day, rounded as a clock
                            // change makes a day 23 or 25 hours. For example 2024-01-01 to
                            // 2024-01-03 gives 2. Negative values are rejected, and values up to
                            // 90 are accepted.
                            long diff = Math.round(
                                    (end.getTime() - start.getTime())
                                            / (1000 * 60 * 60 * 24.0));
                            // A save day before the start shows a toast and leaves the dialog open
                            // with nothing stored.
                            if (diff < 0) {
                                Toast.makeText(
                                        requireActivity(),
                                        getString(
                                                R.string.dialog_start_before
                                        ),
                                        Toast.LENGTH_SHORT
                                ).show();
                                return;
                            }
                            // A span over 90 days also shows a toast and keeps the dialog open.
                            if (diff > 90) {
                                Toast.makeText(
                                        requireActivity(),
                                        getString(
                                                R.string.dialog_start_excess
                                        ),
                                        Toast.LENGTH_SHORT
                                ).show();
                            } else {
                                // Copies the checked texts into the custom fields before loading,
                                // so loadCustomPeriod and saveDailyPrefs both use the accepted
                                // range.
                                customStart =
                                        sendStartDate
                                                .getText()
                                                .toString();
                                customEnd =
                                        sendEndDate
                                                .getText()
                                                .toString();
                                customSaveDay =
                                        sendSaveEndDate
                                                .getText()
                                                .toString();
                                customDays = (int) diff;
                                // Draws the range, then saves dailyMode 1, so the next choice of
                                // the custom item reuses this range without showing the dialog.
                                loadCustomPeriod();
                                dailyMode = 1;
                                saveDailyPrefs();
                                dialog.dismiss();
                            }
                        }
                        catch (ParseException e) {
                            // A text that does not parse is only logged, and the dialog stays
                            // open.
                            e.printStackTrace();
                        }
                    }
                }
        );
        cancelButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {

                            // Cancel draws whatever the custom fields hold, either values loaded
                            // from prefs or values changed by the pickers. If both are still
                            // empty, loadDateRange only logs a parse failure.
                            customDays = 2;

                            loadCustomPeriod();
                            dailyMode = 1;
                            saveDailyPrefs();
                            dialog.dismiss();
                            // Returns the spinner to the position saved before custom was chosen.
                            // If that position differs, the listener loads that period and
                            // onPeriodSelected saves dailyMode 0 again.
                            periodSpinner.setSelection(spinnerPosition);

                        } catch (Exception ignored) {
                        }
                    }
                }
        );
        dialog.show();
    }

    /**
     * Sets periodMode first, because prepareDateLabels reads it to choose
     * customStart..customSaveDay as the reading range.
     */
    private void loadCustomPeriod() {
        periodMode = 1;
        loadDateRange(customStart, customEnd);
    }

    /**
     * Computes tomorrow from the clock, for example 2024-05-11 on 2024-05-10; the label range ends
     * on this day, one slot after today.
     */
    private void setEndDateTomorrow() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, 1);
        Date date = cal.getTime();
        endDate = isoDateFormat.format(date);
    }

    /**
     * Gives two labels, today and tomorrow, with readings from today only.
     */
    private void loadToday() {
        periodMode = 0;
        startDate = todayDate;
        loadDateRange(startDate, endDate);
    }

    /**
     * An offset of -6 covers 7 days including today: on 2024-05-10 the start is 2024-05-04, giving
     * 8 labels through 2024-05-11 and readings through 2024-05-10.
     */
    private void loadLast7Days() {
        periodMode = 0;
        shiftStartDate(-6);
        loadDateRange(startDate, endDate);
    }

    private void loadLast14Days() {
        periodMode = 0;
        shiftStartDate(-13);
        loadDateRange(startDate, endDate);
    }

    private void loadLast30Days() {
        periodMode = 0;
        shiftStartDate(-29);
        loadDateRange(startDate, endDate);
    }

    private void loadLast90Days() {
        periodMode = 0;
        shiftStartDate(-89);
        loadDateRange(startDate, endDate);
    }

    /**
     * Offsets the current clock time by the given number of days and keeps only the yyyy-MM-dd
     * part as startDate.
     */
    private void shiftStartDate(int days) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, days);
        Date date = cal.getTime();
        startDate = isoDateFormat.format(date);
    }

    /**
     * Positions 0 to 4 are preset spans ending today and position 5 is the custom range; any other
     * position does nothing.
     */
    private void onPeriodSelected(int position) {
        switch (position) {
            case 0:
                loadToday();
                break;
            case 1:
                loadLast7Days();
                break;
            case 2:
                loadLast14Days();
                break;
            case 3:
                loadLast30Days();
                break;
            case 4:
                loadLast90Days();
                break;
            case 5:
                loadDailyPrefs();
                // dailyMode 0 asks for a new range in the dialog; dailyMode 1 redraws the saved
                // one at once.
                if (dailyMode == 0) {
                    showCustomDateDialog();
                } else {
                    loadCustomPeriod();
                }
                // Returns before the reset below, so choosing custom keeps its stored mode.
                return;
            default:
                return;
        }
        // Any preset clears dailyMode but keeps the stored custom dates, so choosing custom later
        // opens the dialog again.
        dailyMode = 0;
        saveDailyPrefs();
    }

    /**
     * Writes all four keys in one editor; apply updates the in-memory values at once and writes to
     * disk in the background.
     */
    private void saveDailyPrefs() {
        SharedPreferences prefs =
                requireActivity().getSharedPreferences(
                        "daily",
                        Context.MODE_PRIVATE
                );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("dailyMode", dailyMode);
        editor.putString("dailyStart", customStart);
        editor.putString("dailyEnd", customEnd);
        editor.putString("dailySaveDay", customSaveDay);
        editor.apply();
    }

    /**
     * Keeps the defaults of 70, 140, 80 and 130 when there is no goal row; 70 and 140 are set
     * again first, as a view made again may hold them already converted to mmol/L. A missing
     * column or an empty value falls back to the same defaults, and decimal strings are rounded,
     * so "139.6" becomes 140.
     */
    private void loadGoals() {
        hypoGlucose = 70;
        hyperGlucose = 140;
        if (!dbHelper.hasGoalTable()) {
            return;
        }

        if (dbHelper.getGoalCount() == 0) {
            return;
        }

        // Only the first row of the goal cursor is read.
        Cursor cursor = dbHelper.getGoals();

        if (cursor != null) {

            String minGoalValue = "";
            String maxGoalValue = "";
            String hyperGlucoseValue = "";
            String hypoGlucoseValue = "";

            if (cursor.moveToFirst()) {

                int minGoalIndex = cursor.getColumnIndex("minglucosegoal");
                if (minGoalIndex >= 0) minGoalValue = cursor.getString(minGoalIndex);
                int maxGoalIndex = cursor.getColumnIndex("maxglucosegoal");
                if (maxGoalIndex >= 0) maxGoalValue = cursor.getString(maxGoalIndex);
                int hyperIndex = cursor.getColumnIndex("hyperglucose");
                if (hyperIndex >= 0) hyperGlucoseValue = cursor.getString(hyperIndex);
                int hypoIndex = cursor.getColumnIndex("hypoglucose");
                if (hypoIndex >= 0) hypoGlucoseValue = cursor.getString(hypoIndex);
            }

            // A value that is not a number makes Double.parseDouble throw NumberFormatException,
            // which this method does not catch.
            hyperGlucose =
                    hyperGlucoseValue.isEmpty()
                            ? 140
                            : (int) Math.round(
                            Double.parseDouble(
                                    hyperGlucoseValue
                            )
                    );
            hypoGlucose =
                    hypoGlucoseValue.isEmpty()
                            ? 70
                            : (int) Math.round(
                            Double.parseDouble(
                                    hypoGlucoseValue
                            )
                    );
            maxGoal =
                    maxGoalValue.isEmpty()
                            ? 130
                            : (int) Math.round(
                            Double.parseDouble(
                                    maxGoalValue
                            )
                    );
            minGoal =
                    minGoalValue.isEmpty()
                            ? 80
                            : (int) Math.round(
                            Double.parseDouble(
                                    minGoalValue
                            )
                    );
            cursor.close();
        }
    }

    /**
     * Sets glucoseUnitMode and the unit label. It must run before configureLeftAxis and before any
     * query, because both depend on the mode.
     */
    private void loadUnits() {

        try {
            String unitText = "mg/dL";
            if (dbHelper.hasUnitsTable()) {
                Cursor cursor =
                        dbHelper.getUnits();

                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        int i = cursor.getColumnIndex("glucoseunits");
                        if (i >= 0) {
                            unitText = cursor.getString(i);
                        }

                        // A unit text other than the two known ones is still shown, but
                        // glucoseUnitMode keeps its current value.
                        if (unitText.equals("mg/dL"))
                        {
                            glucoseUnitMode = 0;
                        } else
                        if (unitText.equals("mmol/L"))
                        {
                            glucoseUnitMode = 1;
                        }
                    } else {
                        glucoseUnitMode = 0;
                    }

                    cursor.close();
                } else {
                    glucoseUnitMode = 0;
                }
            } else {
                // Without a units table the label is blank and glucoseUnitMode keeps its current
                // value, 0 on a new fragment.
                unitText = "";
            }

            unitsText.setText(unitText);
        }
        catch (SQLException e) {
            // A database error is printed to standard output, and the unit label is left as it
            // was.
            System.out.println("Get Units of value Fail");
        }
    }

    /**
     * Both bounds are inclusive yyyy-MM-dd dates; a parse failure is logged, and neither the
     * points nor the chart are updated.
     */
    private void loadReadingsBetween(
            String startDate,
            String endDate
    ) {

        try {

            Date start =
                    isoDateFormat.parse(startDate);
            Date end =
                    isoDateFormat.parse(endDate);

            queryReadings(start, end);

        } catch (ParseException e) {

            e.printStackTrace();
        }
    }

    /**
     * Steps one calendar day at a time from start to end, fetches that day's rows, and keeps rows
     * with a non-empty glucose value and event "2". Each kept value becomes y, and x is the day's
     * offset plus a fraction for its order within the day. It always finishes with updateChart, so
     * the chart is redrawn even when nothing is found.
     */
    private void queryReadings(
            Date start,
            Date end
    ) {

        yValues.clear();
        xValues.clear();

        Cursor allRecords =
                dbHelper.getAllRecords();

        if (allRecords != null) {

            Date currentDate = start;

            // Uses <= so the end day is included.
            while (currentDate.compareTo(end) <= 0) {

                String dbDate =
                        isoDateFormat.format(currentDate);

                // Each day is fetched with its own query on the yyyy-MM-dd string.
                Cursor dayRecords =
                        dbHelper.getRecordsByDate(dbDate);

                if (dayRecords != null) {

                    String savedGlucose = "";
                    String savedDate = "";
                    String saveEvent = "";

                    int dailyCount = 0;
                    int entryIndex = 0;

                    // The cursor over all readings only gates the loop, as in the other daily
                    // tabs: with no reading stored, nothing is read.
                    if (allRecords.moveToFirst()) {

                        while (dayRecords.moveToNext()) {

                            int glucoseIndex =
                                    dayRecords.getColumnIndex(
                                            "saveglucose"
                                    );

                            if (glucoseIndex >= 0) {
                                savedGlucose =
                                        dayRecords.getString(glucoseIndex);
                            }

                            int dateIndex =
                                    dayRecords.getColumnIndex(
                                            "savedate"
                                    );

                            if (dateIndex >= 0) {
                                savedDate =
                                        dayRecords.getString(dateIndex);
                            }

                            int eventIndex =
                                    dayRecords.getColumnIndex(
                                            "saveevent"
                                    );

                            if (eventIndex >= 0) {
                                saveEvent =
                                        dayRecords.getString(eventIndex);
                            } else {
                                // A missing event column is treated as event "4", which the check
                                // below skips.
                                saveEvent = "4";
                            }

                            try {

                                if (!savedGlucose.isEmpty()) {
                                    if (!saveEvent.equals("4")) {
                                        if (saveEvent.equals("2")) {
                                            // dailyCount is increased before the division and entryIndex
                                            // after it. The nth reading of a day therefore gets
                                            // (n-1)/n: first 0.0, second 1/2 = 0.5, third 2/3 =
                                            // 0.7 after rounding.
                                            dailyCount++;
                                            // A glucose text that fails to parse is dropped by the
                                            // empty catch, but dailyCount has already counted it.
                                            lastGlucose = Float.parseFloat(
                                                    savedGlucose
                                            );
                                            if (glucoseUnitMode == 1) {
                                                convertToMmol(lastGlucose);
                                            }
                                            yValues.add(lastGlucose);

                                            if (!savedDate.isEmpty()) {
                                                // x = whole days since the range start plus a fraction for the reading's order within the day
                                                long sinceStart =
                                                        currentDate.getTime()
                                                                - start.getTime();

                                                // Whole days from the range start, rounded as a
                                                // clock change makes a day 23 or 25 hours. This
                                                // gives the integer part of x, so a day's readings
                                                // sit between wholeDays and wholeDays+1.
                                                long wholeDays =
                                                        Math.round(sinceStart / (24 * 60 * 60 * 1000.0));
                                                float ratio =
                                                        (float) entryIndex / dailyCount;
                                                float fraction =
                                                        Math.round(ratio * 10f) / 10f;
                                                // For a range starting 2024-05-04, the third reading
                                                // on 2024-05-06 has wholeDays 2 and fraction 0.7, so
                                                // x is 2.7.
                                                xValues.add(wholeDays + fraction);
                                                entryIndex++;
                                            }
                                        }
                                    }

                                }

                            } catch (Exception ignored) {
                            }
                        }
                    }
                    dayRecords.close();
                }
                Calendar calendar =
                        Calendar.getInstance();
                calendar.setTime(currentDate);
                calendar.add(Calendar.DATE, 1);
                currentDate = calendar.getTime();
            }
            // updateChart runs after this even when the all-records cursor is null, which draws
            // the chart with the lists just cleared.
            allRecords.close();
        }
        updateChart();
    }

    //============= Here define function of DailyBeforeMealFragment end =============================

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
        if (periodSpinner != null) {
            // periodSpinner stays null until onCreateOptionsMenu builds it. A saved position that
            // differs from the current one runs the listener and reloads; the default is 1, the
            // last 7 days.
            int savedPos = PreferenceHelper.getInt(requireContext(), "DAILY_POS", 1);
            periodSpinner.setSelection(savedPos);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The cast requires the host to be MainActivity; any other activity throws
        // ClassCastException here.
        MainActivity activity =
                (MainActivity) context;
        activity.setBackHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu, which is where the period spinner and its first selection are
        // created.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.report_daily_beforemeal, container, false);

        // Read once per view; "ko" switches the axis labels to month-first order.
        languageCode =
                LanguageUtil.getLanguage(requireContext());

        dbHelper = new DatabaseHelper(requireActivity());

        dbHelper.open();

        unitsText = (TextView) rootView.findViewById(R.id.daily_beforemeal_units);
        dateText = (TextView) rootView.findViewById(R.id.daily_beforemeal_date);
        chart = (LineChart) rootView.findViewById(R.id.daily_beforemeal_line);

        dateLabels = new ArrayList<>();
        xValues = new ArrayList<>();
        yValues = new ArrayList<>();

        // The order matters: the unit and the goals must be known before configureLeftAxis sets
        // the axis range and converts the thresholds.
        loadUnits();
        loadGoals();

        setTodayDate();

        // endDate is set only here, so it stays tomorrow relative to the moment the view was
        // created.
        setEndDateTomorrow();

        configureLeftAxis();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater
    ) {

        // Clears the existing items so the spinner item is not added twice when the menu is
        // rebuilt.
        menu.clear();

        inflater.inflate(
                R.menu.actionbar_spinner,
                menu
        );

        super.onCreateOptionsMenu(
                menu,
                inflater
        );

        MenuItem spinnerItem = menu.findItem(R.id.spinner);

        periodSpinner = (Spinner) spinnerItem.getActionView();

        ArrayAdapter adapter =
                ArrayAdapter.createFromResource(
                        requireActivity(),
                        R.array.period,
                        android.R.layout.simple_spinner_item
                );

        adapter.setDropDownViewResource(
                android.R.layout
                        .simple_spinner_dropdown_item
        );

        periodSpinner.setAdapter(adapter);

        periodSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id
                    ) {
                        // Reads the previously saved position before overwriting it, with the new
                        // position as the default when nothing was saved, so spinnerPosition ends
                        // up holding the earlier choice.
                        spinnerPosition =
                                PreferenceHelper.getInt(
                                        requireContext(),
                                        "DAILY_POS",position
                                );

                        PreferenceHelper.putInt(
                                requireContext(),
                                "DAILY_POS",position
                        );

                        // Each selection, including the first one set just below, loads that
                        // period and redraws the chart.
                        onPeriodSelected(position);
                        adapter.notifyDataSetChanged();

                    }

                    @Override
                    public void onNothingSelected(
                            AdapterView<?> parent
                    ) {
                    }
                }
        );

        // The first selection defaults to 1, the last 7 days, and fires the listener, which
        // produces the first data load.
        int savePosition = PreferenceHelper.getInt(requireContext(), "DAILY_POS", 1);

        periodSpinner.setSelection(savePosition);
    }

    /**
     * Turns off touch, drag and zoom, so the chart only displays data. updateChart calls this
     * before setting data and hides the legend afterward.
     */
    void configureChart() {
        chart.setGridBackgroundColor(Color.WHITE);
        chart.setDrawGridBackground(false);
        chart.getDescription().setEnabled(false);

        chart.setDrawBorders(false);

        // disable touch gestures
        chart.setTouchEnabled(false);

        // disable scaling and dragging
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        chart.setPinchZoom(false);

        chart.getXAxis().setEnabled(true);
        chart.getXAxis().setAvoidFirstLastClipping(true);
        chart.getAxisRight().setEnabled(false);
        Legend legend = chart.getLegend();

        // modify the legend ...
        legend.setXEntrySpace(20f);
        legend.setTextSize(11f);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
    }

    /**
     * Fixes the y range at 0 to 600 for mg/dL, or 0 to 35 with 7 labels for mmol/L, and draws the
     * two threshold lines. In mmol mode it converts the thresholds first, for example 140 and 70
     * become lines at 8 and 4.
     */
    private void configureLeftAxis() {
        AxisBase leftAxis = chart.getAxisLeft();
        chart.getAxisRight().setEnabled(false);
        leftAxis.enableGridDashedLine(10.0f, 0, 0);
        leftAxis.setGridColor(Color.rgb(213, 213, 213));
        if(glucoseUnitMode == 0) {
            leftAxis.setAxisMaximum(600f);
            leftAxis.setAxisMinimum(0f);
        }else if(glucoseUnitMode == 1) {
            leftAxis.setAxisMaximum(35f);
            leftAxis.setAxisMinimum(0f);
            leftAxis.setLabelCount(7);
        }
      if(glucoseUnitMode == 1)
      {
          convertThresholdsToMmol();
      }
      LimitLine upperLimit =
              new LimitLine(
                      hyperGlucose,
                      ""
              );
        upperLimit.setLineWidth(1f);
        upperLimit.enableDashedLine(2f, 0, 0);
        upperLimit.setTextSize(10f);
        upperLimit.setLineColor(Color.rgb(255, 18, 18));
        LimitLine lowerLimit =
                new LimitLine(
                        hypoGlucose,
                        ""
                );
        lowerLimit.setLineWidth(1f);
        lowerLimit.enableDashedLine(2f, 0, 0);
        lowerLimit.setTextSize(10f);
        lowerLimit.setLineColor(Color.rgb(0,84,255));
        leftAxis.setDrawLimitLinesBehindData(true);
        // Clears existing limit lines before adding, so repeated calls leave just these two.
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid
        // overlapping
        // lines
        leftAxis.addLimitLine(upperLimit);
        leftAxis.addLimitLine(lowerLimit);
    }

    private void updateChart() {

        XAxis xAxis = chart.getXAxis();

        xAxis.setPosition(
                XAxis.XAxisPosition.BOTTOM
        );

        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.BLACK);
        // A minimum of -0.1 keeps points at x 0 away from the left edge.
        xAxis.setAxisMinimum(-0.1f);

        int size = dateLabels.size();
        // With 8 labels for the 7-day view, the axis runs to 7, one slot past the last day that
        // has readings.
        xAxis.setAxisMaximum(size - 1);
        // Shows at most 7 labels; a 30-day view has 31 days but only 7 labels.
        xAxis.setLabelCount(
                Math.min(size, 7)
        );
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(
                new IAxisValueFormatter() {

                    @Override
                    public String getFormattedValue(
                            float value,
                            AxisBase axis
                    ) {

                        // Truncates x to the label index, so both 2.7 and -0.1 map to labels by
                        // their integer part; beyond the list it returns null.
                        if (dateLabels.size() > (int) value) {

                            return dateLabels.get(
                                    (int) value
                            );
                        }

                        return null;
                    }

                    @Override
                    public int getDecimalDigits() {

                        return 0;
                    }
                }
        );
        xAxis.setGranularityEnabled(true);
        configureChart();
        LineData dataSets =
                new LineData();

        List<Entry>
                yVals1 =
                new ArrayList<>();

        LineDataSet
                set1 =
                new LineDataSet(
                        yVals1,
                        "Glucose"
                );

        // With no readings, no data set is added and the chart receives an empty LineData.
        if (yValues.size() != 0) {

            for (int i = 0; i < yValues.size(); i++) {

                // Pairs xValues and yValues by the same index.
                yVals1.add(
                        new Entry(
                                xValues.get(i),
                                yValues.get(i)
                        )
                );
            }
            styleDataSet(set1);
            dataSets.addDataSet(
                    set1
            );
        }

        dataSets.notifyDataChanged();

        chart.getLegend()
                .setEnabled(false);

        chart.setData(
                dataSets
        );
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Sets a 2-pixel line, 5-pixel point circles and a value text size of 0.
     */
    void styleDataSet(
            LineDataSet dataSet
    ) {
        dataSet.setLineWidth(2f);
        dataSet.setValueTextSize(0f);

        dataSet.setCircleRadius(5f);

    }

    /**
     * Parses both ends and builds the labels; prepareDateLabels then starts the reading query, so
     * a parse failure here skips both steps.
     */
    void loadDateRange(
            String startISO,
            String endISO
    ) {

        try {

            Date start =
                    isoDateFormat.parse(
                            startISO
                    );

            Date end =
                    isoDateFormat.parse(
                            endISO
                    );

            prepareDateLabels(
                    start,
                    end
            );

        } catch (ParseException e) {

            e.printStackTrace();
        }
    }

    /**
     * Unregisters itself first, then pops one back-stack entry if there is any; errors are only
     * logged.
     */
    @Override
    public void handleBack() {

        try {

            MainActivity activity =
                    (MainActivity) requireActivity();

            activity.setBackHandler(
                    null
            );

            androidx.fragment.app.FragmentManager
                    fm =
                    activity.getSupportFragmentManager();

            if (fm.getBackStackEntryCount() > 0) {

                fm.popBackStack();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Formats the current day as yyyy-MM-dd; it ends the reading range for the preset periods.
     */
    private void setTodayDate() {

        Date date =
                new Date();

        todayDate =
                isoDateFormat.format(date);
    }

    /**
     * Labels must be built before loadReadingsBetween, because updateChart sizes the x axis from
     * dateLabels. Labels run from start through end inclusive, so a custom range of 2024-05-01 to
     * a save day of 2024-05-03 gives four labels, 05/01 to 05/04.
     */
    void prepareDateLabels(Date start, Date end) {
        dateLabels.clear();

        while (start.compareTo(end) <= 0) {
            // For Korean the label format becomes month-first, so 4 May shows as 05/04 instead of
            // 04/05.
            if (languageCode.equals("ko")) {
                dateFormat = new SimpleDateFormat("MM/dd");
            }

            String label = dateFormat.format(start);
            dateLabels.add(label);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            calendar.add(Calendar.DATE, 1);
            start = calendar.getTime();
        }

        String registerStartText = "";
        String registerEndText = "";
        // Chooses the reading range by mode: the preset start through today, or the custom start
        // through the save day, which ends one day before the labels do.
        if (periodMode == 0) {
            registerStartText = startDate;
            registerEndText = todayDate;
        } else if (periodMode == 1) {
            registerStartText = customStart;
            registerEndText = customSaveDay;

        } else {
            // Any other mode leaves the labels built but loads no readings and does not redraw.
            return;
        }
        loadReadingsBetween(registerStartText, registerEndText);
    }
}
