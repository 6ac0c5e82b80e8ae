/*
 * Shows after-meal glucose readings (event code "3") as a line chart over a period chosen from an
 * action-bar spinner. Spinner positions 0 to 4 give today or the last 7, 14, 30 or 90 days, and
 * position 5 gives a custom range picked in a dialog. onCreateView opens the DatabaseHelper, reads
 * the glucose units and goal limits, fixes today's and tomorrow's date strings and sets up the y
 * axis; nothing is drawn until the spinner reports a selection. Each selection runs
 * onPeriodSelected, then showRange and prepareRange, which build one x-axis label per day, then
 * queryGlucoseRange and queryGlucoseData, which fill the parallel xValues and glucoseValues lists
 * that drawChart plots. The custom range and the flag for reusing it are kept in the "daily"
 * SharedPreferences file, and the spinner position is kept under DAILY_POS.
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
 * Registers itself with MainActivity through setBackHandler in onAttach, and handleBack removes
 * that registration again.
 */
public class DailyAfterMealFragment
        extends Fragment 
        implements MainActivity.BackHandler 
        {

    private LineChart chart;
    /**
     * Glucose limits in mg/dL set by loadGoals; when unitIndex is 1, configureYAxis divides
     * hypoLimit, hyperLimit and offset by 18 in place, so loadGoals has to reset them before each
     * new axis setup.
     */
    int hypoLimit = 70, hyperLimit = 140, minGoal = 80, maxGoal = 130, offset = 0;
    /**
     * Holds the reading being added; convertLastToMmol overwrites it with the mmol/L value before
     * it goes into glucoseValues.
     */
    Float lastGlucose = 0f;
    private ArrayList<String> dateLabels;  // x-axis labels for bottom
    /**
     * Parallel lists filled by queryGlucoseData: entry i of xValues is the x position (days from
     * range start plus a fraction) of reading i in glucoseValues, and drawChart pairs them by
     * index.
     */
    private ArrayList<Float> xValues, glucoseValues;
    /**
     * Chooses the query bounds in prepareRange: 0 queries from the startDate field to todayDate, 1
     * queries from customStart to customSaveDay.
     */
    private int loadMode = 0;  // 0: preset period, 1: custom range
    private int dailyMode = 0; // 1: saved custom range, 0: ask for a range
    private TextView unitsView, dateView;
    /**
     * Dates as yyyy-MM-dd text. todayDate and endDate (tomorrow) are set once in onCreateView;
     * startDate is moved back by shiftStartDate or set to todayDate for each preset period.
     */
    private String startDate = "", endDate = "", todayDate = "";
    /**
     * 0 for mg/dL, 1 for mmol/L; loadUnits sets it, and it must be known before configureYAxis and
     * before any query, since both branch on it.
     */
    int unitIndex = 0;
    private Spinner periodSpinner;
    String language = "";
    /**
     * Day label format; prepareRange swaps in MM/dd when the app language is "ko", and that
     * replacement stays in the field for later ranges.
     */
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM");
    /**
     * Dialog dates and stored dates both use this pattern; SimpleDateFormat is lenient by default,
     * so a day past the month's end, such as 01-32, parses into the next month.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * customSaveDay is the end day picked in the dialog and customEnd is the day after it; labels
     * run from customStart to customEnd, while data is queried from customStart to customSaveDay.
     */
    String customStart = "", customEnd = "", customSaveDay = "";
    int customDays = 0;
    DatabaseHelper database;
    /**
     * The DAILY_POS value stored before the latest spinner selection; the dialog's cancel button
     * selects it again.
     */
    int savedSpinnerPos;

    public DailyAfterMealFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper opened in onCreateView is released with the view.
        database.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Order matters here: the database must be open before loadUnits and loadGoals query it, and
     * unitIndex and the goal limits must be set before configureYAxis reads them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.report_daily_aftermeal, container, false);

        language = LanguageUtil.getLanguage(requireContext());

        database = new DatabaseHelper(requireActivity());
        database.open();  // database initialization

        unitsView = rootView.findViewById(R.id.daily_aftermeal_units);
        dateView  = rootView.findViewById(R.id.daily_aftermeal_date);
        chart     = rootView.findViewById(R.id.daily_aftermeal_line);

        dateLabels = new ArrayList<>();
        xValues = new ArrayList<>();
        glucoseValues = new ArrayList<>();

        loadUnits();
        loadGoals();
        // todayDate and endDate must exist before a spinner selection calls the load methods,
        // which pass them on to showRange.
        setTodayDate();
        setEndTomorrow();

        configureYAxis();

        return rootView;
    }

    /**
     * Positions 0 to 4 load a preset period, then clear dailyMode and save it, so the next pick of
     * position 5 opens the dialog again. Position 5 reads the stored range and either asks for a
     * new one or reuses it, returning before that reset. Any other position does nothing.
     */
    private void onPeriodSelected(int pos) {

        switch (pos) {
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
                // Refreshes dailyMode and the custom dates from the "daily" file, which the dialog
                // buttons and preset picks write.
                loadPreferences();
                if (dailyMode == 0) {
                    showCustomDateDialog();
                }
                else {
                    loadCustomRange();
                }
                return;

            default:
                return;
        }
        dailyMode = 0;
        savePreferences();
      }

    /**
     * With loadMode 1, prepareRange queries customStart to customSaveDay while the labels run one
     * day further, to customEnd. If the stored dates are empty, the parse in showRange fails and
     * nothing is drawn.
     */
    private void loadCustomRange() {

        loadMode = 1;
        showRange(customStart, customEnd);
    }

    /**
     * The dialog cannot be closed by touching outside it or by back, so only its two buttons close
     * it; OK closes it only for a range it accepts.
     */
    private void showCustomDateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.customize_dialog_date, null);
        builder.setView(dialogView);

        DatePicker datePickerStart = dialogView.findViewById(R.id.datePicker_startDate);
        DatePicker datePickerEnd = dialogView.findViewById(R.id.datePicker_endDate);
        final TextView startView = dialogView.findViewById(R.id.textView_StartDate);
        final TextView endView = dialogView.findViewById(R.id.textView_EndDate);
        final TextView startSendView = dialogView.findViewById(R.id.textView_SendStartDate);
        final TextView endSendView = dialogView.findViewById(R.id.textView_SendEndDate);
        final TextView saveEndSendView = dialogView.findViewById(R.id.textView_SendSaveEndDate);

        Button okButton = dialogView.findViewById(R.id.button_confirm);
        Button cancelButton = dialogView.findViewById(R.id.button_cancel);

        // The start defaults to today, saveEndSendView to tomorrow and endSendView to the day
        // after. The day of month is raised without rolling over, so on a month's last day the
        // text holds a day past the end, which the lenient dateFormat reads as a day in the next
        // month.
        GregorianCalendar calendar = new GregorianCalendar();
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH);
        int startDay = calendar.get(Calendar.DAY_OF_MONTH);
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH);
        int endDay = calendar.get(Calendar.DAY_OF_MONTH) + 2;
        int saveEndYear = calendar.get(Calendar.YEAR);
        int saveEndMonth = calendar.get(Calendar.MONTH);
        int saveEndDay = calendar.get(Calendar.DAY_OF_MONTH) + 1;

        // Calendar months are 0-based, hence the +1; these view texts are what OK reads if no
        // picker is touched, giving a diff of 1.
        startSendView.setText(String.format(Locale.KOREA, "%04d-%02d-%02d", startYear, startMonth + 1, startDay));
        endSendView.setText(String.format(Locale.KOREA, "%04d-%02d-%02d", endYear, endMonth + 1, endDay));
        saveEndSendView.setText(String.format(Locale.KOREA, "%04d-%02d-%02d", saveEndYear, saveEndMonth + 1, saveEndDay));

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);

        // Only the start view and customStart change here; OK reads the view text, not the field.
        datePickerStart.init(startYear, startMonth, startDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                customStart = String.format(Locale.KOREA, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                startSendView.setText(customStart);
            }
        });

        // The end picker opens on tomorrow, the same day as the default saveEndSendView text.
        datePickerEnd.init(saveEndYear, saveEndMonth, saveEndDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // handle date selection for end date

                if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
                    // monthOfYear is 0-based, so 1 is February; on Feb 29 of a leap year
                    // (divisible by 4 but not by 100, or divisible by 400) the next day is written
                    // as March 1.
                    if (dayOfMonth == 29 && monthOfYear == 1) {
                        customEnd = String.format(Locale.KOREA, "%04d-%02d-%02d", year, monthOfYear + 2, 1);
                        customSaveDay = String.format(Locale.KOREA, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                    }
                    else {
                        customEnd = String.format(Locale.KOREA, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth + 1);
                        customSaveDay = String.format(Locale.KOREA, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                    }
                }
                else {
                    // Outside leap years, day 28 of month 1 rolls to 03-01 the same way. Other
                    // month ends get day+1 as is, e.g. 01-31 gives 01-32, which dateFormat reads
                    // as 02-01.
                    if (monthOfYear == 1 && dayOfMonth == 28) {
                        customEnd = String.format(Locale.KOREA, "%04d-%02d-%02d", year, monthOfYear + 2, 1);
                        customSaveDay = String.format(Locale.KOREA, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                    } else {
                        customEnd = String.format(Locale.KOREA, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth + 1);
                        customSaveDay = String.format(Locale.KOREA, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                    }
                }

                // OK reads these views rather than the fields set above.
                endSendView.setText(customEnd);
                saveEndSendView.setText(customSaveDay);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Date startDate, endDate;
                Toast toast;

                try {
                    // Only the start and the picked end are compared; the next-day text in
                    // endSendView is not checked.
                    startDate = dateFormat.parse(startSendView.getText().toString());
                    endDate = dateFormat.parse(saveEndSendView.getText().toString());

                    // Whole days between start and the picked end day, rounded as a clock change
                    // makes a day 23 or 25 hours; a range of up to 91 calendar days passes, e.g.
                    // today to today+90 gives diff 90.
                    long diff = Math.round((endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000.0));

                    // A negative diff means the picked end comes before the start; the dialog
                    // stays open for another try.
                    if (diff < 0) {
                        toast = Toast.makeText(requireActivity(), getString(R.string.dialog_start_before),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else if (diff > 90) {
                        // A range more than 90 days apart is refused the same way, and the dialog
                        // stays open.
                        toast = Toast.makeText(requireActivity(), getString(R.string.dialog_start_excess),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        // Only a valid range is copied into the fields. loadCustomRange then draws
                        // it, and dailyMode 1 is saved so that a later pick of position 5 reuses
                        // this range without the dialog.
                        customStart = startSendView.getText().toString();
                        customEnd = endSendView.getText().toString();
                        customSaveDay = saveEndSendView.getText().toString();

                        customDays = (int) diff;
                        loadCustomRange();
                        dailyMode = 1;
                        savePreferences();
                        dialog.dismiss();

                    }
                } catch (ParseException e) {
                    // An unparsable date throws before any field is assigned, so the dialog stays
                    // open with nothing changed.
                    e.printStackTrace();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                try {
                    // Cancel still loads and saves whatever customStart and customEnd hold, stored
                    // or partly picked, with dailyMode 1. If the spinner then reports
                    // savedSpinnerPos and it is a preset, onPeriodSelected sets dailyMode back to
                    // 0.
                    customDays = 2;
                    loadCustomRange();
                    dailyMode = 1;
                    savePreferences();
                    dialog.dismiss();
                    periodSpinner.setSelection(savedSpinnerPos);
                }
                catch (Exception e) {

                }
            }
        });

        dialog.show();
    }

    /**
     * Labels cover today and tomorrow (endDate), while data covers today only, since prepareRange
     * queries up to todayDate.
     */
    private void loadToday() {

        loadMode = 0;
        startDate = todayDate;
        showRange(startDate, endDate);
    }

    /**
     * shiftStartDate(-6) puts startDate six days back, so the range holds 7 data days ending today
     * plus a label for tomorrow, 8 labels in all.
     */
    private void loadLast7Days() {

        loadMode = 0;
        shiftStartDate(-6);
        showRange(startDate, endDate);
    }

    /**
     * Moving back 13 days gives 14 data days and 15 labels.
     */
    private void loadLast14Days() {

        loadMode = 0;
        shiftStartDate(-13);
        showRange(startDate, endDate);
    }

    /**
     * Moving back 29 days gives 30 data days and 31 labels.
     */
    private void loadLast30Days() {

        loadMode = 0;
        shiftStartDate(-29);
        showRange(startDate, endDate);
    }

    /**
     * Moving back 89 days gives 90 data days and 91 labels.
     */
    private void loadLast90Days() {

        loadMode = 0;
        shiftStartDate(-89);
        showRange(startDate, endDate);
    }

    /**
     * Parses both bounds and hands them to prepareRange; a ParseException, such as one from an
     * empty stored custom date, is printed, and nothing is queried or drawn.
     */
    void showRange(String start, String end) {

        Date startDate, endDate;

        try {
            startDate = dateFormat.parse(start);
            endDate = dateFormat.parse(end);

            prepareRange(startDate, endDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one label per day from start through end inclusive, then queries readings; the label
     * list decides the x-axis span in drawChart, while the query bounds depend on loadMode.
     */
    void prepareRange(Date start, Date end) {

        Calendar calendar;

        dateLabels.clear();
        // Each pass moves start one calendar day forward through Calendar, so the loop ends after
        // the end day's label has been added.
        while (start.compareTo(end) <= 0) {
            // The format is rebuilt on every pass while the language is "ko".
            if (language.equals("ko")) {   // Korean
                dayFormat = new SimpleDateFormat("MM/dd", Locale.US);
            }
            dateLabels.add(dayFormat.format(start));

            calendar = Calendar.getInstance();
            calendar.setTime(start);
            calendar.add(Calendar.DATE, 1);
            start = calendar.getTime();
        }
        switch (loadMode) {
            case 0:
                // Uses the startDate field, not the Date parameter start; the labels
                // reach tomorrow but data stops at today.
                queryGlucoseRange(startDate, todayDate);
                break;
            case 1:
                // For a picked span from start S to end S+2, labels cover S to S+3 (4 labels) and
                // data covers S to S+2.
                queryGlucoseRange(customStart, customSaveDay);
        }
    }

    /**
     * Sets startDate to today plus days (a negative value goes back), e.g. -6 gives six days ago;
     * GregorianCalendar.add handles month and year rollover.
     */
    private void shiftStartDate(int days) {

        Date date;
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DATE, days);
        date = calendar.getTime();
        startDate = dateFormat.format(date);
    }

    /**
     * The defaults are dailyMode 0 and empty dates, so before any save, position 5 opens the
     * dialog.
     */
    private void loadPreferences() {

        SharedPreferences pref = requireActivity().getSharedPreferences("daily", Context.MODE_PRIVATE);
        dailyMode = pref.getInt("dailyMode", 0);
        customStart = pref.getString("dailyStart", "");
        customEnd = pref.getString("dailyEnd", "");
        customSaveDay = pref.getString("dailySaveDay", "");

    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * loadPreferences sees the new values right away.
     */
    private void savePreferences() {

        SharedPreferences pref = requireActivity().getSharedPreferences("daily", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("dailyMode", dailyMode);
        editor.putString("dailyStart", customStart);
        editor.putString("dailyEnd", customEnd);
        editor.putString("dailySaveDay", customSaveDay);
        editor.apply();
    }

    /**
     * Reads the first row of the units table: mg/dL sets unitIndex 0 and mmol/L sets 1, while any
     * other text is shown but leaves unitIndex as it was. With no units table the label is blank
     * and unitIndex keeps its value; a SQLException leaves the label untouched.
     */
    private void loadUnits() {

        String units = "mg/dL";
        Cursor cursor;

        try {
            if (database.hasUnitsTable()) {

                cursor = database.getUnits();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        final int unitsColumnIndex = cursor.getColumnIndex("glucoseunits");
                        units = (unitsColumnIndex >= 0) ? cursor.getString(unitsColumnIndex) : "mg/dL";
                        if (units.equals("mg/dL")) unitIndex = 0;
                        else if (units.equals("mmol/L")) unitIndex = 1;
                    } else unitIndex = 0;
                    cursor.close();
                } else unitIndex = 0;
            } else units = "";

            unitsView.setText(units);

        } catch (SQLException e) {
            System.out.println("Get Units of value Fail");
        }
    }

    /**
     * Computed once per view; queries for preset periods end on this day.
     */
    private void setTodayDate() {

        Date now = new Date();
        todayDate = dateFormat.format(now);

    }

    /**
     * Tomorrow is the label end for every preset period, so the x axis reaches one day past today.
     */
    private void setEndTomorrow() {

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DATE, 1);
        Date date = calendar.getTime();
        endDate = dateFormat.format(date);
    }

    /**
     * Parses the query bounds; a ParseException skips queryGlucoseData, so the chart keeps its
     * previous data.
     */
    private void queryGlucoseRange(String startD, String endD) {
        Date sD, eD;

        try {
            sD = dateFormat.parse(startD);
            eD = dateFormat.parse(endD);

            queryGlucoseData(sD, eD);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each day from startD through endD, reads that day's records and keeps after-meal
     * readings (saveevent "3") that have a glucose value. The all-records cursor only gates and
     * ends the row loop: if it is empty no day is read, and once the day's rows run out the loop
     * steps it to its end. drawChart runs even when that cursor is null, and then plots empty
     * lists.
     */
    private void queryGlucoseData(Date startD, Date endD) {

        // Cleared so the lists hold only this range's points.
        xValues.clear();  // x position of each record
        glucoseValues.clear();  // glucose value of each record
        Cursor cursor = database.getAllRecords();
        Cursor dayRecords;
        int dailyCount, entryIndex;

        if (cursor != null) {
            Date date;
            for (date = startD; date.compareTo(endD) <= 0; ) {
                String currentDate = dateFormat.format(date);
                dayRecords = database.getRecordsByDate(currentDate);  // current day records

                if (dayRecords != null) {
                    // moveToFirst restarts the all-records cursor for each day, because the
                    // previous day's loop left it past its end.
                    if (cursor.moveToFirst()) {
                        dailyCount = 0;
                        entryIndex = 0;

                        while (true) {

                            // Day rows are read first; once they run out, each pass only advances
                            // the all-records cursor, and the loop breaks when that cursor has no
                            // next row.
                            if (dayRecords.moveToNext()) {
                                final int glucoseColumnIndex = dayRecords.getColumnIndex("saveglucose");
                                String glucoseStr = (glucoseColumnIndex >= 0) ?
                                        dayRecords.getString(glucoseColumnIndex) : "";
                                final int dateColumnIndex = dayRecords.getColumnIndex("savedate");
                                String savedate = (dateColumnIndex >= 0) ?
                                        dayRecords.getString(dateColumnIndex) : "";
                                final int eventColumnIndex = dayRecords.getColumnIndex("saveevent");
                                String saveevent = (eventColumnIndex >= 0) ?
                                        dayRecords.getString(eventColumnIndex) : "4";
                                try {
                                    // Rows without glucose text, or with event "4" (also the value
                                    // used when the column is missing), are skipped; events other
                                    // than "3" fall through without being used.
                                    if (glucoseStr.isEmpty() || saveevent.equals("4")) continue;
                                    else if (saveevent.equals("3")) {
                                        // After meal
                                        dailyCount++;
                                        // Values are stored in mg/dL; when unitIndex is 1 the
                                        // reading becomes mmol/L with one decimal, e.g. 145 gives
                                        // 8.1.
                                        lastGlucose = Float.parseFloat(glucoseStr);
                                        if (unitIndex == 1) {
                                            convertLastToMmol(lastGlucose);
                                        }
                                        glucoseValues.add(lastGlucose);
                                        if (!savedate.isEmpty()) {
                                            // Records of the day get x offsets entryIndex/dailyCount rounded
                                            // to one decimal; dailyCount is bumped before the ratio, so
                                            // the first after-meal record sits at 0, the second at
                                            // 1/2=0.5, the third at 2/3≈0.7, so points of one day
                                            // stay inside that day's slot.
                                            float dayFraction = (float) entryIndex/dailyCount;
                                            // whole days since the start (rounded, as a clock change makes a day 23 or
                                            // 25 hours), plus a fraction per record of the day
                                            float xValue = Math.round((date.getTime() - startD.getTime()) /
                                                    (24 * 60 * 60 * 1000.0)) + Math.round(dayFraction * 10) / 10.0f;
                                            // For example, the second after-meal reading on the
                                            // fourth day of the range (offset 3) gets x = 3 + 0.5
                                            // = 3.5.
                                            xValues.add(xValue);
                                            entryIndex++;
                                        }
                                    }
                                } catch (Exception e) {

                                }
                            } else if (!cursor.moveToNext()) {
                                break;
                            }
                        }
                    }
                    // The day cursor is closed for each day; the all-records cursor stays open
                    // until every day is done.
                    dayRecords.close();
                }
                // Advances one calendar day; Calendar keeps the loop correct across month ends.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.DATE, 1);
                date = calendar.getTime();
            }
            cursor.close();
        }
        drawChart();
    }

    /**
     * Sets up the x axis from dateLabels and plots xValues against glucoseValues; it relies on
     * queryGlucoseData having filled both lists for the same range the labels cover.
     */
    private void drawChart() {
        XAxis xAxis;
        LineData data;
        LineDataSet processedSet;

        xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.BLACK);
        // Set slightly below 0 so points at x = 0, the first day, sit inside the drawing area.
        xAxis.setAxisMinimum(-0.1f);

        int count = dateLabels.size();
        // One x unit per label: a 7-day range has 8 labels, so x runs to 7 and at most 7 labels
        // are shown.
        xAxis.setAxisMaximum(count - 1);
        xAxis.setLabelCount(Math.min(count, 7));

        xAxis.setGranularity(1f);
        // Maps an axis value to its label by truncating it to int, e.g. 3.5 gives label 3; past
        // the last label it returns null.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int count = dateLabels.size();
                if (count > (int) value) {
                    return dateLabels.get((int) value);
                } else {
                    return null;
                }
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });
        xAxis.setGranularityEnabled(true);

        // Chart colors, etc.
        configureChartStyle();

        // --------------Data---------------------
        data = new LineData();
        List<Entry> glucoseEntries = new ArrayList<>();

        // The data set wraps glucoseEntries before the list is filled; with no readings it is not
        // added, and the chart gets an empty LineData.
        processedSet = new LineDataSet(glucoseEntries, "Glucose");
        if (glucoseValues.size() != 0) {

            for (int i = 0; i < glucoseValues.size(); i++) {
                glucoseEntries.add(new Entry(xValues.get(i), glucoseValues.get(i)));
            }
            styleDataSet(processedSet);
            data.addDataSet(processedSet);
        }

        // Lets LineData recompute its ranges after the entries were added.
        data.notifyDataChanged();
        Legend legend = chart.getLegend();
        // The legend is hidden here, after configureChartStyle has set its layout.
        legend.setEnabled(false);
        // Render chart
        chart.setData(data);
        chart.notifyDataSetChanged();
        chart.invalidate(); // Refresh chart
    }

    /**
     * Touch, drag and zoom are off, so the chart is a static view; the right axis is off, as in
     * configureYAxis.
     */
    void configureChartStyle() {

        // Chart colors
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
        // drawChart turns the legend off right after this call.
        Legend legend = chart.getLegend();
        legend.setXEntrySpace(20f);
        legend.setTextSize(11f);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
    }

    void styleDataSet(LineDataSet dataSet) {

        dataSet.setLineWidth(2f);
        dataSet.setValueTextSize(0f);
        dataSet.setCircleRadius(5f);
    }

    /**
     * Needs unitIndex and the mg/dL limits from loadUnits and loadGoals. mmol/L gets a 0 to 35
     * axis, with the limits divided by 18 and rounded to whole units, e.g. hyper 140 becomes 8 and
     * hypo 70 becomes 4.
     */
    private void configureYAxis() {

        AxisBase axisLeft = chart.getAxisLeft();
        AxisBase axisRight = chart.getAxisRight();
        axisRight.setEnabled(false);
        axisLeft.enableGridDashedLine(10f, 0f, 0f);
        axisLeft.setGridColor(Color.rgb(213, 213, 213));
        if (unitIndex == 0) { // mg/dL
            axisLeft.setAxisMaximum(600f);
            axisLeft.setAxisMinimum(0f);
        } else if (unitIndex == 1) { // mmol/L
            axisLeft.setAxisMaximum(35f);
            axisLeft.setAxisMinimum(0f);
            axisLeft.setLabelCount(7);
        }

        if (unitIndex == 1) convertGoalsToMmol();

        LimitLine hyperLine = new LimitLine(hyperLimit, "");
        hyperLine.setLineWidth(1f);
        hyperLine.enableDashedLine(2f, 0f, 0f);
        hyperLine.setTextSize(10f);
        hyperLine.setLineColor(Color.rgb(255, 18, 18));

        LimitLine hypoLine = new LimitLine(hypoLimit, "");
        hypoLine.setLineWidth(1f);
        hypoLine.enableDashedLine(2f, 0f, 0f);
        hypoLine.setTextSize(10f);
        hypoLine.setLineColor(Color.rgb(0, 84, 255));

        axisLeft.setDrawLimitLinesBehindData(true);
        // Old limit lines are removed first, so a repeat call does not stack duplicate lines.
        axisLeft.removeAllLimitLines();
        axisLeft.addLimitLine(hyperLine);
        axisLeft.addLimitLine(hypoLine);
    }

    /**
     * Divides in place, so it must not run twice on the same values; loadGoals resets hyperLimit
     * and hypoLimit before each view's setup.
     */
    private void convertGoalsToMmol() {

        hyperLimit = Math.round(hyperLimit / 18f);
        hypoLimit = Math.round(hypoLimit / 18f);
        offset = Math.round(offset / 18f);
    }

    /**
     * Rounds to one decimal: 180 gives 10.0, and 145 gives 80.56 tenths, rounded to 81, so 8.1.
     */
    private void convertLastToMmol(float val) {

        lastGlucose = Math.round((val / 18f) * 10) / 10.0f;
    }

    private void loadGoals() {

        // The defaults again: a view made again may hold them already converted to mmol/L.
        hyperLimit = 140;
        hypoLimit = 70;
        Cursor cursor;
        String hyperGoal = "", hypoGoal = "", preMinGoal = "", postMaxGoal = "";   // Primitive input data
        // The defaults stay when the goal table is missing or empty. The first row's text values
        // are parsed as doubles and rounded, e.g. "125.6" gives 126; an empty or missing column
        // keeps the default of 140, 70, 130 or 80.
        if (database.hasGoalTable()) {
            if (database.getGoalCount() != 0) {
                cursor = database.getGoals();

                if (cursor != null) {
                    // If the cursor has no first row, the strings stay empty and all four defaults
                    // apply.
                    if (cursor.moveToFirst()) {
                        final int minColumnIndex = cursor.getColumnIndex("minglucosegoal");
                        preMinGoal = (minColumnIndex >= 0) ? cursor.getString(minColumnIndex) : "";
                        final int maxColumnIndex = cursor.getColumnIndex("maxglucosegoal");
                        postMaxGoal = (maxColumnIndex >= 0) ? cursor.getString(maxColumnIndex) : "";
                        final int hyperColumnIndex = cursor.getColumnIndex("hyperglucose");
                        hyperGoal = (hyperColumnIndex >= 0) ? cursor.getString(hyperColumnIndex) : "";
                        final int hypoColumnIndex = cursor.getColumnIndex("hypoglucose");
                        hypoGoal = (hypoColumnIndex >= 0) ? cursor.getString(hypoColumnIndex) : "";
                    }
                    hyperLimit = hyperGoal.isEmpty() ? 140 : (int) Math.round(Double.parseDouble(hyperGoal));
                    hypoLimit = hypoGoal.isEmpty() ? 70 : (int) Math.round(Double.parseDouble(hypoGoal));
                    maxGoal = postMaxGoal.isEmpty() ? 130 : (int) Math.round(Double.parseDouble(postMaxGoal));
                    minGoal = preMinGoal.isEmpty() ? 80 : (int) Math.round(Double.parseDouble(preMinGoal));
                    cursor.close();
                }
            }
        }
    }

    /**
     * periodSpinner is null until onCreateOptionsMenu has run; later resumes select the stored
     * position again, which defaults to 1 (the 7-day period).
     */
    @Override
    public void onResume() {

        super.onResume();
        if (periodSpinner != null) {
            int prefIndex = PreferenceHelper.getInt(requireContext(), "DAILY_POS", 1);
            periodSpinner.setSelection(prefIndex);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The host must be MainActivity, or this cast throws a ClassCastException; the fragment then
     * receives back presses through handleBack.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        ((MainActivity) context).setBackHandler(this);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu, which creates the spinner and starts the first
        // load, would not be called.
        setHasOptionsMenu(true);
    }

    /**
     * Clears menu items left by other screens, then builds the period spinner from R.array.period.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();
        inflater.inflate(R.menu.actionbar_spinner, menu);

        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.findItem(R.id.spinner);
        periodSpinner = (Spinner) item.getActionView();

        ArrayAdapter<CharSequence> periodAdapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.period, android.R.layout.simple_spinner_item);
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        periodSpinner.setAdapter(periodAdapter);

        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Reads the position stored before this one (falling back to the new position if
                // none is stored) for the dialog's cancel button, then stores the new one.
                savedSpinnerPos = PreferenceHelper.getInt(requireContext(),
                        "DAILY_POS", position);
                PreferenceHelper.putInt(requireContext(), "DAILY_POS", position);
                onPeriodSelected(position);
                periodAdapter.notifyDataSetChanged();
            }
                @Override
                public void onNothingSelected (AdapterView < ? > parent){
                    // Do nothing.
                }
            });
            // Selecting the stored position, default 1, makes the spinner report it to the
            // listener, which draws the first chart.
            int prefIndex = PreferenceHelper.getInt(requireContext(), "DAILY_POS", 1);
            periodSpinner.setSelection(prefIndex);
        }

    /**
     * Removes itself as MainActivity's back handler and pops the back stack if it has entries; any
     * exception is printed.
     */
    @Override
    public void handleBack() {

        try {
            MainActivity activity = (MainActivity)requireActivity();
            activity.setBackHandler(null);
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
