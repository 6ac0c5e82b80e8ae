/*
 * Drives the manual entry form, the logbook list and the entry editor through MainActivity under
 * Robolectric, then checks what lands in the "readings" table and which toast or screen follows.
 * Each test starts an app whose licence is already agreed, seeds rows with insertRecord or unit
 * settings with insertUnits (glucose, food, weight, in that argument order), and acts only through
 * views, spinners and picker dialogs. Helpers read state back: readings and glucose query the
 * table by _id, rows renders the visible list, and locks reports which editor fields are enabled.
 * The unit settings decide both what the forms show and how typed values are converted before they
 * are stored.
 */
package com.cyvatra.linkdr.linkdr20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/** Add a reading by hand, the logbook, edit an entry; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LogbookJobsTest {
    /**
     * Rows inserted through this helper appear in the app's logbook, and rows the app saves are
     * read back through it, as the tests assert.
     */
    private final DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication());

    /**
     * The column order fixes each value's index in a readings() row: 4 is glucose, 10 weight and
     * 11 food, as glucose() and pick() use.
     */
    private static final String[] COLUMNS = {"_id", "savedate", "savemode", "savetime", "saveglucose", "saveevent",
            "saveinsulintype", "saveinsulilnamount", "savesport", "savesporttime", "saveweight",
            "savefoodamount", "savememo"};

    /** Every stored reading as its column values, by _id. */
    private List<List<String>> readings() {
        List<List<String>> rows = new ArrayList<>();
        // Ordering by _id makes row i the (i+1)th inserted reading, independent of the date order
        // that the logbook list uses.
        Cursor cursor = database.getDatabase().query("readings", COLUMNS, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            List<String> row = new ArrayList<>();
            for (String column : COLUMNS)
                row.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void select(MainActivity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        // Idling after setSelection lets the spinner's posted selection callback run before the
        // next step reads or saves the form.
        AppDriver.idle();
    }

    private static String toast() {
        // Only the latest toast is returned, so an action that shows no toast would still yield
        // the previous one; callers read it right after the action they check.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void openAddForm(MainActivity activity) {
        AppDriver.tab(activity, R.id.navigation_add);
        AppDriver.click(activity, R.id.btn_add_manual);
    }

    private static ListView openLogbook(MainActivity activity) {
        AppDriver.tab(activity, R.id.navigation_report);
        AppDriver.click(activity, R.id.btn_report_logbook);
        // The logbook fragment's root view is the ListView itself, so it is cast directly.
        return (ListView) AppDriver.shown(activity).getView();
    }

    /** The rows of the logbook list as "date time glucose". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Only the children currently laid out are visited, which covers every row for the few
        // entries each test inserts.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A reading with no glucose ends in a trailing space, as in "2024-01-03 07:00 " in
            // logbook().
            rows.add(((TextView) row.findViewById(R.id.logbook_date)).getText() + " "
                    + ((TextView) row.findViewById(R.id.logbook_time)).getText() + " "
                    + ((TextView) row.findViewById(R.id.logbook_glucose)).getText());
        }
        return rows;
    }

    private static void tapRow(ListView list, int position) {
        // Passing the row's view, position and adapter id mirrors a real tap, so position means a
        // place in the date-sorted list, not an _id.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        AppDriver.idle();
    }

    /** Sets the date on the open date picker (month 0-based) and taps its OK button. */
    private static void pickDate(FragmentManager manager, int year, int month, int day) {
        // The picker is found by its tag in the manager the caller passes: the add form hosts it
        // as a child fragment, and the editor hosts it through the activity's manager.
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) manager.findFragmentByTag("Date Picker"))
                .getDialog();
        date.updateDate(year, month, day);
        // DatePickerDialog delivers the date to its listener only on the OK tap; updateDate alone
        // changes just the dialog.
        AppDriver.click(date.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void addReadingByHand() {
        MainActivity activity = AppDriver.startAgreed();
        // The units are written after the app starts but before the form opens, and the form still
        // shows mmol/L.
        database.insertUnits("mmol/L", "g", "lb");
        openAddForm(activity);
        Fragment form = AppDriver.shown(activity);
        assertTrue(form instanceof AddManualFragment);
        assertEquals("mmol/L", text(activity, R.id.include_glucoseunit));

        // The date field starts at today in day/month/year order, which %td, %tm and %tY rebuild
        // from a fresh GregorianCalendar.
        assertEquals(String.format(Locale.US, "%1$td/%1$tm/%1$tY", new GregorianCalendar()),
                text(activity, R.id.include_date));
        AppDriver.click(activity, R.id.include_date);
        // Month 2 is March because picker months are 0-based, hence "05/03/2024" below.
        pickDate(form.getChildFragmentManager(), 2024, 2, 5);
        AppDriver.click(activity, R.id.include_time);
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) form.getChildFragmentManager()
                .findFragmentByTag("Time Picker")).getDialog();
        time.updateTime(7, 30);
        AppDriver.click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("05/03/2024", text(activity, R.id.include_date));
        assertEquals("07:30", text(activity, R.id.include_time));

        type(activity, R.id.include_glucose, "5.5");
        // Spinner positions become the stored event, insulin type and sport codes: "2", "1" and
        // "3" in the expected row.
        select(activity, R.id.include_event, 2);
        select(activity, R.id.include_insulin_type, 1);
        type(activity, R.id.include_insulin_add, "4");
        select(activity, R.id.include_sports_add, 3);
        type(activity, R.id.include_sports_time, "30");
        type(activity, R.id.include_weigh, "150");
        type(activity, R.id.include_food, "25");
        type(activity, R.id.include_memo, "walk");
        AppDriver.click(activity, R.id.include_save);

        assertEquals(string(R.string.save_data), toast());
        // A successful save toasts save_data and switches to the logbook.
        assertTrue(AppDriver.shown(activity) instanceof ReportLogbookFragment);
        // Values are stored in mg/dL, kg and kcal: 5.5 x 18 = 99.0, 150 lb x 0.453592 = 68.0388,
        // 25 g x 4 = 100.0. The date becomes yyyy-MM-dd, and mode "0" is used where meter
        // downloads store "1".
        assertEquals(Arrays.asList(Arrays.asList("1", "2024-03-05", "0", "07:30", "99.0", "2", "1", "4.0", "3",
                "30", "68.0388", "100.0", "walk")), readings());
    }

    /**
     * The insulin and sport columns are fixed to "0" or "", so the seeded rows differ only in the
     * values each test checks.
     */
    private void insert(String date, String mode, String time, String glucose, String event, String weight,
                        String food, String memo) {
        database.insertRecord(date, mode, time, glucose, event, "0", "", "0", "", weight, food, memo);
    }

    @Test
    public void logbook() {
        MainActivity activity = AppDriver.startAgreed();
        insert("2024-01-02", "0", "08:00", "120", "1", "", "", "");
        insert("2024-01-03", "0", "07:00", "", "0", "", "", "");
        insert("2024-01-02", "1", "21:15", "95", "3", "", "", "");
        ListView list = openLogbook(activity);

        // The list sorts by date, then time, newest first, whatever the insert order. An empty
        // glucose shows neither value nor unit, and with no units set, glucose is shown in mg/dL.
        assertEquals(Arrays.asList("2024-01-03 07:00 ", "2024-01-02 21:15 95 mg/dL", "2024-01-02 08:00 120 mg/dL"),
                rows(list));
        // Position 1 in list order is the 21:15 entry, which is _id 3.
        tapRow(list, 1);
        assertTrue(AppDriver.shown(activity) instanceof AdjustLogbookFragment);
        assertEquals("95", text(activity, R.id.adjust_glucose));
        assertEquals("21:15", text(activity, R.id.adjust_time));
    }

    @Test
    public void editEntry() {
        MainActivity activity = AppDriver.startAgreed();
        insert("2024-01-02", "0", "08:00", "120", "1", "70", "300", "a");
        insert("2024-01-01", "0", "09:00", "95", "2", "", "", "b");
        tapRow(openLogbook(activity), 0);
        // Row 0 is the 2024-01-02 entry, _id 1, because its date is newer.
        assertEquals("120", text(activity, R.id.adjust_glucose));
        assertEquals("a", text(activity, R.id.adjust_memo));

        type(activity, R.id.adjust_glucose, "130");
        type(activity, R.id.adjust_memo, "edited");
        // Position 3 is saved as event "3".
        select(activity, R.id.adjust_event, 3);
        AppDriver.click(activity, R.id.adjust_date);
        // Month 11 is December, so the entry moves to 2023-12-31 and now sorts below the
        // 2024-01-01 one.
        pickDate(activity.getSupportFragmentManager(), 2023, 11, 31);
        AppDriver.click(activity, R.id.adjust_save);

        assertEquals(string(R.string.save_data), toast());
        // Saving the editor returns to the logbook, whose root is the list.
        ListView list = (ListView) AppDriver.shown(activity).getView();
        assertEquals(Arrays.asList("2024-01-01 09:00 95 mg/dL", "2023-12-31 08:00 130 mg/dL"), rows(list));
        // the reordered list opens the entry now on top and saves it to its own row
        tapRow(list, 0);
        assertEquals("95", text(activity, R.id.adjust_glucose));
        AppDriver.click(activity, R.id.adjust_save);
        assertEquals(Arrays.asList(
                Arrays.asList("1", "2023-12-31", "0", "08:00", "130", "3", "0", "", "0", "", "70.0", "300", "edited"),
                Arrays.asList("2", "2024-01-01", "0", "09:00", "95", "2", "0", "", "0", "", "", "", "b")),
                readings());
    }

    /** The glucose of every stored reading, by _id. */
    private List<String> glucose() {
        List<String> values = new ArrayList<>();
        for (List<String> row : readings())
            values.add(row.get(4));
        return values;
    }

    /** Types a glucose into the add form (opened when not shown) and taps save; returns the toast. */
    private static String add(MainActivity activity, String glucose) {
        // The form is reopened only when it is not shown, so values typed into other fields before
        // the call are kept. After a successful save the logbook is shown, so the next call opens
        // a fresh form.
        if (!(AppDriver.shown(activity) instanceof AddManualFragment))
            openAddForm(activity);
        type(activity, R.id.include_glucose, glucose);
        AppDriver.click(activity, R.id.include_save);
        // A refused save leaves the form open, so a following call types into the same form.
        return toast();
    }

    /** Types a glucose into the top logbook entry (opened from the logbook when shown) and saves. */
    private static String editTop(MainActivity activity, String glucose) {
        // Row 0 is tapped only when the logbook is shown; after a refused save the editor stays
        // open, so the retry edits the same entry.
        if (AppDriver.shown(activity) instanceof ReportLogbookFragment)
            tapRow((ListView) AppDriver.shown(activity).getView(), 0);
        type(activity, R.id.adjust_glucose, glucose);
        AppDriver.click(activity, R.id.adjust_save);
        return toast();
    }

    @Test
    public void unitsConvertBothWays() {
        MainActivity activity = AppDriver.startAgreed();
        database.insertUnits("mmol/L", "oz", "lb");
        // The 2099 date keeps this entry at the top of the newest-first list, above anything the
        // add form saves with today's date, so row 0 and readings().get(0) are the same entry.
        insert("2099-01-02", "0", "08:00", "110", "1", "70", "400", "");
        ListView list = openLogbook(activity);
        // 110 mg/dL shows as 6.1 mmol/L (110 / 18 = 6.11, one decimal).
        assertEquals(Arrays.asList("2099-01-02 08:00 6.1 mmol/L"), rows(list));
        tapRow(list, 0);
        // Weight 70 kg shows as 154.3 lb (70 / 0.453592), and food 400 kcal as 3.5 oz (400 / 4 =
        // 100 g, then / 28.3495).
        assertEquals("6.1 mmol/L 154.3 lb 3.5 oz", text(activity, R.id.adjust_glucose) + " "
                + text(activity, R.id.adjust_glucoseunit) + " " + text(activity, R.id.adjust_weigh) + " "
                + text(activity, R.id.adjust_weight_unit) + " " + text(activity, R.id.adjust_food) + " "
                + text(activity, R.id.adjust_foodunit));

        // left untouched, the entry saves back as stored, not from the rounded text (6.1 x 18 = 109.8)
        AppDriver.click(activity, R.id.adjust_save);
        assertEquals(Arrays.asList("1", "2099-01-02", "0", "08:00", "110.0", "1", "0", "", "0", "", "70.0", "400.0",
                ""), readings().get(0));
        // a cleared glucose keeps the stored reading
        assertEquals(string(R.string.save_data), editTop(activity, ""));
        assertEquals("110", glucose().get(0));
        // typed values are stored in mg/dL, kg and kcal, from the edit and the add form
        tapRow((ListView) AppDriver.shown(activity).getView(), 0);
        type(activity, R.id.adjust_weigh, "150");
        type(activity, R.id.adjust_food, "2");
        editTop(activity, "5.5");
        openAddForm(activity);
        type(activity, R.id.include_food, "2");
        // add() finds the form already open and keeps the food typed above; 7 mmol/L x 18 = 126.0.
        add(activity, "7");
        // 150 lb is stored as 68.0388 kg, and 2 oz as 226.79619 kcal (2 x 28.3495 g x 4) from both
        // forms; the added entry has no weight, stored as "".
        assertEquals(Arrays.asList(Arrays.asList("99.0", "68.0388", "226.79619"), Arrays.asList("126.0", "", "226.79619")),
                Arrays.asList(pick(readings().get(0)), pick(readings().get(1))));
    }

    private static List<String> pick(List<String> row) {
        // Glucose, weight and food of a readings() row, by their COLUMNS indexes.
        return Arrays.asList(row.get(4), row.get(10), row.get(11));
    }

    @Test
    public void glucoseMustBe20To600MgPerDl() {
        MainActivity activity = AppDriver.startAgreed();
        // Bounds are checked in the unit shown, both ends included: 20 to 600 in mg/dL, and later
        // 1.1 to 33.3 in mmol/L.
        database.insertUnits("mg/dL", "kcal", "kg");
        insert("2099-01-02", "0", "08:00", "110", "1", "", "", "");
        String mg = string(R.string.input_mg_empty);
        String mmol = string(R.string.input_mmol_empty);
        String saved = string(R.string.save_data);
        // Each refusal toasts the mg/dL message, and an empty glucose is not refused: the form
        // saves a reading without one.
        assertEquals(Arrays.asList(mg, mg, saved, saved, saved), Arrays.asList(add(activity, "19"), add(activity, "601"),
                add(activity, "20"), add(activity, "600"), add(activity, "")));
        // editTop edits the 2099 entry, which stays at row 0 above the entries added today.
        assertEquals(Arrays.asList(mg, mg, saved), Arrays.asList(editTop(activity, "19"), editTop(activity, "601"),
                editTop(activity, "600")));

        // Changing unit row 1 to mmol/L applies to the forms opened after it.
        database.updateUnits(1, "mmol/L", "kcal", "kg");
        // a lone "." is no number: refused as out of range
        assertEquals(Arrays.asList(mmol, mmol, mmol, saved, saved), Arrays.asList(add(activity, "1.0"),
                add(activity, "33.4"), add(activity, "."), add(activity, "1.1"), add(activity, "33.3")));
        assertEquals(Arrays.asList(mmol, mmol, mmol), Arrays.asList(editTop(activity, "1.0"), editTop(activity, "33.4"),
                editTop(activity, ".")));
        // In _id order: the 2099 entry now holds 600, then the mg/dL adds 20, 600 and empty, then
        // the mmol/L adds stored in mg/dL, 1.1 as 20.0 and 33.3 x 18 = 599.4.
        assertEquals(Arrays.asList("600", "20", "600", "", "20.0", "599.4"), glucose());
        assertEquals(saved, editTop(activity, "1.1"));
        // The refused edits left 600 in place; the accepted 1.1 mmol/L edit is stored as 20.0.
        assertEquals("20.0", glucose().get(0));
    }

    @Test
    public void specialCharactersAreRefused() {
        MainActivity activity = AppDriver.startAgreed();
        insert("2099-01-02", "0", "08:00", "110", "1", "", "", "");
        List<List<String>> before = readings();
        String refused = string(R.string.input_special_chars);
        openAddForm(activity);
        // Each numeric field is tried alone: it holds "1-2" while glucose holds a valid 100, so
        // the refusal can only come from that field, and clearing it keeps the next round
        // isolated.
        for (int field : new int[] {R.id.include_glucose, R.id.include_insulin_add, R.id.include_sports_time,
                R.id.include_weigh, R.id.include_food}) {
            type(activity, field, "1-2");
            assertEquals(refused, add(activity, field == R.id.include_glucose ? "1-2" : "100"));
            type(activity, field, "");
        }
        // A bad character is refused even with an empty glucose, although an empty glucose alone
        // would save.
        type(activity, R.id.include_food, "1-2");
        assertEquals(refused, add(activity, ""));

        tapRow(openLogbook(activity), 0);
        for (int field : new int[] {R.id.adjust_glucose, R.id.adjust_insulin_add, R.id.adjust_sports_time,
                R.id.adjust_weigh, R.id.adjust_food}) {
            type(activity, field, "1-2");
            AppDriver.click(activity, R.id.adjust_save);
            assertEquals(refused, toast());
            type(activity, field, "");
        }
        // No refused save wrote anything, in either form.
        assertEquals(before, readings());
    }

    /** Whether glucose, date, time and event can be changed, and the event shown of those offered. */
    private static String locks(MainActivity activity) {
        Spinner event = activity.findViewById(R.id.adjust_event);
        // The result reads like "false false false false 4/5": four enabled flags, then the
        // selected event position over the number of events offered.
        return activity.findViewById(R.id.adjust_glucose).isEnabled() + " " + activity.findViewById(R.id.adjust_date)
                .isEnabled() + " " + activity.findViewById(R.id.adjust_time).isEnabled() + " " + event.isEnabled()
                + " " + event.getSelectedItemPosition() + "/" + event.getCount();
    }

    @Test
    public void meterReadingsKeepGlucoseDateAndTimeLocked() {
        MainActivity activity = AppDriver.startAgreed();
        // Mode "1" rows are the kind a meter download writes; the third row, mode "0", is typed by
        // hand.
        insert("2024-01-03", "1", "08:00", "250", "4", "", "", "");
        insert("2024-01-02", "1", "09:00", "95", "2", "", "", "");
        insert("2024-01-01", "0", "10:00", "100", "1", "", "", "");
        tapRow(openLogbook(activity), 0);
        // A meter reading with event 4 has everything locked, including the event, and its spinner
        // offers five events where the others offer four.
        assertEquals("false false false false 4/5", locks(activity));
        type(activity, R.id.adjust_memo, "control");
        AppDriver.click(activity, R.id.adjust_save);
        // Only the memo changed; the locked values are saved back as stored.
        assertEquals(Arrays.asList("1", "2024-01-03", "1", "08:00", "250", "4", "0", "", "0", "", "", "", "control"),
                readings().get(0));

        ListView list = (ListView) AppDriver.shown(activity).getView();
        tapRow(list, 1);
        // A meter reading with another event keeps glucose, date and time locked but lets the
        // event be changed among four.
        assertEquals("false false false true 2/4", locks(activity));
        // Cancel returns to the logbook, so the next tap lands on the list again.
        AppDriver.click(activity, R.id.adjust_cancel);
        tapRow((ListView) AppDriver.shown(activity).getView(), 2);
        // Row 2 is the hand-typed entry: every field can be changed.
        assertEquals("true true true true 1/4", locks(activity));
    }

    /**
     * Under the "ko" qualifier, dates are shown year first, while storage keeps yyyy-MM-dd.
     */
    @Test
    @Config(qualifiers = "ko")
    public void koreanDatesShowYearFirst() {
        MainActivity activity = AppDriver.startAgreed();
        openAddForm(activity);
        AppDriver.click(activity, R.id.include_date);
        // The add form hosts the picker as a child fragment; month 2 is March.
        pickDate(AppDriver.shown(activity).getChildFragmentManager(), 2024, 2, 5);
        assertEquals("2024/03/05", text(activity, R.id.include_date));
        add(activity, "100");
        // The save switches to the logbook, where the new reading is the only entry and so is row
        // 0.
        tapRow((ListView) AppDriver.shown(activity).getView(), 0);
        assertEquals("2024/03/05", text(activity, R.id.adjust_date));
        assertEquals("2024-03-05", readings().get(0).get(1));
    }
}
