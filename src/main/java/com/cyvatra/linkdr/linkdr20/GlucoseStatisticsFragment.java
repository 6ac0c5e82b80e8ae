/*
 * Shows glucose statistics for a chosen period: overall average, standard deviation and readings
 * per day, before-meal and after-meal averages, and for each group the count and percentage of
 * readings in five bands set by goal limits. onCreateView opens the database, binds the views and
 * loads today's date, the display unit and the limits. The action-bar spinner then picks a preset
 * span or a dialog range and calls loadReadings. That pass bins and sums each kept reading, and
 * the three update methods then render and reset the shared tallies. The custom range is kept in
 * the dialog preferences and the spinner position under TREND_POS.
 */
package com.cyvatra.linkdr.linkdr20;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;
import com.cyvatra.linkdr.linkdr20.common.PreferenceHelper;

public class GlucoseStatisticsFragment extends Fragment implements MainActivity.BackHandler {
    /**
     * Bound in onCreateView. The overall, before-meal and after-meal sections each have a header
     * that carries the reading count, plus a count view and a percentage view for each of the five
     * bands.
     */
    TextView bloodGlucoseValue;
    TextView unitLabel;
    TextView standardValue;
    TextView beforeAverageValue;
    TextView afterAverageValue;
    TextView perDayValue;
    TextView overallHeader;
    TextView overallHypoCount;
    TextView overallHypoPercent;
    TextView overallBelowCount;
    TextView overallBelowPercent;
    TextView overallWithinCount;
    TextView overallWithinPercent;
    TextView overallAboveCount;
    TextView overallAbovePercent;
    TextView overallHyperCount;
    TextView overallHyperPercent;
    TextView beforeMealHeader;
    TextView beforeHypoCount;
    TextView beforeHypoPercent;
    TextView beforeBelowCount;
    TextView beforeBelowPercent;
    TextView beforeWithinCount;
    TextView beforeWithinPercent;
    TextView beforeAboveCount;
    TextView beforeAbovePercent;
    TextView beforeHyperCount;
    TextView beforeHyperPercent;
    TextView afterMealHeader;
    TextView afterHypoCount;
    TextView afterHypoPercent;
    TextView afterBelowCount;
    TextView afterBelowPercent;
    TextView afterWithinCount;
    TextView afterWithinPercent;
    TextView afterAboveCount;
    TextView afterAbovePercent;
    TextView afterHyperCount;
    TextView afterHyperPercent;
    Spinner periodSpinner;

    /**
     * Spinner position stored under TREND_POS before the latest selection overwrote it. The
     * dialog's cancel button returns the spinner to this position.
     */
    int trendPosition;
    /**
     * Today's yyyy-MM-dd string, set by setTodayDate when the view is created and used as the end
     * of every preset span.
     */
    private String todayDate = "";
    /**
     * First day of the preset span, computed by setPastDayRange relative to the current day.
     */
    private String pastDayStart = "";

    /**
     * 0 shows values as whole mg/dL numbers; 1 divides them by 18 and shows one decimal for
     * mmol/L. Set by loadGlucoseUnits.
     */
    int unitMode = 0;
    /**
     * Reading counts and sums of the current pass. loadReadings zeroes all six at its start, so
     * totals do not carry over from one period to the next.
     */
    int overallCount = 0;
    int overallSum = 0;
    int beforeCount = 0;
    int afterCount = 0;
    int beforeSum = 0;
    int afterSum = 0;
    /**
     * Band limits, replaced by loadGoalLimits from the goal table. With these defaults 65 is hypo,
     * 75 is below, 80 to 130 is within, 131 to 140 is above and 141 is hyper.
     */
    int hypoLimit = 70;
    int hyperLimit = 140;
    int normalMinLimit = 80;
    int normalMaxLimit = 130;
    /**
     * Number of inclusive days in the current period and the divisor of the readings-per-day
     * figure. It is persisted under the key testPerDay.
     */
    private int periodDays = 0;
    /**
     * 0 when the last period came from a preset, 1 for a custom range. It is persisted under the
     * key mode and decides whether choosing the custom option opens the dialog or reuses the saved
     * range.
     */
    private int dateRangeMode = 0;

    /**
     * Opened in onCreateView and closed in onDestroyView, so queries only work while the view
     * exists.
     */
    DatabaseHelper databaseHelper;


    /**
     * Per-band tallies filled by countOverall, countBeforeMeal and countAfterMeal during a pass.
     * The matching update method zeroes them after rendering.
     */
    int overallWithinBucket = 0;
    int overallHypoBucket = 0;
    int overallBelowBucket = 0;
    int overallAboveBucket = 0;
    int overallHyperBucket = 0;

    int beforeWithinBucket = 0;
    int beforeHypoBucket = 0;
    int beforeBelowBucket = 0;
    int beforeAboveBucket = 0;
    int beforeHyperBucket = 0;

