/*
 * Builds a shareable glucose report: it reads the profile, unit setting and goal limits through
 * DatabaseHelper, lets the user pick a fixed or custom period from an action-bar spinner, and
 * fills a line chart and three statistics tables for that period (all readings, event "2" readings
 * and event "3" readings). The spinner listener drives the flow: it sets pastDay or the custom
 * dates, calls loadRangeDates to rebuild the x labels and chart points, and calls loadStatistics,
 * which accumulates counts and sums into fields that the compute methods turn into display strings
 * and then reset. The share button writes the header and tables into the report layout, waits for
 * its next layout pass, saves it as a PNG in the cache directory and sends it through a chooser
 * with a FileProvider URI. The custom range is kept in the "dialog" SharedPreferences and the
 * spinner position under "TREND_POS", so both carry over between visits.
 */
package com.cyvatra.linkdr.linkdr20;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;
import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;
import com.cyvatra.linkdr.linkdr20.common.PreferenceHelper;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself with the host as back handler in onAttach; onAttach, handleBack and the edit
 * button all cast the host to MainActivity, so this fragment can only live in that activity.
 */
public class ShareReportFragment extends Fragment implements MainActivity.BackHandler {
    /**
     * Opened in onCreateView and closed in onDestroyView, so every loader that queries it has to
     * run between those two callbacks.
     */
    DatabaseHelper db;
    LineChart glucoseChart;
    /**
     * One label per day from the range start through the end passed to loadRangeDates; drawChart
     * sizes the x axis from this list's length.
     */
    private ArrayList<String> xLabels;
    /**
     * Chart y values in the active unit, filled by loadGlucoseData and paired index by index with
     * glucoseDays in drawChart.
     */
    private ArrayList<Float> glucoseValues;
    /**
     * X positions: whole days since the range start plus a tenths fraction for the reading's order
     * within that day.
     */
    private ArrayList<Float> glucoseDays;
    Spinner periodSpinner;
    TextView lastNameView;
    TextView firstNameView;
    TextView birthView;
    TextView genderView;
    Button shareSendButton;
    Button shareEditButton;
    TextView unitsView;
    LinearLayout reportLayout;
    LinearLayout shareCaptureLayout;
    /**
     * Holds the spinner position stored before the latest selection; the date dialog's cancel
     * button moves the spinner back to it.
     */
    int trendPosition;
    /**
     * 0 shows values as stored (mg/dL); 1 divides by 18 and rounds to tenths for mmol/L. Set by
     * loadUnits.
     */
    int glucoseUnitMode = 0;
    /**
     * Counts and sums filled by loadStatistics and read by the compute methods. The compute
     * methods zero the sums and the before/after counts, and loadStatistics zeroes all three
     * counts before it starts, so each load begins from 0.
     */
    int overallCount = 0;
    int afterCount = 0;
    int beforeCount = 0;
    int overallSum = 0;
    int beforeSum = 0;
    int afterSum = 0;
    /**
     * yyyy-MM-dd strings: todayDate is the last day of a fixed period, pastDay its first day, and
     * tomorrowDate the label end for fixed periods.
     */
    String todayDate = "";
    String pastDay = "";
    String tomorrowDate = "";
    String placeholderText = "";
    /**
     * Number of days in the period with both ends counted (7 for the 7-day entry); stored under
     * "testPerDay".
     */
    int days = 0;
    String glucoseUnits = "";
    String language = "";
    String birthDate = "";
    /**
     * 1 means a custom range is stored and the next custom pick reuses it; 0 means the next custom
     * pick opens the date dialog.
     */
    private int dateRangeMode = 0;
    /**
     * startDate is the first custom day; endDate is the day after saveEndDate and bounds the chart
     * labels; saveEndDate is the chosen last day and bounds the statistics and the share header.
     */
    private String startDate = "";
    private String endDate = "";
    private String saveEndDate = "";
    /**
     * Display strings for the three statistics tables; fillStatisticsTable shows these defaults
     * until the first load. Band cells read "percent% (count)".
     */
    private String before_count = "0";
    private String before_average = "0";
    private String before_standard = "-";
    private String before_above = "0% (0)";
    private String before_below = "0% (0)";
    private String before_within = "0% (0)";
    private String before_hypo = "0% (0)";
    private String before_hyper = "0% (0)";
    private String after_count = "0";
    private String after_average = "0";
    private String after_standard = "-";
    private String after_above = "0% (0)";
    private String after_below = "0% (0)";
    private String after_within = "0% (0)";
    private String after_hypo = "0% (0)";
    private String after_hyper = "0% (0)";
    private String overall_count = "0";
    private String overall_average = "0";
    private String overall_standard = "-";
    private String overall_above = "0% (0)";
    private String overall_below = "0% (0)";
    private String overall_within = "0% (0)";
    private String overall_hypo = "0% (0)";
    private String overall_hyper = "0% (0)";
    /**
     * Per-band reading counts for the overall, before and after tables, raised by the classify
     * methods and zeroed by the compute methods.
     */
    int within_count = 0;
    int hypo_count = 0;
    int below_count = 0;
    int above_count = 0;
    int hyper_count = 0;
    int before_within_count = 0;
    int before_hypo_count = 0;
    int before_below_count = 0;
    int before_above_count = 0;
    int before_hyper_count = 0;
    int after_within_count = 0;
    int after_hypo_count = 0;
    int after_below_count = 0;
    int after_above_count = 0;
    int after_hyper_count = 0;
    /**
     * Band limits compared with the rounded stored values; loadGoals replaces these defaults. With
     * the defaults, 69 is hypo, 75 below, 80 to 130 within, 131 to 140 above and 141 hyper.
     */
    int hypoLimit = 70;
    int hyperLimit = 140;
    int goalMin = 80;
    int goalMax = 130;
    /**
     * Scratch value: loadGlucoseData parses each reading into it and convertMgToMmol overwrites it
     * with the converted figure.
     */
    float glucoseNum = 0.0f;
    /**
     * 0 for the fixed periods (pastDay to todayDate), 1 for the custom period (startDate to
     * saveEndDate); loadDateLabels and fillShareHeader choose their range from it.
     */
    private int period = 0;
    /**
     * dbDateFormat matches the stored date strings; onCreateView replaces spinnerDateFormat with
     * MM/dd for Korean, and fillShareHeader replaces shareDateFormat each time it runs.
     */
    SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    SimpleDateFormat spinnerDateFormat = new SimpleDateFormat("dd/MM", Locale.US);
    SimpleDateFormat shareDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    /**
     * Copied from the profile text views when share is pressed; buildShareText and fillShareHeader
     * read these copies, not the views.
     */
    String lastName = "";
    String firstName = "";
    String birthText = "";
    String genderText = "";

    public ShareReportFragment() {
    }

