/*
 * Drives the report screens through MainActivity under Robolectric and checks what they computed
 * from readings stored straight through DatabaseHelper. Each test inserts readings dated relative
 * to today, opens a screen through AppDriver, and reads back chart entries, axis limit lines, text
 * views, toasts and dialogs. The helpers switch the spinner period, tap tabs, and set dates in the
 * custom-range dialog. setUp pins the default zone to UTC and creates the tables before any
 * insert, and tearDown puts the earlier zone back. Most tests store their data before the activity
 * starts, so each screen sees it on first display.
 */
package com.cyvatra.linkdr.linkdr20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The summary, trend and daily reports on stored readings and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * The default zone in force before setUp; tearDown restores it so the UTC setting, or a zone
     * set inside a test, does not carry into later tests in the same JVM.
     */
    private TimeZone zone;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // Day spans are counted in milliseconds by the screens: no clock change in the way.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Helper on the Robolectric application's context; createTables must run before reading()
        // or insertUnits/insertGoal write to it.
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.createTables();
    }

    @After
    public void tearDown() {
        // Restores the zone saved in setUp, not UTC, so this also undoes the zone the
        // spring-forward test installs.
        TimeZone.setDefault(zone);
    }

    /**
     * Reads the current default zone at call time and moves by calendar days, not 24-hour spans,
     * so the wall-clock time is kept across a daylight change; calls made after a test changes the
     * default use the new zone.
     */
    private static Calendar calendar(int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, dayOffset);
        return calendar;
    }

    /**
     * The yyyy-MM-dd date string stored with each reading; for example, offset -1 gives
     * yesterday's date in the current default zone.
     */
    private static String day(int dayOffset) {
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar(dayOffset).getTime());
    }

    /**
     * Stores one reading with its date, time, glucose in mg/dL (the mmol tests expect value / 18)
     * and event code; the other columns are "0" or empty. Going by the daily charts, event 1 lands
     * on the empty chart, 2 on before-meal and 3 on after-meal.
     */
    private void reading(int dayOffset, String time, String glucose, String event) {
        db.insertRecord(day(dayOffset), "0", time, glucose, event, "0", "", "0", "", "", "", "");
    }

    /**
     * Joins the texts of several views with single spaces so one assertEquals covers a whole row
     * of labels.
     */
    private static String texts(MainActivity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids)
            texts.add(((TextView) activity.findViewById(id)).getText().toString());
        return String.join(" ", texts);
    }

    /** The y values the chart holds, in order. */
    private static List<Float> values(MainActivity activity, int chartId) {
        return points(activity, chartId, false);
    }

    /** The x (day slot) or y values the chart holds, in order. */
    private static List<Float> points(MainActivity activity, int chartId, boolean x) {
        // Only the first data set is read. Because the loop first checks getDataSetCount, a chart
        // whose data holds no set gives an empty list.
        LineData data = ((LineChart) activity.findViewById(chartId)).getData();
        List<Float> values = new ArrayList<>();
        for (int i = 0; data.getDataSetCount() > 0 && i < data.getDataSetByIndex(0).getEntryCount(); i++) {
            Entry entry = data.getDataSetByIndex(0).getEntryForIndex(i);
            values.add(x ? entry.getX() : entry.getY());
        }
        return values;
    }

    /**
     * Limit lines on the left axis in the order the chart holds them; where goals are stored the
     * tests expect the hyper limit before the hypo one.
     */
    private static List<Float> limits(MainActivity activity, int chartId) {
        List<Float> limits = new ArrayList<>();
        for (LimitLine line : ((LineChart) activity.findViewById(chartId)).getAxisLeft().getLimitLines())
            limits.add(line.getLimit());
        return limits;
    }

    /** Picks a period in the action bar's spinner: 0 today, 1-4 the 7/14/30/90 days, 5 custom. */
    private static void period(MainActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(position);
        // Lets the spinner's selection listener run on the main looper before the caller reads the
        // charts.
        AppDriver.idle();
    }

    private static void tab(MainActivity activity, int tabsId, int index) {
        // Taps the tab's own view, so the selection goes through the TabLayout listener as a
        // user's tap would.
        AppDriver.click(((TabLayout) activity.findViewById(tabsId)).getTabAt(index).view);
    }

    /** Taps a tab and ends the pager's scroll as its next frame would: pages two tabs away lose their views. */
    private static void settledTab(MainActivity activity, int tabsId, int pagerId, int index) {
        tab(activity, tabsId, index);
        // Moves the main looper's clock ahead so the callbacks the pager posts for its scroll run
        // before the manual steps below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager pager = activity.findViewById(pagerId);
        pager.computeScroll(); // the scroll's last step
        pager.computeScroll(); // its end, which drops the far pages
        AppDriver.idle();
    }

    private static void pick(Dialog dialog, int pickerId, int dayOffset) {
        // Today plus dayOffset in the default zone; Calendar.MONTH is zero-based, which is what
        // DatePicker.updateDate expects.
        Calendar date = calendar(dayOffset);
        ((DatePicker) dialog.findViewById(pickerId)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH));
    }

    private static MainActivity openReport(int buttonId) {
        // Starts with the agreement already accepted, then goes to the Report tab and taps the
        // chosen report's button.
        MainActivity activity = AppDriver.startAgreed();
        AppDriver.tab(activity, R.id.navigation_report);
        AppDriver.click(activity, buttonId);
        return activity;
    }

    private static List<Float> floats(float... values) {
        // Boxes the floats so the list compares equal to what values() and limits() return; a
        // literal such as 6.7f must equal the chart's stored float exactly.
        List<Float> list = new ArrayList<>();
        for (float value : values)
            list.add(value);
        return list;
    }

    @Test
    public void summaryShowsTheLastSevenDaysInTheUsersUnit() {
        // The -7 reading falls outside days -6..0. 601, 19 and the event-4 reading of 300 are left
        // out too, so the chart holds 120/18 = 6.67 -> 6.7, 90/18 = 5.0 and 150/18 = 8.33 -> 8.3
        // in date order, and (120+90+150)/3 = 120 gives an average of 6.7.
        db.insertUnits("mmol/L", "g", "kg");
        reading(-7, "08:00", "200", "1");
        reading(-6, "08:00", "120", "1");
        reading(-3, "08:00", "601", "0");
        reading(-3, "09:00", "19", "0");
        reading(-2, "12:00", "300", "4");
        reading(-1, "08:00", "90", "2");
        reading(0, "08:00", "150", "3");

        MainActivity activity = AppDriver.startAgreed();

        assertTrue(AppDriver.shown(activity) instanceof GlucoseSummaryFragment);
        assertEquals(floats(6.7f, 5f, 8.3f), values(activity, R.id.summary_chart));
        assertEquals("5.0 8.3 6.7", texts(activity, R.id.summary_MinValue, R.id.summary_MaxValue,
                R.id.summary_AvgValue));
        assertEquals("mmol/L mmol/L mmol/L mmol/L", texts(activity, R.id.summary_MinUnit,
                R.id.summary_MaxUnit, R.id.summary_AvgUnit, R.id.graph_units));
    }

    @Test
    public void trendReportChartsCountsAndSharesThePeriod() {
        db.insertUnits("mg/dL", "g", "kg");
        // Goals are given in the order min, max, hypo, hyper; the graph's limit lines come out as
        // hyper 180 then hypo 60.
        db.insertGoal("80", "130", "60", "180");
        reading(-20, "08:00", "120", "2");
        reading(-6, "08:00", "50", "1");
        reading(-5, "13:00", "150", "3");
        reading(-3, "08:00", "601", "1");
        reading(-2, "08:00", "70", "2");
        reading(0, "08:00", "100", "2");
        reading(0, "13:00", "200", "3");
        MainActivity activity = openReport(R.id.btn_report_chart);
        // Written after the activity starts; the share edit screen reads the profile only when it
        // is opened later, so it still shows these values.
        db.updateCustomer(db.getCustomerId(), "Ann", "Lee", "1985/03/07", "Female", "170");

        // Graph: the last 7 days first, then today only, against the stored limits.
        assertEquals(floats(50, 150, 70, 100, 200), values(activity, R.id.graph_line));
        assertEquals(floats(180, 60), limits(activity, R.id.graph_line));
        period(activity, 0);
        assertEquals(floats(100, 200), values(activity, R.id.graph_line));

        // Statistics of the last 7 days: average, deviation, readings a day, then the bands.
        tab(activity, R.id.result_tabs, 1);
        // Charted in the last 7 days: 50, 150, 70, 100, 200. Mean 570/5 = 114; squared deviations
        // sum to 14920, /5 = 2984, square root 54.6 -> 55; 5 readings / 7 days = 0.71 -> 0.7.
        period(activity, 1);
        assertEquals("mg/dL 114 55 0.7", texts(activity, R.id.statistics_unit, R.id.statistics_blood,
                R.id.statistics_standard, R.id.statistics_perday));
        // Against min 80, max 130, hypo 60, hyper 180 the five readings are 50 hypo, 70 below, 100
        // within, 150 above and 200 hyper, one each, so hyper is 1/5 = 20%.
        assertEquals("Overall(5) 1 1 1 1 1 20%", texts(activity, R.id.overall, R.id.overall_hypo_count,
                R.id.overall_below_count, R.id.overall_within_count, R.id.overall_above_count,
                R.id.overall_hyper_count, R.id.overall_hyper_percent));
        // Before meal (event 2) is 70 and 100, averaging 85, one below and one within (50%). After
        // meal (event 3) is 150 and 200, averaging 175, one above and one hyper.
        assertEquals("Before meal(2) 85 0 1 1 0 0 50%", texts(activity, R.id.beforeMeal,
                R.id.statistics_beforeAverage, R.id.before_hypo_count, R.id.before_below_count,
                R.id.before_within_count, R.id.before_above_count, R.id.before_hyper_count,
                R.id.before_within_percent));
        assertEquals("After meal(2) 175 0 0 0 1 1 50%", texts(activity, R.id.afterMeal,
                R.id.statistics_afterAverage, R.id.after_hypo_count, R.id.after_below_count,
                R.id.after_within_count, R.id.after_above_count, R.id.after_hyper_count,
                R.id.after_above_percent));

        // Share: the report is drawn into an image and offered through a chooser.
        tab(activity, R.id.result_tabs, 2);
        AppDriver.click(activity, R.id.button_shareSend);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.cyvatra.linkdr.linkdr20.provider", uri.getAuthority());
        // Named after today's yyyy-MM-dd date under the cache's temp/Glucoshare folder;
        // File.length is 0 for a missing file, so this shows the image was written.
        File image = new File(activity.getCacheDir(), "temp/Glucoshare/glucoshare_" + day(0) + ".png");
        assertTrue(image.length() > 0);

        // Edit loads the profile; reset and save empty it, and Send then asks for it.
        AppDriver.click(activity, R.id.button_shareEdit);
        assertTrue(AppDriver.shown(activity) instanceof ShareEditFragment);
        assertEquals("Ann Lee 07/Mar/1985 170", texts(activity, R.id.personal_first, R.id.personal_second,
                R.id.personal_birth, R.id.personal_height));
        AppDriver.click(activity, R.id.button_personal_reset);
        AppDriver.click(activity, R.id.button_personal_save);
        Cursor customer = db.getCustomer();
        customer.moveToFirst();
        assertEquals("", customer.getString(customer.getColumnIndex("firstname")));
        assertEquals("", customer.getString(customer.getColumnIndex("birth")));
        customer.close();
        assertTrue(AppDriver.shown(activity) instanceof ReportTrendFragment);
        AppDriver.click(activity, R.id.button_shareSend);
        // With the profile now empty, Send shows this alert instead of starting a chooser.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.share_input_bin),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void dailyReportChartsEachEventAndKeepsTheCustomRange() {
        // Day -10 is outside the seven days and 19 falls outside the charted range, so the overall
        // chart shows 160, 180, 90 and 110. Events 1, 2 and 3 split them into 90, 110 and 160/180.
        db.insertUnits("mg/dL", "g", "kg");
        reading(-10, "08:00", "200", "2");
        reading(-3, "08:00", "19", "0");
        reading(-3, "13:00", "160", "3");
        reading(-1, "13:00", "180", "3");
        reading(0, "07:00", "90", "1");
        reading(0, "08:00", "110", "2");
        MainActivity activity = openReport(R.id.btn_report_daily);

        int[] charts = {R.id.daily_overall_line, R.id.daily_empty_line, R.id.daily_beforemeal_line,
                R.id.daily_aftermeal_line};
        List<List<Float>> lastSevenDays = Arrays.asList(floats(160, 180, 90, 110), floats(90), floats(110),
                floats(160, 180));
        // Tabs are tapped in order, so the loop leaves the after-meal tab selected for the custom
        // range below.
        for (int i = 0; i < charts.length; i++) {
            tab(activity, R.id.result_tabs_daily, i);
            assertEquals(lastSevenDays.get(i), values(activity, charts[i]));
        }

        // On the after-meal tab: a custom range, refused until it is in order and 90 days at most.
        period(activity, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A start two days ahead, after the dialog's end date, gives the start-before warning; a
        // start 100 days back gives the excess warning and the dialog stays open.
        pick(dialog, R.id.datePicker_startDate, 2);
        AppDriver.click(dialog.findViewById(R.id.button_confirm));
        assertEquals(activity.getString(R.string.dialog_start_before), ShadowToast.getTextOfLatestToast());
        pick(dialog, R.id.datePicker_startDate, -100);
        AppDriver.click(dialog.findViewById(R.id.button_confirm));
        assertEquals(activity.getString(R.string.dialog_start_excess), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        pick(dialog, R.id.datePicker_startDate, -3);
        pick(dialog, R.id.datePicker_endDate, -2);
        AppDriver.click(dialog.findViewById(R.id.button_confirm));
        assertFalse(dialog.isShowing());
        // Days -3..-2 hold only 160 among after-meal readings; 180 on day -1 falls outside.
        assertEquals(floats(160), values(activity, R.id.daily_aftermeal_line));

        // The overview keeps that range without asking again.
        tab(activity, R.id.result_tabs_daily, 0);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Also 160 only, since the other reading on day -3 (19) is out of range; assertSame shows
        // no second dialog was opened.
        assertEquals(floats(160), values(activity, R.id.daily_overall_line));
    }

    @Test
    public void bandsSplitAtTheStoredGoals() {
        db.insertGoal("80", "130", "70", "140");
        // All eight are today at the same time with event 0, so only the goal boundaries decide
        // the band counts.
        for (String glucose : new String[]{"69", "70", "79", "80", "130", "131", "140", "141"})
            reading(0, "08:00", glucose, "0");
        MainActivity activity = openReport(R.id.btn_report_chart);
        tab(activity, R.id.result_tabs, 1);

        // hypo < 70 <= below < 80 <= within <= 130 < above <= 140 < hyper
        assertEquals("1 2 2 2 1", texts(activity, R.id.overall_hypo_count, R.id.overall_below_count,
                R.id.overall_within_count, R.id.overall_above_count, R.id.overall_hyper_count));
    }

    @Test
    public void mmolValuesKeepOneDecimalAndLimitsWholeNumbers() {
        db.insertUnits("mmol/L", "g", "kg");
        reading(0, "08:00", "101", "1");
        reading(0, "09:00", "102", "1");
        MainActivity activity = AppDriver.startAgreed();

        // 101 / 18 = 5.61, 102 / 18 = 5.67; the average is rounded in mg/dL first: 101.5 -> 102.
        assertEquals(floats(5.6f, 5.7f), values(activity, R.id.summary_chart));
        assertEquals("5.6 5.7 5.7", texts(activity, R.id.summary_MinValue, R.id.summary_MaxValue,
                R.id.summary_AvgValue));
        // The default limits 140 and 70 become 7.78 -> 8 and 3.89 -> 4.
        assertEquals(floats(8, 4), limits(activity, R.id.summary_chart));
    }

    @Test
    public void periodsRunBackFromToday() {
        // Tomorrow is never counted; an N-day period takes offsets -(N-1)..0. Today gives 1, 7
        // days adds -6 for 2, 14 adds -7 and -13 for 4, 30 adds -14 and -29 for 6, and 90 adds -30
        // and -89 for 8.
        for (int dayOffset : new int[]{1, 0, -6, -7, -13, -14, -29, -30, -89, -90})
            reading(dayOffset, "08:00", "100", "1");
        MainActivity activity = openReport(R.id.btn_report_chart);

        List<Integer> counts = new ArrayList<>();
        for (int position = 0; position <= 4; position++) {
            period(activity, position);
            counts.add(values(activity, R.id.graph_line).size());
        }
        assertEquals(Arrays.asList(1, 2, 4, 6, 8), counts);
    }

    @Test
    public void customRangeMustBeInOrderAndAtMostNinetyDays() {
        for (int dayOffset : new int[]{-92, -91, -1, 0})
            reading(dayOffset, "08:00", "100", "1");
        MainActivity activity = openReport(R.id.btn_report_chart);
        period(activity, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The end stays at yesterday for every attempt below.
        pick(dialog, R.id.datePicker_endDate, -1);

        pick(dialog, R.id.datePicker_startDate, 0);
        AppDriver.click(dialog.findViewById(R.id.button_confirm));
        assertEquals(activity.getString(R.string.dialog_start_before), ShadowToast.getTextOfLatestToast());
        // Days -92 to -1 span 91 days, one more than allowed.
        pick(dialog, R.id.datePicker_startDate, -92);
        AppDriver.click(dialog.findViewById(R.id.button_confirm));
        assertEquals(activity.getString(R.string.dialog_start_excess), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // 90 days from start to end is accepted: both ends are charted.
        pick(dialog, R.id.datePicker_startDate, -91);
        AppDriver.click(dialog.findViewById(R.id.button_confirm));
        assertFalse(dialog.isShowing());
        // Of -92, -91, -1 and 0, only -91 and -1 lie in the range.
        assertEquals(2, values(activity, R.id.graph_line).size());
    }

    /** A custom range confirmed on the graph is the one the statistics show, both ends counted. */
    @Test
    public void customRangeCarriesToTheNextTabWithBothEndsCounted() {
        reading(-1, "08:00", "100", "1");
        reading(-1, "13:00", "150", "3");
        MainActivity activity = openReport(R.id.btn_report_chart);
        // The share page, once seen, is resumed beside the statistics with its own spinner.
        tab(activity, R.id.result_tabs, 2);
        tab(activity, R.id.result_tabs, 0);
        period(activity, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        pick(dialog, R.id.datePicker_startDate, -1);
        pick(dialog, R.id.datePicker_endDate, -1);
        AppDriver.click(dialog.findViewById(R.id.button_confirm));

        tab(activity, R.id.result_tabs, 1);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Start and end are the same day, so the range counts as one day, and two readings / 1 day
        // = 2.0.
        assertEquals("2.0", texts(activity, R.id.statistics_perday));
    }

    /** In mmol/L with no goals stored, a page whose view is made again keeps the limits 8 and 4. */
    @Test
    public void mmolLimitsHoldWhenAPageIsMadeAgain() {
        db.insertUnits("mmol/L", "g", "kg");
        MainActivity activity = openReport(R.id.btn_report_chart);
        // Two tabs away a page loses its view once the pager settles; coming back makes it again.
        settledTab(activity, R.id.result_tabs, R.id.viewpager, 2);
        settledTab(activity, R.id.result_tabs, R.id.viewpager, 0);
        // The default limits 140 and 70 in mg/dL, shown in mmol/L as 7.78 -> 8 and 3.89 -> 4, as
        // on the summary chart.
        assertEquals(floats(8, 4), limits(activity, R.id.graph_line));

        activity.onBackPressed();
        AppDriver.idle();
        AppDriver.click(activity, R.id.btn_report_daily);
        settledTab(activity, R.id.result_tabs_daily, R.id.viewpager_daily, 3);
        settledTab(activity, R.id.result_tabs_daily, R.id.viewpager_daily, 0);
        assertEquals(floats(8, 4), limits(activity, R.id.daily_overall_line));
        settledTab(activity, R.id.result_tabs_daily, R.id.viewpager_daily, 2);
        for (int chart : new int[]{R.id.daily_empty_line, R.id.daily_beforemeal_line, R.id.daily_aftermeal_line})
            assertEquals(floats(8, 4), limits(activity, chart));
    }

    /** A clock moved forward three days ago (a 23-hour day) leaves each reading in its own day's slot. */
    @Test
    public void readingsKeepTheirDayAcrossASpringForwardChange() {
        // A zone with no raw offset that starts daylight time at 01:00 three days ago and ends it
        // on the calendar date 40 days back. That end date comes round again only next year, so
        // the last three days run an hour ahead and the change day is 23 hours.
        Calendar change = calendar(-3), back = calendar(-40);
        TimeZone.setDefault(new SimpleTimeZone(0, "Spring", change.get(Calendar.MONTH),
                change.get(Calendar.DAY_OF_MONTH), 0, 3600000, back.get(Calendar.MONTH),
                back.get(Calendar.DAY_OF_MONTH), 0, 3600000));
        // Inserted after the zone change, so day(-1) is computed in the new zone, as the screens
        // see it.
        reading(-1, "08:00", "100", "2");
        reading(-1, "13:00", "150", "3");

        // Of the last 7 days, yesterday is slot 5; its second reading sits half a day on.
        MainActivity activity = AppDriver.startAgreed();
        assertEquals(floats(5, 5.5f), points(activity, R.id.summary_chart, true));
        AppDriver.tab(activity, R.id.navigation_report);
        AppDriver.click(activity, R.id.btn_report_chart);
        assertEquals(floats(5, 5.5f), points(activity, R.id.graph_line, true));
        settledTab(activity, R.id.result_tabs, R.id.viewpager, 2);
        assertEquals(floats(5, 5.5f), points(activity, R.id.graph_line, true));

        activity.onBackPressed();
        AppDriver.idle();
        AppDriver.click(activity, R.id.btn_report_daily);
        tab(activity, R.id.result_tabs_daily, 2);
        // Each daily chart holds a single reading here, and both sit in yesterday's slot.
        assertEquals(floats(5), points(activity, R.id.daily_beforemeal_line, true));
        tab(activity, R.id.result_tabs_daily, 3);
        assertEquals(floats(5), points(activity, R.id.daily_aftermeal_line, true));
    }
}