    int afterWithinBucket = 0;
    int afterHypoBucket = 0;
    int afterBelowBucket = 0;
    int afterAboveBucket = 0;
    int afterHyperBucket = 0;


    /**
     * Custom range fields. startDate is the first day, saveEndDate is the picked last day and is
     * the end passed to loadReadings, and endDate is the day after it.
     */
    String startDate = "";
    String endDate = "";
    String saveEndDate = "";

    /**
     * Formats and parses the yyyy-MM-dd day strings used as range bounds, using the device's
     * default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Restores the custom-range state that saveDialogPrefs writes under the same keys. With
     * nothing saved, the mode is 0, the dates are empty and periodDays is 0.
     */
    private void loadDialogPrefs() {
        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences("dialog", Context.MODE_PRIVATE);
        dateRangeMode = sharedPreferences.getInt("mode",0);
        startDate = sharedPreferences.getString("startDate", "");
        endDate = sharedPreferences.getString("endDate", "");
        saveEndDate = sharedPreferences.getString("saveEndDate", "");
        periodDays = sharedPreferences.getInt("testPerDay", 0);
    }

    /**
     * Runs only when the goal table exists and has rows; otherwise every limit keeps its current
     * value. It reads the first row and rounds each stored goal to a whole number.
     */
    private void loadGoalLimits() {
        if (databaseHelper.hasGoalTable() && databaseHelper.getGoalCount() != 0) {
            Cursor res = databaseHelper.getGoals();

            String minglucosegoal = "";
            String maxglucosegoal = "";
            String hyperglucose = "";
            String hypoglucose = "";

            if (res != null) {
                if (res.moveToFirst()) {
                    int columnIndex = res.getColumnIndex("minglucosegoal");
                    if (columnIndex >= 0) {
                        minglucosegoal = res.getString(columnIndex);
                    }

                    columnIndex = res.getColumnIndex("maxglucosegoal");
                    if (columnIndex >= 0) {
                        maxglucosegoal = res.getString(columnIndex);
                    }

                    columnIndex = res.getColumnIndex("hyperglucose");
                    if (columnIndex >= 0) {
                        hyperglucose = res.getString(columnIndex);
                    }

                    columnIndex = res.getColumnIndex("hypoglucose");
                    if (columnIndex >= 0) {
                        hypoglucose = res.getString(columnIndex);
                    }
                }
                // A column that is absent or empty gives its default, and a stored 72.5 rounds to
                // 73. If the cursor has no row, all four limits are set back to their defaults.
                hyperLimit = (!hyperglucose.isEmpty())
                        ? (int) Math.round(Double.parseDouble(hyperglucose))
                        : 140;

                hypoLimit = (!hypoglucose.isEmpty())
                        ? (int) Math.round(Double.parseDouble(hypoglucose))
                        : 70;

                normalMaxLimit = (!maxglucosegoal.isEmpty())
                        ? (int) Math.round(Double.parseDouble(maxglucosegoal))
                        : 130;

                normalMinLimit = (!minglucosegoal.isEmpty())
                        ? (int) Math.round(Double.parseDouble(minglucosegoal))
                        : 80;
                res.close();
            }
        }
    }


    /**
     * Sets unitMode and the unit label from the first row of the units table. mg/dL gives mode 0
     * and mmol/L gives mode 1; any other text is shown as the label but leaves unitMode as it was.
     * A units table with no row, or a null cursor, falls back to mode 0 with the mg/dL label, and
     * a missing table leaves the label empty.
     */
    private void loadGlucoseUnits() {
        try {
            String units = "mg/dL";
            if (databaseHelper.hasUnitsTable()) {
                Cursor res = databaseHelper.getUnits();
                if (res != null) {
                    if (res.moveToFirst()) {
                        int columnIndex = res.getColumnIndex("glucoseunits");
                        if (columnIndex >= 0) {
                            units = res.getString(columnIndex);
                        } else {
                            units = "mg/dL";
                        }
                        if (units.equals("mg/dL")) {
                            unitMode = 0;
                        } else if (units.equals("mmol/L")) {
                            unitMode = 1;
                        }
                    } else {
                        unitMode = 0;
                    }
                    res.close();
                } else {
                    unitMode = 0;
                }
            } else {
                units = "";
            }
            unitLabel.setText(units);
        } catch (SQLException e) {
            System.out.println("Get Units of value Fail");
        }
    }

    /**
     * Writes the custom-range state under the keys loadDialogPrefs reads. apply() stores it
     * asynchronously.
     */
    private void saveDialogPrefs() {
        SharedPreferences.Editor editor = getActivity()
                .getSharedPreferences("dialog", Context.MODE_PRIVATE).edit();
        editor.putInt("mode", dateRangeMode);
        editor.putString("startDate", startDate);
        editor.putString("endDate", endDate);
        editor.putString("saveEndDate", saveEndDate);
        editor.putInt("testPerDay", periodDays);
        editor.apply();
    }