    /**
     * Writes the custom-range state under the same keys loadPreferences reads; apply updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    private void savePreferences() {
        SharedPreferences preferences = requireActivity()
                .getSharedPreferences("dialog", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("mode", dateRangeMode);
        editor.putString("startDate", startDate);
        editor.putString("endDate", endDate);
        editor.putString("saveEndDate", saveEndDate);
        editor.putInt("testPerDay", days);
        editor.apply();
    }

    /**
     * The dialog keeps three text views (start, query end, saved end) in step with the pickers,
     * and confirm reads the dates back from those texts, so a picker change only takes effect
     * through them.
     */
    private void showDateRangeDialog() {
        dateRangeMode = 1;
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View view = getLayoutInflater().inflate(R.layout.customize_dialog_date, null);
        builder.setView(view);
        final DatePicker startDatePicker = (DatePicker) view.findViewById(R.id.datePicker_startDate);
        final DatePicker endDatePicker = (DatePicker) view.findViewById(R.id.datePicker_endDate);
        final TextView sendStartText = (TextView) view.findViewById(R.id.textView_SendStartDate);
        final TextView sendEndText = (TextView) view.findViewById(R.id.textView_SendEndDate);
        final TextView sendSaveEndText = (TextView) view.findViewById(R.id.textView_SendSaveEndDate);
        Button confirmButton = (Button) view.findViewById(R.id.button_confirm);
        Button cancelButton = (Button) view.findViewById(R.id.button_cancel);
        // Every triple starts at today; the end text is two day-numbers ahead and the saved end
        // one ahead, made by adding to the day number directly, so on day 10 they read day 12 and
        // day 11 of the same month.
        GregorianCalendar calendar = new GregorianCalendar();
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH);
        int startDay = calendar.get(Calendar.DATE);
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH);
        int endDay = calendar.get(Calendar.DATE);
        int saveEndYear = calendar.get(Calendar.YEAR);
        int saveEndMonth = calendar.get(Calendar.MONTH);
        int saveEndDay = calendar.get(Calendar.DATE);
        endDay = endDay + 2;
        saveEndDay = saveEndDay + 1;
        // Calendar.MONTH is zero-based, hence the +1 in every formatted month.
        sendStartText.setText(String.format(Locale.US, "%04d-%02d-%02d", startYear, startMonth + 1, startDay));
        sendEndText.setText(String.format(Locale.US, "%04d-%02d-%02d", endYear, endMonth + 1, endDay));
        sendSaveEndText.setText(String.format(Locale.US, "%04d-%02d-%02d", saveEndYear, saveEndMonth + 1, saveEndDay));
        final AlertDialog dialog = builder.create();
        // Not cancelable, so the dialog only closes through confirm or cancel, and both of them
        // load the report and save preferences.
        dialog.setCancelable(false);
        // The start listener writes startDate at once, before confirm, so cancel also sees a
        // changed start.
        startDatePicker.init(startYear, startMonth, startDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                startDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                sendStartText.setText(startDate);
            }
        });
        // The end picker starts on the saved-end day, and its listener derives both the query end
        // and the saved end from the chosen day.
        endDatePicker.init(saveEndYear, saveEndMonth, saveEndDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                // the query end is the day after the chosen end date
                if (((year % 4) == 0) && ((year % 100 != 0) || (year % 400) == 0)) {
                    // month is zero-based, so month 1 is February; on its last day (29 in a leap
                    // year) the next day is written as month 3, day 1.
                    if (day == 29 && month == 1) {
                        endDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 2, 1);
                    } else {
                        // Any other day just adds one to the day number.
                        endDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day + 1);
                    }
                    // The saved end keeps the chosen day itself; statistics and the header use it
                    // as the inclusive end.
                    saveEndDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                } else {
                    // In a common year February ends on day 28, so that day rolls over to March 1.
                    if (month == 1 && day == 28) {
                        endDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 2, 1);
                    } else {
                        endDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day + 1);
                    }
                    saveEndDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                }
                sendEndText.setText(endDate);
                sendSaveEndText.setText(saveEndDate);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("get string : " + startDate + " " + endDate + " " + saveEndDate);
                try {
                    // Both spans come from the text views, so the dates checked are exactly the
                    // ones shown in the dialog.
                    long selectedStartDate = dbDateFormat.parse(sendStartText.getText().toString()).getTime();
                    long selectedEndDate = dbDateFormat.parse(sendSaveEndText.getText().toString()).getTime();
                    // Rounded to whole days of 86,400,000 ms, so a 23-hour span across a clock
                    // change counts as 1 day.
                    long differenceDate = Math.round((selectedEndDate - selectedStartDate) / (24 * 60 * 60 * 1000.0));
                    // Accepted spans are 0 to 90 whole days: a negative span means the start is
                    // after the end, and anything over 90 is refused with a toast. Start and end
                    // on the same day give 0 and days = 1.
                    if (differenceDate < 0) {
                        Toast.makeText(requireActivity(), getString(R.string.dialog_start_before), Toast.LENGTH_SHORT).show();
                    } else if (differenceDate > 90) {
                        Toast.makeText(requireActivity(), getString(R.string.dialog_start_excess), Toast.LENGTH_SHORT).show();
                    } else {
                        startDate = sendStartText.getText().toString();
                        endDate = sendEndText.getText().toString();
                        saveEndDate = sendSaveEndText.getText().toString();
                        dateRangeMode = 1;
                        // days counts both ends, as the fixed periods where 7 days gives
                        // days = 7; the per-day rate in computeOverallStats uses this value.
                        days = (int) differenceDate + 1;
                        // loadStatistics takes the end first: saveEndDate is the inclusive last
                        // day. loadRangeDates gets endDate, one day further, so the labels run one
                        // day past the statistics range, just as the fixed periods end their
                        // labels on tomorrowDate.
                        loadStatistics(saveEndDate, startDate);
                        loadRangeDates(startDate, endDate);
                        // Storing dateRangeMode = 1 makes the next pick of the custom period reuse
                        // these dates instead of reopening the dialog.
                        savePreferences();
                        dialog.dismiss();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel still loads the report with whatever startDate, endDate and saveEndDate
                // hold (stored values, or picker changes already made), sets days to 2, saves with
                // mode 1 and returns the spinner to the previous position.
                days = 2;
                loadStatistics(saveEndDate, startDate);
                loadRangeDates(startDate, endDate);
                System.out.println("get string : " + startDate + " " + endDate + " " + saveEndDate);
                dateRangeMode = 1;
                savePreferences();
                dialog.dismiss();
                periodSpinner.setSelection(trendPosition);
            }
        });
        dialog.show();
    }

    private void shareImage(File file) {
        // Sets the process VM policy to a freshly built one with no checks enabled before the
        // intent is built.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Uri uri = null;
        // With no file the share falls back to text only with type text/plain.
        if (file != null) {
            Context context = requireContext();
            // The authority is the package name plus ".provider" and has to match the provider
            // declared for this app; FileProvider throws IllegalArgumentException for a file
            // outside its configured paths.
            uri = FileProvider.getUriForFile(context, context.getApplicationContext()
                    .getPackageName() + ".provider", file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tab_share));
        // Name, birth and gender go in EXTRA_TEXT next to the image.
        intent.putExtra(Intent.EXTRA_TEXT, buildShareText());
        if (uri != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // setFlags replaces any earlier flags with the read grant, which lets the receiving
            // activity open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        Activity activity = requireActivity();
        Intent chooser = Intent.createChooser(intent, getString(R.string.tab_share));
        if (uri != null) {
            // Each package resolved for the chooser intent also gets explicit read and write
            // grants on the URI.
            for (ResolveInfo resolveInfo : activity.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY)) {
                activity.grantUriPermission(
                        resolveInfo.activityInfo.packageName,
                        uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            }
        }
        activity.startActivity(chooser);
    }

    /**
     * month is 1-based and indexes arrays whose slot 0 is empty, so 1 to 12 are valid. Korean
     * gives numeric year/month/day; Spanish and every other language give day/abbreviation/year,
     * so month 8 reads "Ago" in Spanish and "Aug" otherwise. "es" is matched ignoring case, "ko"
     * exactly.
     */
    private void formatBirthDate(int year, int month, int day) {
        if (language.equals("ko")) {
            birthDate = String.format(Locale.US, "%d/%02d/%02d",
                    year,
                    month,
                    day);
        } else if (language.equalsIgnoreCase("es")) {
            String[] spanishMonths = {"", "Ene", "Feb", "Mar", "Abr", "May", "Jun", "Jul", "Ago", "Sept", "Oct", "Nov", "Dic"};
            birthDate = String.format(Locale.forLanguageTag("es"), "%02d/%s/%d",
                    day,
                    spanishMonths[month],
                    year);
        } else {
            String[] englishMonths = {"", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
            birthDate = String.format(Locale.US, "%02d/%s/%d",
                    day,
                    englishMonths[month],
                    year);
        }
    }

    /**
     * Only the left axis is used. Its range is fixed per unit mode: 0 to 600 for mg/dL, 0 to 35
     * with 7 labels for mmol/L.
     */
    private void setupLeftAxis() {
        YAxis leftAxis = glucoseChart.getAxisLeft();
        YAxis rightAxis = glucoseChart.getAxisRight();
        rightAxis.setEnabled(false);

        leftAxis.enableGridDashedLine(10f, 0, 0f);
        leftAxis.setGridColor(Color.rgb(213, 213, 213));
        leftAxis.setTextColor(Color.BLACK);

        if (glucoseUnitMode == 0) {
            leftAxis.setAxisMaximum(600f);
            leftAxis.setAxisMinimum(0f);
        } else if (glucoseUnitMode == 1) {
            leftAxis.setAxisMaximum(35f);
            leftAxis.setAxisMinimum(0f);
            leftAxis.setLabelCount(7);
        }

        // The limit lines go at the hyper and hypo values, divided by 18 in mmol mode, so the
        // defaults 140 and 70 become about 7.78 and 3.89. From here on the LimitLine locals shadow
        // the int fields, which stay unchanged.
        float hyperValue = hyperLimit;
        float hypoValue = hypoLimit;

        if (glucoseUnitMode == 1) {
            hyperValue = hyperValue / 18;
            hypoValue = hypoValue / 18;
        }

        LimitLine hyperLimit = new LimitLine(hyperValue, "");
        hyperLimit.setLineWidth(1f);
        hyperLimit.enableDashedLine(2f, 0, 0f);
        hyperLimit.setTextSize(10f);
        hyperLimit.setLineColor(Color.rgb(255, 18, 18));

        LimitLine hypoLimit = new LimitLine(hypoValue, "");
        hypoLimit.setLineWidth(1f);
        hypoLimit.enableDashedLine(2f, 0, 0f);
        hypoLimit.setTextSize(10f);
        hypoLimit.setLineColor(Color.rgb(0, 84, 255));

        leftAxis.setDrawLimitLinesBehindData(true);
        // Clearing the old lines first keeps repeated calls from stacking duplicate limit lines.
        leftAxis.removeAllLimitLines();
        leftAxis.addLimitLine(hyperLimit);
        leftAxis.addLimitLine(hypoLimit);
    }

    private void drawChart() {
        XAxis xAxis = glucoseChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.BLACK);
        // A small negative minimum keeps a point at x 0 off the very edge of the axis.
        xAxis.setAxisMinimum(-0.1f);

        int count = xLabels.size();
        // The maximum is the last label index: a 7-day period labels pastDay through tomorrowDate,
        // giving 8 labels, an axis from 0 to 7 and at most 7 labels drawn.
        xAxis.setAxisMaximum(count - 1);
        xAxis.setLabelCount(Math.min(count, 7));
        xAxis.setGranularity(1f);

        // Truncates the axis position to a label index, so 2.5 shows label 2; positions past the
        // list return null.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int size = xLabels.size();
                int index = (int) value;
                if (size > index) {
                    return xLabels.get(index);
                }
                return null;
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });
        xAxis.setGranularityEnabled(true);
        configureChart();
        // Entries are added to the same list the data set was built on, pairing values and
        // positions by index. With no readings no data set is added and the chart draws empty.
        LineData chartData = new LineData();
        List<Entry> lineEntries = new ArrayList<>();
        LineDataSet dataSet = new LineDataSet(lineEntries, "Glucose");
        if (glucoseValues.size() != 0) {
            for (int i = 0; i < glucoseValues.size(); i++) {
                lineEntries.add(new Entry(
                        glucoseDays.get(i),
                        glucoseValues.get(i)
                ));
            }
            styleDataSet(dataSet);
            chartData.addDataSet(dataSet);
        }
        // The data, then the chart, are notified and invalidated so the new data is redrawn.
        chartData.notifyDataChanged();
        Legend legend = glucoseChart.getLegend();
        legend.setEnabled(false);
        glucoseChart.setData(chartData);
        glucoseChart.notifyDataSetChanged();
        glucoseChart.invalidate();
    }

    /**
     * The result goes into glucoseNum with one decimal: 126 gives 7.0, and 100 gives 5.555…, then
     * round(55.56) = 56, so 5.6.
     */
    private void convertMgToMmol(float glucoseValue) {
        float mgToMmol = 18f;
        float roundFactor = 10f;
        float mmolValue = glucoseValue / mgToMmol;
        glucoseNum = Math.round(mmolValue * roundFactor) / roundFactor;
    }

    /**
     * Fills the profile text views from the first customer row. The stored birth string is read as
     * a four-digit year at positions 0 to 3, the month at 5 to 6 and the day from position 8, then
     * passed to formatBirthDate, which overwrites birthDate.
     */
    private void loadCustomerInfo() {
        String firstName, lastName, gender;
        // The cursor is fetched before hasCustomerTable is checked and closed on every path.
        Cursor cursor = db.getCustomer();
        try {
            if (db.hasCustomerTable()) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int firstNameIndex = cursor.getColumnIndex("firstname");
                        firstName = firstNameIndex >= 0 ? cursor.getString(firstNameIndex) : "";
                        firstNameView.setText(firstName);
                        int lastNameColumnIndex = cursor.getColumnIndex("lastname");
                        lastName = lastNameColumnIndex >= 0 ? cursor.getString(lastNameColumnIndex) : "";
                        lastNameView.setText(lastName);
                        int birthColumnIndex = cursor.getColumnIndex("birth");
                        birthDate = birthColumnIndex >= 0 ? cursor.getString(birthColumnIndex) : "";
                        if (birthDate.isEmpty()) {
                            birthDate = "";
                        } else {
                            formatBirthDate(Integer.parseInt(birthDate.substring(0, 4)),
                                    Integer.parseInt(birthDate.substring(5, 7)),
                                    Integer.parseInt(birthDate.substring(8)));
                        }
                        birthView.setText(birthDate);
                        int genderColumnIndex = cursor.getColumnIndex("gender");
                        gender = genderColumnIndex >= 0 ? cursor.getString(genderColumnIndex) : "";
                        System.out.println(gender);
                        // Only the exact string "Male" maps to the male label; any other value,
                        // including empty, shows the female label.
                        if (gender.equals("Male")) {
                            gender = getString(R.string.personal_male);
                        } else {
                            gender = getString(R.string.personal_female);
                        }
                        genderView.setText(gender);
                    }
                }
            }
        } catch (SQLException e) {
            System.out.println("Get Customer of value Fail");
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * With nothing stored the defaults are mode 0, empty dates and 0 days, and mode 0 makes the
     * custom entry open the date dialog.
     */
    private void loadPreferences() {
        SharedPreferences preferences = requireActivity()
                .getSharedPreferences("dialog", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        dateRangeMode = preferences.getInt("mode", 0);
        startDate = preferences.getString("startDate", "");
        endDate = preferences.getString("endDate", "");
        saveEndDate = preferences.getString("saveEndDate", "");
        days = preferences.getInt("testPerDay", 0);
    }

    /**
     * Rebuilds the chart points for every day from startDate through endDate inclusive, one
     * getRecordsByDate query per day. The lists are cleared first, so a reload replaces the old
     * points, and drawChart runs on every path.
     */
    private void loadGlucoseData(Date startDate, Date endDate) {
        glucoseValues.clear();
        glucoseDays.clear();
        // This cursor is only used to check that the history is non-empty; per-day readings come
        // from getRecordsByDate.
        Cursor historyCursor = db.getAllRecords();
        if (historyCursor == null) {
            drawChart();
            return;
        }
        String dayIso = "";
        float dayFraction = 0f;
        Date currentDate = startDate;
        // Days are advanced with Calendar, so month ends and clock changes move to the next
        // calendar day.
        while (currentDate.compareTo(endDate) <= 0) {
            dayIso = dbDateFormat.format(currentDate);
            Cursor dayCursor = db.getRecordsByDate(dayIso);
            if (dayCursor != null) {
                // When the full history is empty, moveToFirst is false, so no day cursor is read;
                // each day cursor is still closed.
                if (historyCursor.moveToFirst()) {
                    int measureIndex = 0;
                    int count = 0;
                    while (dayCursor.moveToNext()) {
                        String glucoseValue = "", timeStamp = "", event = "4";
                        int columnGlucose = dayCursor.getColumnIndex("saveglucose");
                        glucoseValue = columnGlucose >= 0 ? dayCursor.getString(columnGlucose) : "";
                        int columnTime = dayCursor.getColumnIndex("savedate");
                        timeStamp = columnTime >= 0 ? dayCursor.getString(columnTime) : "";
                        int columnEvent = dayCursor.getColumnIndex("saveevent");
                        event = columnEvent >= 0 ? dayCursor.getString(columnEvent) : "4";

                        try {
                            // Skips empty values, the raw values "601" and "19", and event "4".
                            // loadStatistics uses the same filter, so the chart and the tables
                            // count the same records.
                            if (!glucoseValue.isEmpty() && !glucoseValue.equals("601") && !glucoseValue.equals("19") && !event.equals("4")) {
                                count++;
                                glucoseNum = Float.parseFloat(glucoseValue);
                                if (glucoseUnitMode == 1) {
                                    convertMgToMmol(glucoseNum);
                                }

                                glucoseValues.add(glucoseNum);

                                if (!timeStamp.isEmpty()) {
                                    // x position: whole days since the start (rounded, as a clock change makes a day 23 or 25
                                    // hours) plus a fraction for the reading's order in the day
                                    float dayFactor = Math.round((currentDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000.0));
                                    // count already includes this reading, so the fraction is the
                                    // reading's order over the readings so far. On day 2 the first
                                    // reading sits at 2.0 (0/1), the second at 2.5 (1/2), the
                                    // third at 2.7 (2/3 = 0.667, rounded to tenths).
                                    dayFraction = Math.round(((float) measureIndex / count) * 10) / 10f;
                                    glucoseDays.add(dayFactor + dayFraction);
                                    measureIndex++;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                dayCursor.close();
            }
            Calendar nextDay = Calendar.getInstance();
            nextDay.setTime(currentDate);
            nextDay.add(Calendar.DATE, 1);
            currentDate = nextDay.getTime();
        }

        historyCursor.close();
        drawChart();
    }

    /**
     * Parses yyyy-MM-dd strings; if either one fails, for example an empty custom date, the trace
     * is printed and the chart is left as it was.
     */
    private void loadGlucoseRange(String startYmd, String endYmd) {
        try {
            Date start = dbDateFormat.parse(startYmd);
            Date end = dbDateFormat.parse(endYmd);
            loadGlucoseData(start, end);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The day after today in yyyy-MM-dd, used as the label end for fixed periods.
     */
    private void setTomorrowDate() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        Date tomorrow = calendar.getTime();
        tomorrowDate = dbDateFormat.format(tomorrow);
    }

    private String buildShareText() {
        StringBuilder share = new StringBuilder();
        // Korean puts the last name first; trim removes the stray space when one of the two names
        // is empty.
        String nickname = language.equals("ko") ? lastName + " " + firstName : firstName + " " + lastName;
        nickname = nickname.trim();
        share.append(getString(R.string.share_name))
                .append(nickname).append("\r\n")
                .append(getString(R.string.share_birth))
                .append(birthText).append("\r\n")
                .append(getString(R.string.share_gender));

        // genderText is compared with the localized male label; any other text writes the female
        // label. Lines end with CRLF.
        if (genderText.equals(getString(R.string.personal_male))) {
            share.append(getString(R.string.personal_male));
        } else {
            share.append(getString(R.string.personal_female));
        }
        share.append("\r\n");

        return share.toString();
    }

    public void exportAndShare(View content) {
        Context context = requireContext();
        // The capture happens before the try, so a failure while drawing the bitmap is not caught
        // here.
        Bitmap bitmap = captureView(content);
        try {
            File cachePath = new File(context.getCacheDir(), "/temp/Glucoshare");
            if (!cachePath.isDirectory()) {
                cachePath.mkdirs();
            }

            // The name only depends on todayDate, so a second share on the same day overwrites the
            // earlier file.
            String fileName = "glucoshare_" + todayDate + ".png";
            File imageFile = new File(cachePath, fileName);
            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }

            FileOutputStream stream = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value has no effect on the output.
            int compressionQuality = 70;
            bitmap.compress(Bitmap.CompressFormat.PNG, compressionQuality, stream);
            stream.close();

            shareImage(imageFile);
        } catch (Exception e) {
            // Any file or share failure is printed, and no chooser opens.
            e.printStackTrace();
        }
    }

    /**
     * The range passed here must already be in the form getRecordsBetween expects; callers pass the
     * inclusive end date.
     */
    void loadStatistics(String end, String start) {
        // Each accepted reading is rounded to an int ("126.6" becomes 127) and added to the
        // overall count, sum and sum of squares. Event "2" also feeds the before table, event "3"
        // the after table, and every other accepted event counts only overall.
        Cursor cursor = db.getRecordsBetween(start, end);
        overallCount = 0;
        beforeCount = 0;
        afterCount = 0;
        System.out.println("today : " + end + "settingPastDay : " + start + "getCount : " + overallCount);
        // With a null cursor the compute methods do not run, and the tables keep their previous
        // strings.
        if (cursor != null) {
            double overallSquares = 0.0;
            double beforeSquares = 0.0;
            double afterSquares = 0.0;
            if (cursor.moveToFirst()) {
                do {
                    String rawGlucose = "", segment = "";
                    int column = cursor.getColumnIndex("saveglucose");
                    rawGlucose = column >= 0 ? cursor.getString(column) : "";
                    column = cursor.getColumnIndex("saveevent");
                    segment = column >= 0 ? cursor.getString(column) : "";
                    try {
                        if (!rawGlucose.isEmpty() && !rawGlucose.equals("601") && !rawGlucose.equals("19") && !segment.equals("4")) {
                            overallCount++;
                            int valueInt = (int) Math.round(Double.parseDouble(rawGlucose));
                            classifyOverall(valueInt);
                            overallSum += valueInt;
                            overallSquares += Math.pow(valueInt, 2);
                            if (segment.equals("2")) {
                                classifyBefore(valueInt);
                                beforeCount++;
                                beforeSum += valueInt;
                                beforeSquares += Math.pow(valueInt, 2);
                            } else if (segment.equals("3")) {
                                classifyAfter(valueInt);
                                afterCount++;
                                afterSum += valueInt;
                                afterSquares += Math.pow(valueInt, 2);
                            }
                        }
                    } catch (Exception e) {
                    }
                } while (cursor.moveToNext());
            }
            // These run even when the cursor had no rows, which writes the empty-state strings and
            // resets the running counters.
            computeOverallStats(overallSum, overallSquares);
            computeBeforeStats(beforeSum, beforeSquares);
            computeAfterStats(afterSum, afterSquares);
            cursor.close();
        }
    }

    /**
     * Population standard deviation as sqrt(mean of squares minus squared mean): readings 100 and
     * 120 give sum 220, squares 24400, mean 110, 24400/2 − 12100 = 100, so SD 10. With one reading
     * the SD stays 0; with a zero sum the average stays 0.
     */
    void computeAfterStats(int sum, double sumOfSquares) {
        float average = 0f;
        int roundedAverage = 0;
        double sqrt = 0.0;
        long standard = 0;

        if (sum != 0) {
            average = (float) sum / afterCount;
            roundedAverage = Math.round(average);
            if (afterCount > 1) {
                double avgSquare = Math.pow(average, 2);
                double variance = sumOfSquares / afterCount - avgSquare;
                sqrt = Math.sqrt(variance);
                standard = Math.round(sqrt);
            }
        }

        after_count = String.valueOf(afterCount);
                if (glucoseUnitMode == 0) {
                    after_average = String.valueOf(roundedAverage);
                    after_standard = String.valueOf(standard);
                } else if (glucoseUnitMode == 1) {
                    // In mmol mode the average is divided by 18 and rounded to tenths (110 → 6.1),
                    // and the SD converts the already rounded mg/dL value (10 → 0.55… → 0.6).
                    after_average = String.valueOf(Math.round(average / 18 * 10) / 10f);
                    after_standard = String.valueOf(Math.round(standard / 18f * 10) / 10f);
                }

        // With no after readings each ratio is 0/0 = NaN, and Math.round of NaN is 0, so the cells
        // read "0% (0)". For 3 of 4 readings in a band the ratio is 75 and the cell reads "75%
        // (3)".
        int hypo_ratio = (int) Math.round((double)after_hypo_count / afterCount * 100);
        int below_ratio = (int) Math.round((double)after_below_count / afterCount * 100);
        int within_ratio = (int) Math.round((double)after_within_count / afterCount * 100);
        int above_ratio = (int) Math.round((double)after_above_count / afterCount * 100);
        int hyper_ratio = (int) Math.round((double)after_hyper_count / afterCount * 100);

                after_hypo = String.valueOf(hypo_ratio) + "% (" + after_hypo_count + ")";
                after_below = String.valueOf(below_ratio) + "% (" + after_below_count + ")";
                after_within = String.valueOf(within_ratio) + "% (" + after_within_count + ")";
                after_above = String.valueOf(above_ratio) + "% (" + after_above_count + ")";
                after_hyper = String.valueOf(hyper_ratio) + "% (" + after_hyper_count + ")";

        // Zeroing here lets the next loadStatistics call start from clean counters.
        afterCount = 0;
        afterSum = 0;
        after_within_count = 0;
        after_hypo_count = 0;
        after_below_count = 0;
        after_above_count = 0;
        after_hyper_count = 0;
    }

    /**
     * Same method as computeAfterStats for event "2" readings: the mmol average uses the unrounded
     * mean, and the SD is rounded in mg/dL before it is converted.
     */
    void computeBeforeStats(int sum, double sumOfSquares) {
        double standard = 0.0;
        float avg = 0f;
        int valueRounded = 0;

        if (sum != 0) {
            avg = (float) sum / beforeCount;
            valueRounded = Math.round(avg);
            if (beforeCount > 1) {
                double avgSquare = Math.pow(avg, 2);
                double variance = sumOfSquares / beforeCount - avgSquare;
                standard = Math.sqrt(variance);
            }
        }

        before_count = String.valueOf(beforeCount);
        long roundedSqrt = Math.round(standard);

        if (glucoseUnitMode == 0) {
            before_standard = String.valueOf(roundedSqrt);
            before_average = String.valueOf(valueRounded);
        } else if (glucoseUnitMode == 1) {
            before_average = String.valueOf(Math.round(avg / 18 * 10) / 10f);
            before_standard = String.valueOf(Math.round(roundedSqrt / 18f * 10) / 10f);
        }

        int hypoPercent = (int) Math.round((double) before_hypo_count / beforeCount * 100);
        int belowPercent = (int) Math.round((double) before_below_count / beforeCount * 100);
        int withinPercent = (int) Math.round((double) before_within_count / beforeCount * 100);
        int abovePercent = (int) Math.round((double) before_above_count / beforeCount * 100);
        int hyperPercent = (int) Math.round((double) before_hyper_count / beforeCount * 100);

        before_hypo = String.valueOf(hypoPercent) + "% (" + before_hypo_count + ")";
        before_below = String.valueOf(belowPercent) + "% (" + before_below_count + ")";
        before_within = String.valueOf(withinPercent) + "% (" + before_within_count + ")";
        before_above = String.valueOf(abovePercent) + "% (" + before_above_count + ")";
        before_hyper = String.valueOf(hyperPercent) + "% (" + before_hyper_count + ")";

        beforeCount = 0;
        beforeSum = 0;
        before_hypo_count = 0;
        before_below_count = 0;
        before_within_count = 0;
        before_above_count = 0;
        before_hyper_count = 0;
    }

    /**
     * Same method for all accepted readings, except that the mmol average converts the rounded
     * integer mean: a mean of 110.6 becomes 111, then 6.17, which shows as 6.2.
     */
    void computeOverallStats(int sum, double sumOfSquares) {
        float avg = 0f;
        int overallAvg = 0;
        double sqrt = 0.0;
        int daysInPeriod = days;
        float period;
        int overallHypoPercent, overallBelowPercent, overallWithinPercent, overallAbovePercent, overallHyperPercent;
        try {
            if (sum != 0) {
                avg = (float) sum / overallCount;
                overallAvg = Math.round(avg);
                period = Math.round(((float) overallCount / daysInPeriod) * 10);
                if (overallCount > 1) {
                    // standard deviation from the sum of squares
                    double avgSquare = Math.pow(avg, 2);
                    double variance = sumOfSquares / overallCount - avgSquare;
                    sqrt = Math.sqrt(variance);
                }
            }

            overall_count = String.valueOf(overallCount);
            long s = Math.round(sqrt);

            if (glucoseUnitMode == 0) {
                overall_average = String.valueOf(overallAvg);
                overall_standard = String.valueOf(s);
            } else if (glucoseUnitMode == 1) {
                overall_average = String.valueOf(Math.round((float) overallAvg / 18 * 10) / 10f);
                overall_standard = String.valueOf(Math.round(s / 18f * 10) / 10f);
            }

            overallHypoPercent = (int) Math.round((double) hypo_count / overallCount * 100);
            overallBelowPercent = (int) Math.round((double) below_count / overallCount * 100);
            overallWithinPercent = (int) Math.round((double) within_count / overallCount * 100);
            overallAbovePercent = (int) Math.round((double) above_count / overallCount * 100);
            overallHyperPercent = (int) Math.round((double) hyper_count / overallCount * 100);

            overall_hypo = String.valueOf(overallHypoPercent) + "% (" + hypo_count + ")";
            overall_below = String.valueOf(overallBelowPercent) + "% (" + below_count + ")";
            overall_within = String.valueOf(overallWithinPercent) + "% (" + within_count + ")";
            overall_above = String.valueOf(overallAbovePercent) + "% (" + above_count + ")";
            overall_hyper = String.valueOf(overallHyperPercent) + "% (" + hyper_count + ")";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // overallCount is not zeroed here; loadStatistics zeroes it before each load.
        overallSum = 0;
        hypo_count = 0;
        below_count = 0;
        within_count = 0;
        above_count = 0;
        hyper_count = 0;
    }

    /**
     * Writes the period and profile lines into the report layout just before capture. Dates show
     * as yyyy/MM/dd for Korean and dd/MM/yyyy otherwise. A date string that does not parse, such
     * as an empty saved end, is rethrown as RuntimeException out of the share click.
     */
    void fillShareHeader() {
        if (reportLayout == null) {
            return;
        }

        String formatToUse = language.equals("ko") ? "yyyy/MM/dd" : "dd/MM/yyyy";
        shareDateFormat = new SimpleDateFormat(formatToUse, Locale.US);
        Date startDate, endDate;
        String startDateStr = "";
        String endDateStr = "";
        String customStartDateStr = "";
        String customEndDateStr = "";

        try {
            if (period == 0) {
                startDate = dbDateFormat.parse(pastDay);
                endDate = dbDateFormat.parse(todayDate);
                startDateStr = shareDateFormat.format(startDate);
                endDateStr = shareDateFormat.format(endDate);
            } else {
                startDate = dbDateFormat.parse(this.startDate);
                endDate = dbDateFormat.parse(saveEndDate);
                customStartDateStr = shareDateFormat.format(startDate);
                customEndDateStr = shareDateFormat.format(endDate);
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        String periodText = String.format("%s\n%s ~ %s",
                getString(R.string.share_period),
                (period == 0) ? startDateStr : customStartDateStr,
                (period == 0) ? endDateStr : customEndDateStr);

        TextView periodView = reportLayout.findViewById(R.id.share_period);
        periodView.setText(periodText);

        String name;
        if (language.equals("ko")) {
            name = lastName + " " + firstName;
        } else {
            name = firstName + " " + lastName;
        }

        String personalInfoText;
        String birthLabel = getString(R.string.share_birth);

        // A birth label longer than 18 characters puts the date on its own line, indented six
        // spaces.
        if (birthLabel.length() > 18) {
            birthLabel = String.format("%s\n      %s", birthLabel, birthText);
        } else {
            birthLabel = String.format("%s %s", birthLabel, birthText);
        }

        personalInfoText = String.format("%s %s\n%s\n%s %s",
                getString(R.string.share_name),
                name.trim(),
                birthLabel,
                getString(R.string.share_gender), genderText);

        TextView personalInfoView = reportLayout.findViewById(R.id.personal_info);
        personalInfoView.setText(personalInfoText);
    }

    /**
     * Copies the strings made by the compute methods into the table cells. An average label longer
     * than 13 characters puts the unit on a second line. glucoseUnits is still empty if loadUnits
     * found no customer table.
     */
    public void fillStatisticsTable() {
        if (reportLayout == null) {
            return;
        }

        TextView averageLabelView = reportLayout.findViewById(R.id.label_average);
        String averageLabel = getString(R.string.statistics_average);
        String formattedAverage = averageLabel.length() > 13
                ? String.format("%s\n(%s)", averageLabel, glucoseUnits)
                : String.format("%s (%s)", averageLabel, glucoseUnits);

        averageLabelView.setText(formattedAverage);
        TextView beforeCountView = reportLayout.findViewById(R.id.txt_before_count);
        beforeCountView.setText(before_count);
        TextView beforeAverageView = reportLayout.findViewById(R.id.txt_before_average);
        beforeAverageView.setText(before_average);
        TextView beforeStandardView = reportLayout.findViewById(R.id.txt_before_standard);
        beforeStandardView.setText(before_standard);
        TextView beforeHypoView = reportLayout.findViewById(R.id.txt_before_hypo);
        beforeHypoView.setText(before_hypo);
        TextView beforeBelowView = reportLayout.findViewById(R.id.txt_before_below);
        beforeBelowView.setText(before_below);
        TextView beforeWithinView = reportLayout.findViewById(R.id.txt_before_within);
        beforeWithinView.setText(before_within);
        TextView beforeAboveView = reportLayout.findViewById(R.id.txt_before_above);
        beforeAboveView.setText(before_above);
        TextView beforeHyperView = reportLayout.findViewById(R.id.txt_before_hyper);
        beforeHyperView.setText(before_hyper);

        TextView afterCountView = reportLayout.findViewById(R.id.txt_after_count);
        afterCountView.setText(after_count);
        TextView afterAverageView = reportLayout.findViewById(R.id.txt_after_average);
        afterAverageView.setText(after_average);
        TextView afterStandardView = reportLayout.findViewById(R.id.txt_after_standard);
        afterStandardView.setText(after_standard);
        TextView afterHypoView = reportLayout.findViewById(R.id.txt_after_hypo);
        afterHypoView.setText(after_hypo);
        TextView afterBelowView = reportLayout.findViewById(R.id.txt_after_below);
        afterBelowView.setText(after_below);
        TextView afterWithinView = reportLayout.findViewById(R.id.txt_after_within);
        afterWithinView.setText(after_within);
        TextView afterAboveView = reportLayout.findViewById(R.id.txt_after_above);
        afterAboveView.setText(after_above);
        TextView afterHyperView = reportLayout.findViewById(R.id.txt_after_hyper);
        afterHyperView.setText(after_hyper);

        TextView overallCountView = reportLayout.findViewById(R.id.txt_overall_count);
        overallCountView.setText(overall_count);
        TextView overallAverageView = reportLayout.findViewById(R.id.txt_overall_average);
        overallAverageView.setText(overall_average);
        TextView overallStandardView = reportLayout.findViewById(R.id.txt_overall_standard);
        overallStandardView.setText(overall_standard);
        TextView overallHypoView = reportLayout.findViewById(R.id.txt_overall_hypo);
        overallHypoView.setText(overall_hypo);
        TextView overallBelowView = reportLayout.findViewById(R.id.txt_overall_below);
        overallBelowView.setText(overall_below);
        TextView overallWithinView = reportLayout.findViewById(R.id.txt_overall_within);
        overallWithinView.setText(overall_within);
        TextView overallAboveView = reportLayout.findViewById(R.id.txt_overall_above);
        overallAboveView.setText(overall_above);
        TextView overallHyperView = reportLayout.findViewById(R.id.txt_overall_hyper);
        overallHyperView.setText(overall_hyper);
    }

    /**
     * Sets pastDay relative to today: -6 gives six days ago, which together with today makes the 7
     * days of that period.
     */
    void setDateOffset(int daysOffset) {
        GregorianCalendar calendar = new GregorianCalendar();

        calendar.add(Calendar.DAY_OF_MONTH, daysOffset);
        Date newDate = calendar.getTime();
        pastDay = dbDateFormat.format(newDate);
    }

    /**
     * Date and SimpleDateFormat use the device's default time zone, so "today" is the local
     * calendar day.
     */
    void setTodayDate() {
        Date date = new Date();
        todayDate = dbDateFormat.format(date);
    }

    /**
     * Reloads the profile on each resume, so edits made in ShareEditFragment appear on return, and
     * reapplies the stored period position.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadCustomerInfo();
        if (periodSpinner != null) {
            // Restores the period chosen on another tab, as TrendFragment does.
            int selectedPos = PreferenceHelper.getInt(requireContext(), "TREND_POS", 1);
            periodSpinner.setSelection(selectedPos);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper opened in onCreateView is released with the view.
        db.close();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // reportLayout and shareCaptureLayout both point at the same share_capture view.
        reportLayout = view.findViewById(R.id.share_capture);
        lastNameView = view.findViewById(R.id.textview_inputLastName);
        firstNameView = view.findViewById(R.id.textview_inputFirstName);
        birthView = view.findViewById(R.id.textview_inputBirth);
        genderView = view.findViewById(R.id.textview_inputGender);
        shareCaptureLayout = view.findViewById(R.id.share_capture);
        xLabels = new ArrayList<>();
        glucoseDays = new ArrayList<>();
        glucoseValues = new ArrayList<>();
        glucoseChart = view.findViewById(R.id.graph_line);
        unitsView = view.findViewById(R.id.graph_units);
        // Order matters: loadUnits sets the unit mode and loadGoals the limits before
        // setupLeftAxis scales the axis and places the limit lines, and the dates set here are
        // read by the spinner listener.
        loadCustomerInfo();
        loadUnits();
        loadGoals();
        setupLeftAxis();
        setTodayDate();
        setTomorrowDate();

        shareSendButton = view.findViewById(R.id.button_shareSend);
        shareSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The texts are copied at press time, so the header and share text use what the
                // screen shows.
                firstName = firstNameView.getText().toString();
                lastName = lastNameView.getText().toString();
                birthText = birthView.getText().toString();
                genderText = genderView.getText().toString();

                // All four profile fields are required; the alert's button only closes it.
                if (firstName.isEmpty() || birthText.isEmpty() || lastName.isEmpty() || genderText.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    builder.setMessage(R.string.share_input_bin).setPositiveButton(R.string.dialog_ConfirmButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    fillShareHeader();
                    fillStatisticsTable();
                    // The capture waits for the next global layout, so the bitmap holds the new
                    // header and table text. The listener removes itself first, so each press
                    // captures once.
                    reportLayout.requestLayout();
                    reportLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            reportLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            exportAndShare(reportLayout);
                        }
                    });
                }
            }
        });

        shareEditButton = view.findViewById(R.id.button_shareEdit);
        shareEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareEditFragment shareEdit = ShareEditFragment.newInstance();
                ((MainActivity) requireActivity()).showFragment(shareEdit, false, "shareEdit", 1);
            }
        });
    }

    /**
     * Unregisters itself as back handler, then pops the back stack if it has entries. Exceptions,
     * for example from requireActivity once the fragment is detached, are swallowed.
     */
    @Override
    public void handleBack() {
        try {
            MainActivity main = (MainActivity) requireActivity();
            main.setBackHandler(null);

            FragmentManager fm = main.getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The bands are checked in order with strict lower and inclusive upper checks, so with the
     * defaults 70 is below, 80 and 130 are within, 140 is above and 141 is hyper. Values are the
     * rounded stored values in both unit modes.
     */
    void classifyAfter(int value) {
        if (value < hypoLimit) {
            after_hypo_count++;
        } else if (value < goalMin) {
            after_below_count++;
        } else if (value <= goalMax) {
            after_within_count++;
        } else if (value <= hyperLimit) {
            after_above_count++;
        } else {
            after_hyper_count++;
        }
    }

    void classifyBefore(int value) {
        if (value < hypoLimit) {
            before_hypo_count++;
        } else if (value < goalMin) {
            before_below_count++;
        } else if (value <= goalMax) {
            before_within_count++;
        } else if (value <= hyperLimit) {
            before_above_count++;
        } else {
            before_hyper_count++;
        }
    }

    void classifyOverall(int value) {
        if (value < hypoLimit) {
            hypo_count++;
        } else if (value < goalMin) {
            below_count++;
        } else if (value <= goalMax) {
            within_count++;
        } else if (value <= hyperLimit) {
            above_count++;
        } else {
            hyper_count++;
        }
    }

    /**
     * Makes the chart static, with no touch, drag or zoom. The legend is styled here, but
     * drawChart then turns it off.
     */
    void configureChart() {
        glucoseChart.setGridBackgroundColor(Color.WHITE);
        glucoseChart.setDrawGridBackground(false);
        glucoseChart.getDescription().setEnabled(false);
        glucoseChart.setDrawBorders(false);
        glucoseChart.setTouchEnabled(false);
        glucoseChart.setDragEnabled(false);
        glucoseChart.setScaleEnabled(false);
        glucoseChart.setPinchZoom(false);
        glucoseChart.getXAxis().setEnabled(true);
        glucoseChart.getXAxis().setAvoidFirstLastClipping(true);
        glucoseChart.getAxisRight().setEnabled(false);

        Legend legend = glucoseChart.getLegend();
            legend.setXEntrySpace(20f);
        legend.setTextSize(11f);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
    }

    void styleDataSet(LineDataSet dataSet) {
        dataSet.setLineWidth(2f);
        // A value text size of 0 hides the number printed next to each point.
        dataSet.setValueTextSize(0f);
        dataSet.setCircleRadius(5f);
    }

    /**
     * The bitmap is sized from the view's layout params, so the report layout needs explicit pixel
     * width and height; the view is drawn as it stands at the time of the call.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getLayoutParams().width,
                view.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Parses yyyy-MM-dd strings; a parse failure prints the trace and leaves the labels and chart
     * as they were.
     */
    void loadRangeDates(String startYmd, String endYmd) {
        try {
            Date start = dbDateFormat.parse(startYmd);
            Date end = dbDateFormat.parse(endYmd);
            loadDateLabels(start, end);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Labels cover start through end inclusive in spinnerDateFormat, but the chart data range
     * comes from period, not from these arguments: fixed periods plot pastDay to todayDate against
     * labels that end one day later on tomorrowDate.
     */
    void loadDateLabels(Date startDate, Date endDate) {
        xLabels.clear();
        Date currentDate = startDate;

        while (currentDate.compareTo(endDate) <= 0) {
            String label = spinnerDateFormat.format(currentDate);
            xLabels.add(label);
            Calendar nextDay = Calendar.getInstance();
            nextDay.setTime(currentDate);
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            currentDate = nextDay.getTime();
        }

        String startRange, endRange;
        switch (period) {
            case 0:
                startRange = pastDay;
                endRange = todayDate;
                break;

            case 1:
                startRange = this.startDate;
                endRange = saveEndDate;
                break;

            default:
                // Any other period value rebuilds the labels without reloading the chart.
                return;
        }

        loadGlucoseRange(startRange, endRange);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).setBackHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs, which is where the period spinner is created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items other screens left in the menu before the spinner menu is
        // inflated.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.actionbar_spinner, menu);
        MenuItem spinnerItem = menu.findItem(R.id.spinner);
        periodSpinner = (Spinner) spinnerItem.getActionView();
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.period, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(spinnerAdapter);
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the previously stored position, falling back to the new one, before
                // storing the new one, so trendPosition keeps the earlier choice for the dialog's
                // cancel button.
                trendPosition = PreferenceHelper.getInt(requireContext(), "TREND_POS", position);
                PreferenceHelper.putInt(requireContext(), "TREND_POS", position);
                switch (position) {
                    case 0:
                        // Today only: the period starts and ends on todayDate, one day.
                        pastDay = todayDate;
                        days = 1;
                        period = 0;
                        break;

                    case 1:
                        setDateOffset(-6);
                        days = 7;
                        period = 0;
                        break;

                    case 2:
                        setDateOffset(-13);
                        days = 14;
                        period = 0;
                        break;

                    case 3:
                        setDateOffset(-29);
                        days = 30;
                        period = 0;
                        break;

                    case 4:
                        setDateOffset(-89);
                        days = 90;
                        period = 0;
                        break;

                    // Custom period: stored dates are reused when mode is 1; otherwise the dialog
                    // opens and its buttons load the report. Both paths return before the
                    // fixed-period loading below.
                    case 5:
                        period = 1;
                        loadPreferences();
                        if (dateRangeMode == 0) {
                            showDateRangeDialog();
                            spinnerAdapter.notifyDataSetChanged();
                            return;
                        } else {
                            loadStatistics(saveEndDate, startDate);
                            loadRangeDates(startDate, endDate);
                            spinnerAdapter.notifyDataSetChanged();
                            return;
                        }

                    default:
                        spinnerAdapter.notifyDataSetChanged();
                        return;
                }

                // Fixed periods: labels run to tomorrowDate, and statistics cover pastDay to
                // todayDate, end first.
                loadRangeDates(pastDay, tomorrowDate);
                loadStatistics(todayDate, pastDay);
                // Saving mode 0 means the next custom pick opens the dialog again instead of
                // reusing old dates.
                dateRangeMode = 0;
                loadCustomerInfo();
                savePreferences();
                spinnerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        int spinnerPos = PreferenceHelper.getInt(requireContext(), "TREND_POS", 1);
        periodSpinner.setSelection(spinnerPos);
    }

    /**
     * Keeps the default limits when the goal table is missing or empty. Each non-empty column is
     * parsed and rounded ("139.6" becomes 140), and each empty one falls back to its default.
     */
    void loadGoals() {
        if (!db.hasGoalTable()) {
            return;
        }
        if (db.getGoalCount() == 0) {
            return;
        }
        Cursor cursor = db.getGoals();
        String hyper_limit = "", hypo_limit = "", maxGoalValue = "", minGoalValue = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column = cursor.getColumnIndex("minglucosegoal");
                minGoalValue = column >= 0 ? cursor.getString(column) : "";
                column = cursor.getColumnIndex("maxglucosegoal");
                maxGoalValue = column >= 0 ? cursor.getString(column) : "";
                column = cursor.getColumnIndex("hyperglucose");
                hyper_limit = column >= 0 ? cursor.getString(column) : "";
                column = cursor.getColumnIndex("hypoglucose");
                hypo_limit = column >= 0 ? cursor.getString(column) : "";
            }
            hyperLimit = hyper_limit.isEmpty() ? 140 :
                    (int) Math.round(Double.parseDouble(hyper_limit));
            hypoLimit = hypo_limit.isEmpty() ? 70 :
                    (int) Math.round(Double.parseDouble(hypo_limit));
            goalMax = maxGoalValue.isEmpty() ? 130 :
                    (int) Math.round(Double.parseDouble(maxGoalValue));
            goalMin = minGoalValue.isEmpty() ? 80 :
                    (int) Math.round(Double.parseDouble(minGoalValue));
            cursor.close();
        }
    }

    /**
     * Opens the helper that onDestroyView closes, reads the language once, and picks the Korean
     * layout and MM/dd label format for "ko", otherwise the default layout and dd/MM.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        int layoutId;
        Context context = requireContext();
        db = new DatabaseHelper(context);
        db.open();
        language = LanguageUtil.getLanguage(context);
        boolean isKorean = language.equals("ko");
        String formatToUse = isKorean ? "MM/dd" : "dd/MM";
        spinnerDateFormat = new SimpleDateFormat(formatToUse, Locale.US);
        if (isKorean) {
            layoutId = R.layout.report_analysis_share_ko;
        } else {
            layoutId = R.layout.report_analysis_share;
        }
        return (ViewGroup) inflater.inflate(layoutId, container, false);
    }

    /**
     * Only reads units when the customer table exists. "mg/dL" and "mmol/L" set modes 0 and 1; any
     * other stored text leaves the mode as it was; a null or empty cursor falls back to mg/dL.
     */
    void loadUnits() {
        Cursor cursor;
        try {
            if (db.hasCustomerTable()) {
                cursor = db.getUnits();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int column = cursor.getColumnIndex("glucoseunits");
                        glucoseUnits = column >= 0 ? cursor.getString(column) : "";
                        if (glucoseUnits.equals("mg/dL")) {
                            glucoseUnitMode = 0;
                        } else if (glucoseUnits.equals("mmol/L")) {
                            glucoseUnitMode = 1;
                        }
                    } else {
                        glucoseUnitMode = 0;
                        glucoseUnits = "mg/dL";
                    }
                    cursor.close();
                } else {
                    glucoseUnitMode = 0;
                    glucoseUnits = "mg/dL";
                }
            }
            // Without a customer table glucoseUnits keeps its earlier value, initially empty, and
            // the label shows that.
            unitsView.setText(glucoseUnits);
        } catch (SQLException e) {
            System.out.println("Get Units of value Fail");
        }
    }
}
