/*
 * Draws a line chart of glucose readings over a chosen span of days, with a red high line and a
 * blue low line on the left axis. The action-bar spinner picks a preset span or a custom one. Each
 * choice sets rangeMode and date strings, then calls loadRange. loadRange builds one x label per
 * day and passes the data span to loadRangeDates and loadData, which read records day by day and
 * fill the point lists that updateChart draws. onCreateView reads units and goals before
 * setupChart, because setupChart converts the limits when units are mmol/L. Custom dates and mode
 * persist in the "dialog" SharedPreferences, and the spinner position persists under "TREND_POS".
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

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;
import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;
import com.cyvatra.linkdr.linkdr20.common.PreferenceHelper;

public class TrendFragment extends Fragment implements MainActivity.BackHandler {

    DatabaseHelper databaseHelper;
    private Spinner periodSpinner;

    /**
     * Defaults in mg/dL; loadGoals resets and may replace them, and setupChart divides the two
     * limits by 18 when unitIndex is 1.
     */
    int hypoLimit = 70;
    int hyperLimit = 140;
    /**
     * Read from the goal table by loadGoals.
     */
    int minGoal = 80;
    int maxGoal = 130;

    int baseValue = 0;
    private TextView unitsView;
    /**
     * Holds the last reading parsed in loadData; convertValueToMmol overwrites it with the
     * converted value.
     */
    Float latestValue = 0F;

    private LineChart chart;

    /**
     * 0 means a preset span and 1 a custom span; buildXAxisLabels picks the data span by it and
     * loads nothing for any other value.
     */
    private int rangeMode = 0;
    /**
     * Persisted as "mode": 1 after the custom dialog is confirmed or cancelled, and 0 after any
     * preset. Spinner position 5 opens the dialog only when it is 0.
     */
    private int savedMode = 0;
    /**
     * rangeStart, rangeEnd and todayDate are yyyy-MM-dd strings; rangeEnd is the day after today.
     */
    private String rangeStart = "";
    private String rangeEnd = "";
    private String todayDate = "";

    int unitIndex = 0;      // 0 = mg/dL, 1 = mmol/L
    String language = "";

    /**
     * buildXAxisLabels replaces this with an MM/dd pattern when the language is "ko", and it stays
     * replaced for the rest of the fragment's life.
     */
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM");
    SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * xLabels[i] labels the i-th day from the span start, so x = i on the chart; glucoseValues[i]
     * is drawn at x = dayOffsets[i].
     */
    private ArrayList<String> xLabels;          // x축 날짜 문자열
    private ArrayList<Float> dayOffsets;        // 그래프 날짜 위치
    private ArrayList<Float> glucoseValues;     // Y축 혈당 값 (float로 통일)

    /**
     * Custom span: startDate is the first day, saveEndDate the last chosen day, and endDate the
     * day after it.
     */
    String startDate = "";
    String endDate = "";
    String saveEndDate = "";
    /**
     * Days in the custom span, counting both ends; saved as "testPerDay".
     */
    int periodDays = 0;
    /**
     * Read from preferences before the new position is stored, so it holds the previously saved
     * position; cancel in the custom dialog returns the spinner to it.
     */
    int selectedPeriod;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper opened in onCreateView is released with the view.
        databaseHelper.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The spinner exists only after onCreateOptionsMenu has run; the default position 1 is the
        // 7-day preset.
        if (periodSpinner != null) {
            int restoredPos = PreferenceHelper.getInt(requireContext(), "TREND_POS", 1);
            periodSpinner.setSelection(restoredPos);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Unregisters itself from MainActivity before popping, so later back presses are no longer
     * routed here. It pops only when the back stack has an entry, and any exception is printed.
     */
    @Override
    public void handleBack() {
        try {
            MainActivity mainActivity = (MainActivity)requireActivity();
            mainActivity.setBackHandler(null);

            FragmentManager fm = mainActivity.getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0)
                fm.popBackStack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from updateChart on every redraw; it turns off all touch, drag and zoom, hides the
     * right axis and lays the legend out on top. updateChart then disables the legend anyway.
     */
    void configureChart() {
        // 배경 설정
        chart.setGridBackgroundColor(Color.WHITE);
        chart.setDrawGridBackground(false);
        // 그래프 주석 제거
        chart.getDescription().setEnabled(false);
        // 터치, 확대, 축소 비활성화
        chart.setDrawBorders(false);
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        // X축 라벨 활성화
        chart.getXAxis().setEnabled(true);
        // 그리드 라인
        chart.getXAxis().setAvoidFirstLastClipping(true);
        // Y축 우측 제거
        chart.getAxisRight().setEnabled(false);
        // 범례 설정
        Legend legend = chart.getLegend();
        legend.setXEntrySpace(20);
        legend.setTextSize(11f);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
    }

    void styleDataSet(LineDataSet ds) {
        ds.setLineWidth(2.0f);
        ds.setValueTextSize(0f);
        ds.setCircleRadius(5f);
    }

    /**
     * A string that does not parse, such as an empty custom date, prints the exception and leaves
     * the chart as it was.
     */
    void loadRange(String startYmd, String endYmd) {
        try {
            Date startDate = isoFormat.parse(startYmd);
            Date endDate = isoFormat.parse(endYmd);

            buildXAxisLabels(startDate, endDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        // The cast requires the host to be MainActivity, and the fragment handles back presses
        // from attach until handleBack clears it.
        super.onAttach(context);
        ((MainActivity)context).setBackHandler(this);
    }

    /**
     * Adds one label per day from start to end inclusive, then loads data for a span chosen by
     * rangeMode. For the 7-day preset, start is today minus 6 and end is tomorrow, so 8 labels are
     * built.
     */
    void buildXAxisLabels(Date start, Date end)
    {
        xLabels.clear();

        Calendar cal;
        Date d = start;

        while (d.compareTo(end) <= 0) {
            if (language.equals("ko"))
                dayFormat = new SimpleDateFormat("MM/dd");
            xLabels.add(dayFormat.format(d));

            cal = Calendar.getInstance();
            cal.setTime(d);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            d = cal.getTime();
        }

        // 해당 리스트 날짜와 데이터 매칭
        String chartStart;
        String chartEnd;

        // Presets load data up to today while their labels run to tomorrow. A custom span loads
        // data up to saveEndDate while its labels run to endDate, one day later, so the last label
        // never has points.
        if (rangeMode == 0) {
            // 일반 프리셋
            chartStart = rangeStart;
            chartEnd = todayDate;
        } else if (rangeMode == 1) {
            // 사용자 지정 범위
            chartStart = startDate;
            chartEnd = saveEndDate;
        } else {
            return;
        }

        loadRangeDates(chartStart, chartEnd);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 액션바 설정하기 위해
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first keeps the host's items from stacking with this menu's spinner item each
        // time the menu is rebuilt.
        menu.clear();
        inflater.inflate(R.menu.actionbar_spinner, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Actionbar Spinner 구성
        MenuItem menuItem = menu.findItem(R.id.spinner);
        periodSpinner = (Spinner) menuItem.getActionView();

        // 어댑터 생성
        ArrayAdapter adapter = ArrayAdapter.createFromResource(
                requireActivity(),
                R.array.period,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // 어댑터 설정
        periodSpinner.setAdapter(adapter);

        // OnItemSelectedListener 설정
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // This runs before putInt, so the value is the position stored before this
                // selection.
                selectedPeriod = PreferenceHelper.getInt(requireContext(), "TREND_POS", position);

                // 설정된 Spinner 값을 SharedPreferences 업데이트
                PreferenceHelper.putInt(requireContext(), "TREND_POS", position);

                // Positions 0 to 4 are today, 7, 14, 30 and 90 days. Each preset stores mode 0, so
                // the next custom choice opens the dialog again.
                switch (position) {
                    case 0:
                        setRangeToday();
                        savedMode = 0;
                        savePrefs();
                        break;
                    case 1:
                        setLast7Days();
                        savedMode = 0;
                        savePrefs();
                        break;
                    case 2:
                        setLast14Days();
                        savedMode = 0;
                        savePrefs();
                        break;
                    case 3:
                        setLast30Days();
                        savedMode = 0;
                        savePrefs();
                        break;
                    case 4:
                        setLast90Days();
                        savedMode = 0;
                        savePrefs();
                        break;
                    case 5:
                        // Reuses saved custom dates when a custom span was set before; otherwise
                        // it asks for dates.
                        loadCustomPrefs();
                        if (savedMode == 0)
                            showCustomDateDialog();
                        else
                            setCustomRange();
                        break;
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // onCreateView only sets up the axes; chart data is loaded by the selection listener
        // above, starting from this saved position.
        int initialPos = PreferenceHelper.getInt(requireContext(), "TREND_POS", 1);
        periodSpinner.setSelection(initialPos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The steps keep an order: the helper is opened before loadUnits and loadGoals query it,
        // and the lists exist before any load. unitIndex and the limits are read before setupChart
        // uses them, and setToday and setEndTomorrow fill the dates that the presets read.
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.report_analysis_graph, container, false);

        // retrieve language from util
        language = LanguageUtil.getLanguage(requireContext());

        databaseHelper = new DatabaseHelper(requireActivity());
        databaseHelper.open();

        unitsView = (TextView) rootView.findViewById(R.id.graph_units);
        chart = (LineChart) rootView.findViewById(R.id.graph_line);

        // 리스트 초기화
        xLabels = new ArrayList<>();
        dayOffsets = new ArrayList<>();
        glucoseValues = new ArrayList<>();

        // load unit
        loadUnits();
        loadGoals();
        setToday();
        setEndTomorrow();
        setupChart();

        return rootView;
    }

    private void setCustomRange() {
        // Labels run from startDate to endDate, while data runs from startDate to saveEndDate.
        rangeMode = 1;
        loadRange(startDate, endDate);
    }

    private void setRangeToday() {
        // Labels today and tomorrow; data covers today only.
        rangeMode = 0;
        rangeStart = todayDate;
        loadRange(rangeStart, rangeEnd);
    }

    private void setLast7Days() {
        rangeMode = 0;
        // An offset of -6 plus today gives 7 days of data; the 14, 30 and 90 presets use one less
        // than their day count in the same way.
        setStartOffset(-6); // 7일
        loadRange(rangeStart, rangeEnd);
    }

    private void setLast14Days() {
        rangeMode = 0;
        setStartOffset(-13);
        loadRange(rangeStart, rangeEnd);
    }

    private void setLast30Days() {
        rangeMode = 0;
        setStartOffset(-29);
        loadRange(rangeStart, rangeEnd);
    }

    private void setLast90Days() {
        rangeMode = 0;
        setStartOffset(-89);
        loadRange(rangeStart, rangeEnd);
    }

    /**
     * Computed once per view from the current clock; rangeEnd ends the label span of every preset.
     */
    private void setEndTomorrow() {
        // set calendar with today + 1 day
        GregorianCalendar calDate = new GregorianCalendar();
        calDate.add(Calendar.DAY_OF_MONTH, 1);
        Date tomorrow = calDate.getTime();

        rangeEnd = isoFormat.format(tomorrow);
    }

    /**
     * Counts from the current day, so -6 lands six calendar days back, whatever the month.
     */
    private void setStartOffset(int days) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.DAY_OF_MONTH, days);
        Date start = cal.getTime();
        rangeStart = isoFormat.format(start);
    }

    private void loadRangeDates(String startYmd, String endYmd) {

        try {
            Date start = isoFormat.parse(startYmd);
            Date end = isoFormat.parse(endYmd);
            loadData(start, end);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds to whole numbers, e.g. 140 / 18 = 7.78 becomes 8 and 70 / 18 = 3.89 becomes 4. The
     * min and max goals are not converted.
     */
    private void convertGoalsToMmol() {
        float factor = 18.0f;

        hyperLimit = Math.round(hyperLimit / factor);
        hypoLimit = Math.round(hypoLimit / factor);
        baseValue = Math.round(baseValue / factor);
    }

    /**
     * Keeps one decimal, e.g. 100 / 18 = 5.555, times 10 is 55.56, which rounds to 56 and gives
     * 5.6.
     */
    private void convertValueToMmol(float mgdlValue) {
        float factor = 18.0f;
        latestValue = Math.round((mgdlValue / factor) * 10f) / 10f;
    }

    private void setToday() {
        Date today = new Date();
        todayDate = isoFormat.format(today);
    }

    /**
     * A missing units table shows an empty unit text and keeps unitIndex as it was (0 at first). A
     * stored text other than mg/dL or mmol/L also keeps unitIndex, and a missing column falls back
     * to mg/dL.
     */
    private void loadUnits() {
        try {
            boolean unitExists = databaseHelper.hasUnitsTable();
            String savedUnits = "mg/dL";

            if (unitExists) {
                Cursor cursor = databaseHelper.getUnits();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int unitColIndex = cursor.getColumnIndex("glucoseunits");
                        savedUnits = (unitColIndex >= 0) ? cursor.getString(unitColIndex) : "mg/dL";
                        if (savedUnits.equals("mg/dL"))
                            unitIndex = 0;
                        else if (savedUnits.equals("mmol/L"))
                            unitIndex = 1;
                    } else
                        unitIndex = 0;
                    cursor.close();
                } else
                    unitIndex = 0;
            } else
                savedUnits = "";

            unitsView.setText(savedUnits);

        } catch (SQLException e) {
            // On SQLException the unit text and unitIndex stay as they were.
            System.out.println("Get Units of value Fail");
        }
    }

    private void loadGoals() {
        boolean goalTableExists = databaseHelper.hasGoalTable();
        // The defaults again: a view made again may hold them already converted to mmol/L.
        hyperLimit = 140;
        hypoLimit = 70;

        // Goals are only read when the goal table exists and reports a non-zero count
        if (!goalTableExists || databaseHelper.getGoalCount() == 0) {
            return;
        }

        String minLow = "";
        String maxHigh = "";
        String highLimit = "";
        String lowLimit = "";

        // With no row, or with missing columns, the strings stay empty and each value takes its
        // default below.
        Cursor cursor = databaseHelper.getGoals();
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                int minColIndex = cursor.getColumnIndex("minglucosegoal");
                if (minColIndex >= 0)
                    minLow = cursor.getString(minColIndex);

                int maxColIndex = cursor.getColumnIndex("maxglucosegoal");
                if (maxColIndex >= 0)
                    maxHigh = cursor.getString(maxColIndex);

                int hyperColIndex = cursor.getColumnIndex("hyperglucose");
                if (hyperColIndex >= 0)
                    highLimit = cursor.getString(hyperColIndex);

                int hypoColIndex = cursor.getColumnIndex("hypoglucose");
                if (hypoColIndex >= 0)
                    lowLimit = cursor.getString(hypoColIndex);
            }

            // Values are stored as text and may hold decimals; "135.6" is parsed and rounded to
            // 136.
            hyperLimit = highLimit.isEmpty() ? 140 : (int) Math.round(Double.parseDouble(highLimit));
            hypoLimit = lowLimit.isEmpty() ? 70 : (int) Math.round(Double.parseDouble(lowLimit));
            maxGoal = maxHigh.isEmpty() ? 130 : (int) Math.round(Double.parseDouble(maxHigh));
            minGoal = minLow.isEmpty() ? 80 : (int) Math.round(Double.parseDouble(minLow));

            cursor.close();
        }
    }

    private void setupChart() {
        AxisBase leftAxis = chart.getAxisLeft();
        chart.getAxisRight().setEnabled(false);
        // Zero dash and space lengths give a solid grid line in light grey.
        leftAxis.enableGridDashedLine(10.0f, 0f, 0f);
        leftAxis.setGridColor(Color.rgb(213, 213, 213));

        // Y축 범위는 단위에 따라 다름
        if (unitIndex == 0) {
            leftAxis.setAxisMaximum(600.0f);
            leftAxis.setAxisMinimum(0f);
        } else if (unitIndex == 1) {
            leftAxis.setAxisMaximum(35.0f);
            leftAxis.setAxisMinimum(0f);
            leftAxis.setLabelCount(7);
        }

        // Runs after loadGoals has set mg/dL values, so both limit lines are drawn in the same
        // unit as the readings.
        if (unitIndex == 1)
            convertGoalsToMmol();

        // 고혈당 기준선
        LimitLine hyperLine = new LimitLine(hyperLimit, "");
        hyperLine.setLineWidth(1.0f);
        hyperLine.enableDashedLine(2.0f, 0f, 0f);
        hyperLine.setTextSize(10.0f);
        hyperLine.setLineColor(Color.rgb(255, 18, 18));

        // 저혈당 기준선
        LimitLine hypoLine = new LimitLine(hypoLimit, "");
        hypoLine.setLineWidth(1.0f);
        hypoLine.enableDashedLine(2.0f, 0f, 0f);
        hypoLine.setTextSize(10.0f);
        hypoLine.setLineColor(Color.rgb(0, 84, 255));

        leftAxis.setDrawLimitLinesBehindData(true);
        // Removing the old lines first keeps a repeated setup from stacking duplicate limit lines.
        leftAxis.removeAllLimitLines();
        leftAxis.addLimitLine(hyperLine);
        leftAxis.addLimitLine(hypoLine);
    }

    private void updateChart() {
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.BLACK);
        // Day i sits at x = i, so the axis runs from just left of day 0 to the last label.
        xAxis.setAxisMinimum(-0.1f);

        int labelCount = xLabels.size();
        xAxis.setAxisMaximum(labelCount - 1);
        // At most 7 labels are drawn; for a 30-day span the chart spaces them.
        xAxis.setLabelCount(Math.min(labelCount, 7));
        xAxis.setGranularity(1.0f);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Truncates x to a label index, so a point at 3.5 falls under the label for day 3;
                // an index past the list returns null.
                return (xLabels.size() > (int) value) ? xLabels.get((int) value) : null;
            }
            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        xAxis.setGranularityEnabled(true);

        configureChart();

        LineData dataSets = new LineData();
        List<Entry> entries = new ArrayList<>();
        LineDataSet ds = new LineDataSet(entries, "Glucose");

        // With no readings, no data set is added and the chart gets an empty LineData.
        if (glucoseValues.size() != 0) {
            for (int i = 0; i < glucoseValues.size(); i++)
                entries.add(new Entry(dayOffsets.get(i), glucoseValues.get(i)));

            styleDataSet(ds);

            // 데이터셋들을 모아두기
            dataSets.addDataSet(ds);
        }

        dataSets.notifyDataChanged();

        chart.getLegend().setEnabled(false);

        chart.setData(dataSets);

        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Walks each day from start to end inclusive and queries that day's records. Each kept reading
     * adds a value and an x offset: whole days since start plus a fraction that spreads the day's
     * readings. updateChart runs afterwards even when nothing was found.
     */
    private void loadData(Date start, Date end) {

        dayOffsets.clear();
        glucoseValues.clear();

        Cursor allRecords = databaseHelper.getAllRecords();

        if (allRecords != null) {
            Date day = start;

            // for each day
            while (day.compareTo(end) <= 0) {
                String currentDate = isoFormat.format(day);
                Cursor cursor = databaseHelper.getRecordsByDate(currentDate);

                int numberTests = 0;
                int index = 0;

                if (cursor != null) {
                    // allRecords is only checked for having at least one row; when the record
                    // table is empty no day gets any points.
                    if (allRecords.moveToFirst()) {

                        while (cursor.moveToNext()) {
                            int valueColIndex = cursor.getColumnIndex("saveglucose");
                            String strValue = (valueColIndex >= 0) ? cursor.getString(valueColIndex) : "";

                            int dateColIndex = cursor.getColumnIndex("savedate");
                            String saveDate = (dateColIndex >= 0) ? cursor.getString(dateColIndex) : "";

                            int eventColIndex = cursor.getColumnIndex("saveevent");
                            // A missing event column defaults to "4", which drops the row below.
                            String saveEvent = (eventColIndex >= 0) ? cursor.getString(eventColIndex) : "4";

                            try {
                                // Skips empty values, the values "601" and "19", and event "4";
                                // these rows are not counted in numberTests.
                                if (strValue.isEmpty() || strValue.equals("601") || strValue.equals("19") || saveEvent.equals("4"))
                                    continue;

                                numberTests++;

                                latestValue = Float.parseFloat(strValue);

                                if (unitIndex == 1)
                                    convertValueToMmol(latestValue);

                                glucoseValues.add(latestValue);

                                if (!saveDate.isEmpty()) {
                                    // numberTests is already incremented, so the first reading
                                    // gets 0/1 = 0. The second gets 1/2 = 0.5, and the third gets
                                    // 2/3 = 0.67, rounded to 0.7.
                                    float dayFraction = (float) index / numberTests;
                                    dayFraction = Math.round(dayFraction * 10f) / 10f;

                                    // whole days since the start, rounded as a clock change makes a day 23 or 25 hours
                                    float daysBetween = Math.round((day.getTime() - start.getTime()) / (24 * 60 * 60 * 1000.0));

                                    dayOffsets.add(daysBetween + dayFraction);

                                    index++;
                                }
                            } catch (Exception e) {
                                // A value that does not parse as a float is skipped.
                                continue;
                            }
                        }
                    }

                    cursor.close();
                }

                // update to next day
                Calendar cal = Calendar.getInstance();
                cal.setTime(day);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                day = cal.getTime();
            }

            // Every per-day cursor is closed inside the loop, and the cursor with all records is
            // closed once at the end.
            allRecords.close();
        }

        updateChart();
    }

    /**
     * Writes the mode with the custom dates currently held; a preset stores mode 0 but keeps the
     * last custom dates in the file.
     */
    private void savePrefs() {
        SharedPreferences prefs =
                requireActivity().getSharedPreferences("dialog", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mode", savedMode);
        editor.putString("startDate", startDate);
        editor.putString("endDate", endDate);
        editor.putString("saveEndDate", saveEndDate);
        editor.putInt("testPerDay", periodDays);
        editor.apply();
    }

    /**
     * periodDays is saved but not read back here.
     */
    private void loadCustomPrefs() {
        SharedPreferences prefs =
                requireActivity().getSharedPreferences("dialog", Context.MODE_PRIVATE);

        savedMode = prefs.getInt("mode", 0);

        startDate = prefs.getString("startDate", "");
        endDate = prefs.getString("endDate", "");
        saveEndDate = prefs.getString("saveEndDate", "");
    }

    private void showCustomDateDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.customize_dialog_date, null);
        dialogBuilder.setView(dialogView);

        final DatePicker startDatePicker = (DatePicker) dialogView.findViewById(R.id.datePicker_startDate);
        final DatePicker endDatePicker = (DatePicker) dialogView.findViewById(R.id.datePicker_endDate);
        final TextView startDateText = (TextView) dialogView.findViewById(R.id.textView_StartDate);
        final TextView endDateText = (TextView) dialogView.findViewById(R.id.textView_EndDate);
        final TextView sendStartDate = (TextView) dialogView.findViewById(R.id.textView_SendStartDate);
        final TextView sendEndDate = (TextView) dialogView.findViewById(R.id.textView_SendEndDate);
        final TextView sendSaveEndDate = (TextView) dialogView.findViewById(R.id.textView_SendSaveEndDate);
        final Button confirm = (Button) dialogView.findViewById(R.id.button_confirm);
        final Button cancel = (Button) dialogView.findViewById(R.id.button_cancel);

        // Prefilled texts: start is today, the last day is the day number plus one and the end is
        // the day number plus two. Month and year are not adjusted.
        final GregorianCalendar calendar = new GregorianCalendar();
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH);
        int startDay = calendar.get(Calendar.DAY_OF_MONTH);
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH);
        int endDay = calendar.get(Calendar.DAY_OF_MONTH) + 2;
        int saveEndYear = calendar.get(Calendar.YEAR);
        int saveEndMonth = calendar.get(Calendar.MONTH);
        int saveEndDay = calendar.get(Calendar.DAY_OF_MONTH) + 1;

        sendStartDate.setText(String.format(Locale.KOREA, "%04d-%02d-%02d", startYear, startMonth + 1, startDay));
        sendEndDate.setText(String.format(Locale.KOREA, "%04d-%02d-%02d", endYear, endMonth + 1, endDay));
        sendSaveEndDate.setText(String.format(Locale.KOREA, "%04d-%02d-%02d", saveEndYear, saveEndMonth + 1, saveEndDay));

        final AlertDialog dialog = dialogBuilder.create();
        // Not cancelable, so only the confirm and cancel buttons close the dialog.
        dialog.setCancelable(false);

        startDatePicker.init(startYear, startMonth, startDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                // Writes startDate directly, so a changed start date is kept even if the dialog is
                // cancelled.
                startDate = String.format(Locale.KOREA, "%04d-%02d-%02d", year, month + 1, day);
                sendStartDate.setText(startDate);
            }
        });

        endDatePicker.init(saveEndYear, saveEndMonth, saveEndDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                // DatePicker months start at 0, so they are shifted to 1-12 before the checks.
                month = month + 1;
                boolean leapYear;

                // A year divisible by 4 is leap, except a century year, which is leap only when
                // also divisible by 400.
                if (year % 4 == 0)
                {
                    if(year % 100 != 0 || year % 400 == 0)
                        leapYear = true;
                    else
                        leapYear = false;
                }
                else
                {
                    leapYear = false;
                }

                // endDate is the day after the picked day; on the last day of February it becomes
                // the first day of the next month.
                if (leapYear) {
                    if ((month == 2) && (day == 29)) {
                        endDate = String.format(Locale.KOREA, "%04d-%02d-%02d", year, month + 1, 1);
                        saveEndDate = String.format(Locale.KOREA, "%04d-%02d-%02d", year, month, day);
                    }
                    else {
                        endDate = String.format(Locale.KOREA, "%04d-%02d-%02d", year, month, day + 1);
                        saveEndDate = String.format(Locale.KOREA, "%04d-%02d-%02d", year, month, day);
                    }
                }
                else {
                    if ((month == 2) && (day == 28)) {
                        endDate = String.format(Locale.KOREA, "%04d-%02d-%02d", year, month + 1, 1);
                        saveEndDate = String.format(Locale.KOREA, "%04d-%02d-%02d", year, month, day);
                    }
                    else {
                        endDate = String.format(Locale.KOREA, "%04d-%02d-%02d", year, month, day + 1);
                        saveEndDate = String.format(Locale.KOREA, "%04d-%02d-%02d", year, month, day);
                    }
                }

                sendEndDate.setText(endDate);
                sendSaveEndDate.setText(saveEndDate);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Date dt1 = isoFormat.parse(sendStartDate.getText().toString());
                    // The span is checked on the displayed start and last-day texts; endDate only
                    // ends the labels.
                    Date dt2 = isoFormat.parse(sendSaveEndDate.getText().toString());

                    long diff = dt2.getTime() - dt1.getTime();
                    // Rounded, as a clock change makes a day 23 or 25 hours.
                    long diffDay = Math.round(diff / (24 * 60 * 60 * 1000.0));

                    // A negative difference means the start is after the last day; spans up to 90
                    // days are accepted. For start today and a last day six days later, diffDay is
                    // 6 and periodDays 7.
                    if (diffDay < 0) {
                        Toast.makeText(requireActivity(), getString(R.string.dialog_start_before), Toast.LENGTH_SHORT).show();
                    } else if (diffDay <= 90) {
                        startDate = sendStartDate.getText().toString();
                        endDate = sendEndDate.getText().toString();
                        saveEndDate = sendSaveEndDate.getText().toString();
                        // periodDays stores the day count with both ends, and savePrefs persists it.
                        periodDays = (int) diffDay + 1;

                        // The fields are set just above, and setCustomRange redraws before the
                        // mode is saved as 1.
                        setCustomRange();

                        savedMode = 1;
                        savePrefs();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(requireActivity(), getString(R.string.dialog_start_excess), Toast.LENGTH_SHORT).show();
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Applies whatever custom dates the fields hold (saved ones or ones changed in the
        // pickers) and saves mode 1. It then asks the spinner to return to the position held
        // before the custom choice.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Cancel always stores 2 as the day count, whatever the dates span.
                    periodDays = 2;
                    setCustomRange();
                    savedMode = 1;
                    savePrefs();
                    dialog.dismiss();
                    periodSpinner.setSelection(selectedPeriod);

                } catch (Exception e) {
                    // Do Nothing
                }
            }
        });
        dialog.show();
    }
}