    /**
     * Opens the custom range dialog with today as the start and tomorrow as the picked end.
     * Confirm checks the span and loads it. Cancel loads whatever range the fields hold, with
     * periodDays fixed at 2. Both save the state and close the dialog, which cannot be dismissed
     * any other way.
     */
    private void showDateRangeDialog() {

        dateRangeMode = 1; // 사용자 지정 기간 모드
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        View dateRangeView = getLayoutInflater()
                .inflate(R.layout.customize_dialog_date, null);
        dialogBuilder.setView(dateRangeView);

        final DatePicker startDatePicker = dateRangeView.findViewById(R.id.datePicker_startDate);
        final DatePicker endDatePicker = dateRangeView.findViewById(R.id.datePicker_endDate);

        final TextView startDateView =
                dateRangeView.findViewById(R.id.textView_SendStartDate);
        final TextView endDateView =
                dateRangeView.findViewById(R.id.textView_SendEndDate);
        final TextView saveEndDateView =
                dateRangeView.findViewById(R.id.textView_SendSaveEndDate);

        Button button_confirm = dateRangeView.findViewById(R.id.button_confirm);
        Button button_cancel = dateRangeView.findViewById(R.id.button_cancel);

        // 오늘 날짜를 기본값으로 설정
        Calendar today = new GregorianCalendar();
        int todayYear = today.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH);
        int todayDay = today.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, hence the +1 in the formatted month.
        startDate = String.format(Locale.KOREA, "%04d-%02d-%02d", todayYear, todayMonth + 1, todayDay);
        // The calendar rolls the day over at month end: on Jan 31 these are Feb 2 and Feb 1.
        endDate = dateFormat.format(new GregorianCalendar(todayYear, todayMonth, todayDay + 2).getTime());
        saveEndDate = dateFormat.format(new GregorianCalendar(todayYear, todayMonth, todayDay + 1).getTime());
        startDateView.setText(startDate);
        endDateView.setText(endDate);
        saveEndDateView.setText(saveEndDate);

        // 다이얼로그 생성
        final androidx.appcompat.app.AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(false); // 사용자가 바깥쪽을 터치해도 닫히지 않도록 설정

        // The listeners fire only when a date changes. Confirming without touching the pickers
        // keeps the defaults above: start today and end tomorrow, a gap of 1 and so a 2-day
        // period.
        startDatePicker.init(todayYear, todayMonth, todayDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                startDate = String.format(Locale.KOREA, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                startDateView.setText(startDate);
            }
        });
        // The end picker starts on tomorrow, matching the default saveEndDate.
        endDatePicker.init(todayYear, todayMonth, todayDay + 1, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // 윤년인지 체크
                boolean leapYear = ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0);
                // 윤년 2월달 일경우
                if (leapYear) {
                    // Feb 29 in a leap year, or Feb 28 otherwise, rolls the exclusive end to March
                    // 1. Other month ends roll through the calendar: picking Jan 31 gives "…-02-01".
                    if(dayOfMonth == 29 && monthOfYear == 1){
                        endDate = String.format(Locale.KOREA, "%04d-%02d-%02d",
                                year, monthOfYear + 2, 1);
                        saveEndDate = String.format(Locale.KOREA, "%04d-%02d-%02d",
                                year, monthOfYear + 1, dayOfMonth);
                    }else{
                        endDate = dateFormat.format(
                                new GregorianCalendar(year, monthOfYear, dayOfMonth + 1).getTime());
                        saveEndDate = String.format(Locale.KOREA, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                    }
                } else {
                    if(monthOfYear == 1 && dayOfMonth == 28) {
                        endDate = String.format(Locale.KOREA, "%04d-%02d-%02d",
                                year, monthOfYear + 2, 1);
                        saveEndDate = String.format(Locale.KOREA, "%04d-%02d-%02d",
                                year, monthOfYear + 1, dayOfMonth);
                    }else {
                        endDate = dateFormat.format(
                                new GregorianCalendar(year, monthOfYear, dayOfMonth + 1).getTime());
                        saveEndDate = String.format(Locale.KOREA, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                    }
                }
                // In every branch saveEndDate is the picked day itself; only endDate varies
                // between branches.
                endDateView.setText(endDate);
                saveEndDateView.setText(saveEndDate);
            }
        });
        // Reads both bounds back from the text views, which the listeners keep equal to startDate
        // and saveEndDate.
        button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("get string : "
                        + startDateView.getText().toString()
                        + " " + endDateView.getText().toString()
                        + " " + saveEndDateView.getText().toString());
                try {
                    Date startDay = dateFormat.parse(startDateView.getText().toString());
                    Date endDay = dateFormat.parse(saveEndDateView.getText().toString());
                    // Whole days between start and the picked end date. Start 03-01 and end 03-10
                    // gives 9, and the inclusive count is 10. A DST shift can make the millisecond
                    // difference one hour short or long, so it is rounded to whole days.
                    long duration = Math.round((endDay.getTime() - startDay.getTime()) / (24 * 60 * 60 * 1000.0));
                    // A start after the end, or a gap over 90 days, shows a message and leaves the
                    // dialog open. The largest accepted gap, 90, gives periodDays 91.
                    if(duration < 0){
                        Toast.makeText(getActivity(), getString(R.string.dialog_start_before)
                                ,Toast.LENGTH_SHORT).show();
                    }
                    else if (duration > 90) {
                        Toast.makeText(getActivity(), getString(R.string.dialog_start_excess)
                                ,Toast.LENGTH_SHORT).show();
                    } else {
                        // 날짜 범위가 90일 이내일 때
                        dateRangeMode = 1;
                        // 시작일과 종료일을 모두 포함한 일수
                        periodDays = (int) duration + 1;
                        loadReadings(saveEndDate, startDate);

                        // Saving mode 1 makes the next choice of the custom option reload this
                        // range without opening the dialog.
                        saveDialogPrefs();
                        dialog.dismiss(); // 다이얼로그 닫기
                    }
                } catch (ParseException e) {
                    // An unparsable date leaves the dialog open with nothing loaded.
                    e.printStackTrace();
                }
            }
        });

        // Cancel still loads and saves a range. It uses the current startDate and saveEndDate,
        // which are the defaults unless a picker was moved, and sets periodDays to 2 whatever the
        // span is.
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                periodDays = 2;
                dateRangeMode = 1;
                loadReadings(saveEndDate, startDate);

                System.out.println("get string : "
                        + startDateView.getText().toString()
                        + " " + endDateView.getText().toString()
                        + " " + saveEndDateView.getText().toString());
                saveDialogPrefs();
                dialog.dismiss(); // 다이얼로그 닫기
                // Returns the spinner to the position it held before the custom option was chosen.
                // If that position differs, the selection listener runs again and loads that
                // preset.
                periodSpinner.setSelection(trendPosition);
            }
        });
        dialog.show();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 저장된 기간 선택을 Spinner에 다시 적용
        if (periodSpinner != null) {
            // The spinner exists only after onCreateOptionsMenu has run. Position 1, the 7-day
            // preset, is the default.
            int defaultPosition = PreferenceHelper.getInt(getContext(), "TREND_POS", 1);
            periodSpinner.setSelection(defaultPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper opened in onCreateView is released with the view.
        databaseHelper.close();
    }

    @Override
    public void onAttach(Context context) {
        // The host must be a MainActivity, or the cast throws. Registering sends back presses to
        // handleBack.
        super.onAttach(context);
        ((MainActivity) context).setBackHandler(this);
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, and that method builds the period spinner
        // that drives every data load.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other screens so that only the period spinner shows.
        menu.clear();
        inflater.inflate(R.menu.actionbar_spinner, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item_spinner = menu.findItem(R.id.spinner);
        // The spinner is the action view of the menu item from R.menu.actionbar_spinner.
        periodSpinner = (Spinner) item_spinner.getActionView();
        // Spinner entries come from R.array.period. Their positions must line up with the cases in
        // the listener below.
        final ArrayAdapter adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.period ,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        periodSpinner.setAdapter(adapter);

        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Read before the put below, so trendPosition gets the previous position. On the
                // first run, with nothing stored, it falls back to the current position.
                trendPosition = PreferenceHelper.getInt(getContext(),
                        "TREND_POS", position);

                PreferenceHelper.putInt(getContext(), "TREND_POS", position);

                // Positions 0 to 4 set pastDayStart and periodDays and continue to the shared load
                // below. Position 5 and any other position return early.
                switch (position) {
                    case 0: // 오늘
                        // The range is from today to today. Each option sets the start date so
                        // that the span with today is periodDays inclusive days: -6 plus today
                        // gives 7.
                        pastDayStart = todayDate;
                        periodDays = 1;
                        break;

                    case 1: // 지난 7일
                        setPastDayRange(-6);
                        periodDays = 7;
                        break;

                    case 2: // 지난 2주
                        setPastDayRange(-13);
                        periodDays = 14;
                        break;

                    case 3: // 지난 달
                        setPastDayRange(-29);
                        periodDays = 30;
                        break;

                    case 4: // 지난 3개월
                        setPastDayRange(-89);
                        periodDays = 90;
                        break;

                    case 5: // 기간 설정
                        // A saved mode of 0 means the last period was a preset, so the dialog
                        // opens. Mode 1 reloads the saved custom range without asking.
                        loadDialogPrefs();
                        if(dateRangeMode == 0) {
                            showDateRangeDialog();
                            adapter.notifyDataSetChanged();
                            return;
                        }else{
                            loadReadings(saveEndDate, startDate);
                            adapter.notifyDataSetChanged();
                            return;
                        }

                    default:
                        adapter.notifyDataSetChanged();
                        return;
                }

                // Loads from pastDayStart through today, then saves mode 0 so the next choice of
                // the custom option opens the dialog again.
                loadReadings(todayDate,pastDayStart);
                dateRangeMode = 0;
                saveDialogPrefs();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restores the last chosen period, by default position 1 for the 7-day preset; the
        // selection listener then loads its readings.
        int defaultPosition = PreferenceHelper.getInt(getContext(), "TREND_POS", 1);
        periodSpinner.setSelection(defaultPosition);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The database, the views and today's date must all be ready before the first readings
        // pass. The headers show (0) until loadReadings fills them.
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.report_analysis_statistics,
                container, false);

        databaseHelper = new DatabaseHelper(getActivity());
        databaseHelper.open();


        bloodGlucoseValue = rootView.findViewById(R.id.statistics_blood);
        unitLabel = rootView.findViewById(R.id.statistics_unit);
        standardValue = rootView.findViewById(R.id.statistics_standard);
        beforeAverageValue = rootView.findViewById(R.id.statistics_beforeAverage);
        afterAverageValue = rootView.findViewById(R.id.statistics_afterAverage);
        perDayValue = rootView.findViewById(R.id.statistics_perday);

        overallHeader = rootView.findViewById(R.id.overall);
        overallHypoCount = rootView.findViewById(R.id.overall_hypo_count);
        overallHypoPercent = rootView.findViewById(R.id.overall_hypo_percent);
        overallBelowCount = rootView.findViewById(R.id.overall_below_count);
        overallBelowPercent = rootView.findViewById(R.id.overall_below_percent);
        overallWithinCount = rootView.findViewById(R.id.overall_within_count);
        overallWithinPercent = rootView.findViewById(R.id.overall_within_percent);
        overallAboveCount = rootView.findViewById(R.id.overall_above_count);
        overallAbovePercent = rootView.findViewById(R.id.overall_above_percent);
        overallHyperCount = rootView.findViewById(R.id.overall_hyper_count);
        overallHyperPercent = rootView.findViewById(R.id.overall_hyper_percent);

        beforeMealHeader = rootView.findViewById(R.id.beforeMeal);
        beforeHypoCount = rootView.findViewById(R.id.before_hypo_count);
        beforeHypoPercent = rootView.findViewById(R.id.before_hypo_percent);
        beforeBelowCount = rootView.findViewById(R.id.before_below_count);
        beforeBelowPercent = rootView.findViewById(R.id.before_below_percent);
        beforeWithinCount = rootView.findViewById(R.id.before_within_count);
        beforeWithinPercent = rootView.findViewById(R.id.before_within_percent);
        beforeAboveCount = rootView.findViewById(R.id.before_above_count);
        beforeAbovePercent = rootView.findViewById(R.id.before_above_percent);
        beforeHyperCount = rootView.findViewById(R.id.before_hyper_count);
        beforeHyperPercent = rootView.findViewById(R.id.before_hyper_percent);

        afterMealHeader = rootView.findViewById(R.id.afterMeal);
        afterHypoCount = rootView.findViewById(R.id.after_hypo_count);
        afterHypoPercent = rootView.findViewById(R.id.after_hypo_percent);
        afterBelowCount = rootView.findViewById(R.id.after_below_count);
        afterBelowPercent = rootView.findViewById(R.id.after_below_percent);
        afterWithinCount = rootView.findViewById(R.id.after_within_count);
        afterWithinPercent = rootView.findViewById(R.id.after_within_percent);
        afterAboveCount = rootView.findViewById(R.id.after_above_count);
        afterAbovePercent = rootView.findViewById(R.id.after_above_percent);
        afterHyperCount = rootView.findViewById(R.id.after_hyper_count);
        afterHyperPercent = rootView.findViewById(R.id.after_hyper_percent);


        String overall = getString(R.string.statistics_overall) + "(0)";
        String before = getString(R.string.statistics_before) + "(0)";
        String after = getString(R.string.statistics_after) + "(0)";

        overallHeader.setText(overall);
        beforeMealHeader.setText(before);
        afterMealHeader.setText(after);

        // todayDate is fixed here, so a screen left open past midnight keeps the earlier day as
        // the end of its presets.
        setTodayDate();

        // The unit and the limits are read before any pass: the update methods convert values by
        // unitMode, and the count methods classify readings by the limits.
        loadGlucoseUnits();
        loadGoalLimits();
        return rootView;
    }


    /**
     * Puts one before-meal reading into a single band by checking the limits from low to high.
     * Below hypoLimit is hypo, below normalMinLimit is below, up to normalMaxLimit inclusive is
     * within, up to hyperLimit inclusive is above, and anything higher is hyper. With the
     * defaults, 70 is below, 80 and 130 are within, and 140 is above.
     */
    void countBeforeMeal(int glucose) {
        if (glucose < hypoLimit) {
            beforeHypoBucket++;
        } else if (glucose < normalMinLimit) {
            beforeBelowBucket++;
        } else if (glucose <= normalMaxLimit) {
            beforeWithinBucket++;
        } else if (glucose <= hyperLimit) {
            beforeAboveBucket++;
        } else {
            beforeHyperBucket++;
        }
    }

    /**
     * Same band rules as countBeforeMeal, applied to the after-meal tallies.
     */
    void countAfterMeal(int glucose) {
        if (glucose < hypoLimit) {
            afterHypoBucket++;
        } else if (glucose < normalMinLimit) {
            afterBelowBucket++;
        } else if (glucose <= normalMaxLimit) {
            afterWithinBucket++;
        } else if (glucose <= hyperLimit) {
            afterAboveBucket++;
        } else {
            afterHyperBucket++;
        }
    }

    /**
     * Same band rules, applied to the tallies of every kept reading. Because the checks run in
     * order, limits set out of order leave a band empty: if normalMinLimit were below hypoLimit,
     * no reading would count as below.
     */
    public void countOverall(int glucose) {

        if (glucose < hypoLimit) {
            overallHypoBucket++;
        } else if (glucose < normalMinLimit) {
            overallBelowBucket++;
        } else if (glucose <= normalMaxLimit) {
            overallWithinBucket++;
        } else if (glucose <= hyperLimit) {
            overallAboveBucket++;
        } else {
            overallHyperBucket++;
        }
    }

    /**
     * Unregisters this fragment as back handler and pops one back-stack entry if there is one. Any
     * exception, such as a null activity after detaching, is ignored.
     */
    @Override
    public void handleBack() {
        try {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setBackHandler(null);
            final androidx.fragment.app.FragmentManager fm = mainActivity.getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        } catch (Exception ignored) { }
    }


    /**
     * Arguments are (end, start) in that order, passed to getRecordsBetween as (start, end). Sums
     * and counts are reset here; buckets are reset only by the update methods, so those must
     * always run after a pass.
     */
    void loadReadings(String end, String start){
        Cursor dataReadings = databaseHelper.getRecordsBetween(start, end);
        overallSum = 0;
        beforeSum = 0;
        afterSum = 0;
        overallCount = 0;
        beforeCount = 0;
        afterCount = 0;

        System.out.println("today : " + end + "settingPastDay : " + start + "getCount : " + overallCount);
        // A null cursor leaves the screen showing the previous results.
        if (dataReadings != null) {
            // Sum of the squared readings, used for the standard deviation and local to this pass.
            double combinedSumOfSquares = 0.0;
            if (dataReadings.moveToFirst()) {
                do {
                    // 컬럼 인덱스를 미리 가져옵니다.
                    int columnIndexSaveDateTime = dataReadings.getColumnIndex("savedate");
                    int columnIndexSaveGlucoseReadings = dataReadings.getColumnIndex("saveglucose");
                    int columnIndexSaveEvent = dataReadings.getColumnIndex("saveevent");

                    String saveDateTime = "";
                    if (columnIndexSaveDateTime >= 0) {
                        saveDateTime = dataReadings.getString(columnIndexSaveDateTime);
                    }
                    String saveGlucoseReadingsString = "";
                    if (columnIndexSaveGlucoseReadings >= 0) {
                        saveGlucoseReadingsString = dataReadings.getString(columnIndexSaveGlucoseReadings);
                    }
                    String saveEvent = "";
                    if (columnIndexSaveEvent >= 0) {
                        saveEvent = dataReadings.getString(columnIndexSaveEvent);
                    }

                    try {
                        // Readings stored exactly as the strings 601 or 19, and rows with event 4,
                        // are left out of every statistic. The match is on the text, so 601.0
                        // would still count.
                        if (!saveGlucoseReadingsString.isEmpty() && !saveGlucoseReadingsString.equals("601")
                                && !saveGlucoseReadingsString.equals("19") && !saveEvent.equals("4")) {
                            // 문자열을 double로 변환한 후 Math.round()를 사용하여 반올림합니다.
                            overallCount++;
                            // Each reading is rounded to a whole number before it is binned and
                            // summed, so 98.6 becomes 99.
                            int savedDataReading = (int) Math.round(Double.parseDouble(saveGlucoseReadingsString));
                            countOverall(savedDataReading);
                            overallSum += savedDataReading;
                            combinedSumOfSquares += Math.pow(savedDataReading, 2);

                            // Event 2 rows also count as before-meal readings and event 3 rows as
                            // after-meal readings. Rows with other events count only in the
                            // overall figures.
                            if (saveEvent.equals("2")) {
                                countBeforeMeal(savedDataReading);
                                beforeCount++;
                                beforeSum += savedDataReading;
                            } else if (saveEvent.equals("3")) {
                                countAfterMeal(savedDataReading);
                                afterCount++;
                                afterSum += savedDataReading;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (dataReadings.moveToNext());
            }
            // The update methods run only when the cursor exists. They render the results and then
            // zero the buckets, which this method does not reset.
            updateOverallStats(overallSum, combinedSumOfSquares);
            updateBeforeMealStats(beforeSum);
            updateAfterMealStats(afterSum);
            dataReadings.close();
        }
    }

    /**
     * Renders the overall section. The standard deviation is the population form, the square root
     * of the mean of squares minus the squared mean. Readings 100 and 120 give 24400 / 2 - 110² =
     * 100, so the deviation is 10. A single reading, or none, shows 0.
     */
    void updateOverallStats(int overallSum, double combinedSumOfSquares) {
        float perDayAverage = 0.0f;
        double standardDeviation = 0.0d;
        long rounded;
        int roundedAvg = 0;
        // With no readings the sum is 0, so the average, the readings per day and the deviation
        // all stay 0.
        if (overallSum != 0) {
            float avg = (float) overallSum / overallCount;
            roundedAvg = Math.round(avg);
            // Readings per day are rounded to one decimal: 20 readings over periodDays 7 gives
            // 2.857, times 10 rounds to 29, so 2.9 is shown. periodDays holds the day count of
            // the period, not a number of tests.
            perDayAverage = Math.round(overallCount / (float) periodDays * 10) / 10f;
            if (overallCount > 1) {
                standardDeviation = Math.sqrt((combinedSumOfSquares / overallCount) - Math.pow(avg, 2));
            }
        }

        String overall = getString(R.string.statistics_overall)
                + "(" + overallCount + ")";
        overallHeader.setText(overall);
        perDayValue.setText(String.valueOf(perDayAverage)); // 하루 평균 측정 횟수
        rounded = Math.round(standardDeviation);

        // In mmol/L mode the rounded mg/dL average and deviation are divided by 18 and kept to one
        // decimal: 110 gives 6.1 and 10 gives 0.6.
        if(unitMode == 0) {
            bloodGlucoseValue.setText(String.valueOf(roundedAvg)); // 전체 혈당 평균
            standardValue.setText(String.valueOf(rounded)); // 전체 혈당 표준편차
        } else if(unitMode == 1) {
            bloodGlucoseValue.setText(String.valueOf(Math.round(roundedAvg/18f*10)/10f)); // 전체 혈당 평균

            standardValue.setText(String.valueOf(Math.round(rounded/18f*10)/10f)); // 전체 혈당 표준편차
        }


        // Each band percentage is rounded on its own, so the five may not add up to 100: one
        // reading in each of three bands shows 33% three times. With no readings, 0 / 0 is NaN,
        // which Math.round turns into 0%.
        int overallHypoPct = (int) Math.round((double) overallHypoBucket / overallCount * 100.0);
        int overallBelowPct = (int) Math.round((double) overallBelowBucket / overallCount * 100.0);
        int overallWithinPct = (int) Math.round((double) overallWithinBucket / overallCount * 100.0);
        int overallAbovePct = (int) Math.round((double) overallAboveBucket / overallCount * 100.0);
        int overallHyperPct = (int) Math.round((double) overallHyperBucket / overallCount * 100.0);

        overallHypoCount.setText(String.valueOf(overallHypoBucket));
        overallHypoPercent.setText(overallHypoPct + "%");
        overallBelowCount.setText(String.valueOf(overallBelowBucket));
        overallBelowPercent.setText(overallBelowPct + "%");
        overallWithinCount.setText(String.valueOf(overallWithinBucket));
        overallWithinPercent.setText(overallWithinPct + "%");
        overallAboveCount.setText(String.valueOf(overallAboveBucket));
        overallAbovePercent.setText(overallAbovePct + "%");
        overallHyperCount.setText(String.valueOf(overallHyperBucket));
        overallHyperPercent.setText(overallHyperPct + "%");


        // Zeroes the sum and the buckets for the next pass. overallCount keeps its value until
        // loadReadings resets it.
        this.overallSum = 0;
        overallHypoBucket = 0;

        overallBelowBucket = 0;
        overallWithinBucket = 0;
        overallAboveBucket = 0;
        overallHyperBucket = 0;
    }

    /**
     * Renders the before-meal section from beforeCount and the before-meal buckets, then zeroes
     * them. Unlike the overall figure, the mmol/L average is converted from the unrounded mean, so
     * 99.5 gives 5.5. With no before-meal readings the average is 0 and every percentage is 0%.
     */
    @SuppressLint("SetTextI18n")
    void updateBeforeMealStats(int beforeSum) {
        float avg = 0.0f;
        int roundedAvg = 0;

        if (beforeSum != 0) {
            avg = (float) beforeSum / beforeCount;
            roundedAvg = Math.round(avg);
        }

        // 공복
        String before = getString(R.string.statistics_before)
                + "(" + beforeCount + ")";
        beforeMealHeader.setText(before);

        if(unitMode == 0) {
            beforeAverageValue.setText(String.valueOf(roundedAvg)); // 식전 평균
        }else if(unitMode == 1) {
            beforeAverageValue.setText(String.valueOf(Math.round(avg/18f*10)/10f)); // 식전 평균
        }

        int beforeHypoPct = (int) Math.round((double) beforeHypoBucket / beforeCount * 100.0);
        int beforeBelowPct = (int) Math.round((double) beforeBelowBucket / beforeCount * 100.0);
        int beforeWithinPct = (int) Math.round((double) beforeWithinBucket / beforeCount * 100.0);
        int beforeAbovePct = (int) Math.round((double) beforeAboveBucket / beforeCount * 100.0);
        int beforeHyperPct = (int) Math.round((double) beforeHyperBucket / beforeCount * 100.0);

        beforeHypoCount.setText(String.valueOf(beforeHypoBucket));
        beforeHypoPercent.setText(beforeHypoPct + "%");
        beforeBelowCount.setText(String.valueOf(beforeBelowBucket));
        beforeBelowPercent.setText(beforeBelowPct + "%");
        beforeWithinCount.setText(String.valueOf(beforeWithinBucket));
        beforeWithinPercent.setText(beforeWithinPct + "%");
        beforeAboveCount.setText(String.valueOf(beforeAboveBucket));
        beforeAbovePercent.setText(beforeAbovePct + "%");
        beforeHyperCount.setText(String.valueOf(beforeHyperBucket));
        beforeHyperPercent.setText(beforeHyperPct + "%");

        beforeCount = 0;
        this.beforeSum = 0;
        beforeWithinBucket = 0;
        beforeHypoBucket = 0;
        beforeBelowBucket = 0;
        beforeAboveBucket = 0;
        beforeHyperBucket = 0;
    }

    /**
     * Works like updateBeforeMealStats, but for event 3 readings, using the after-meal count, sum
     * and buckets.
     */
    @SuppressLint("SetTextI18n")
    void updateAfterMealStats(int afterSum) {
        float avg = 0.0f;
        int roundedAvg = 0;

        if (afterSum != 0) {
            avg = (float) afterSum / afterCount;
            roundedAvg = Math.round(avg);
        }
        // 식후
        String after = getString(R.string.statistics_after)
                + "(" + afterCount + ")";
        afterMealHeader.setText(after);

        if(unitMode == 0) {
            afterAverageValue.setText(String.valueOf(roundedAvg)); // 식후 평균

        }else if(unitMode == 1) {
            afterAverageValue.setText(String.valueOf(Math.round(avg/18f*10)/10f)); // 식후 평균
        }

        int afterHypoPct = (int) Math.round((double) afterHypoBucket / afterCount * 100.0);
        int afterBelowPct = (int) Math.round((double) afterBelowBucket / afterCount * 100.0);
        int afterWithinPct = (int) Math.round((double) afterWithinBucket / afterCount * 100.0);
        int afterAbovePct = (int) Math.round((double) afterAboveBucket / afterCount * 100.0);
        int afterHyperPct = (int) Math.round((double) afterHyperBucket / afterCount * 100.0);

        afterHypoCount.setText(String.valueOf(afterHypoBucket));
        afterHypoPercent.setText(afterHypoPct + "%");
        afterBelowCount.setText(String.valueOf(afterBelowBucket));
        afterBelowPercent.setText(afterBelowPct + "%");
        afterWithinCount.setText(String.valueOf(afterWithinBucket));
        afterWithinPercent.setText(afterWithinPct + "%");
        afterAboveCount.setText(String.valueOf(afterAboveBucket));
        afterAbovePercent.setText(afterAbovePct + "%");
        afterHyperCount.setText(String.valueOf(afterHyperBucket));
        afterHyperPercent.setText(afterHyperPct + "%");

        afterCount = 0;
        this.afterSum = 0;
        afterWithinBucket = 0;
        afterHypoBucket = 0;
        afterBelowBucket = 0;
        afterAboveBucket = 0;
        afterHyperBucket = 0;
    }

    /**
     * Sets pastDayStart to the current day shifted by days. A negative count moves back across
     * month and year ends as the calendar rolls over, so -6 gives the sixth day before today.
     */
    void setPastDayRange(int days) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, days);
        Date pastDay = cal.getTime();
        pastDayStart = dateFormat.format(pastDay);
    }

    /**
     * Formats the current day as yyyy-MM-dd into todayDate, which every preset uses as the end of
     * its span.
     */
    void setTodayDate() {
        Date today = new Date();
        todayDate = dateFormat.format(today);
    }

}
