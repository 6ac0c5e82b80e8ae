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

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 4, 5 and 6: add a reading by hand, the logbook, edit an entry; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LogbookJobsTest {
    private final DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication());

    private static String[] COLUMNS = {"_id", "savedate", "savemode", "savetime", "saveglucose", "saveevent",
            "saveinsulintype", "saveinsulilnamount", "savesport", "savesporttime", "saveweight",
            "savefoodamount", "savememo"};

    /** Every stored reading as its column values, in getAllRecords order. */
    private List<List<String>> readings() {
        List<List<String>> rows = new ArrayList<>();
        Cursor cursor = database.getAllRecords();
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
        AppDriver.idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static MainActivity openAddForm(MainActivity activity) {
        AppDriver.tab(activity, R.id.navigation_add);
        AppDriver.click(activity, R.id.btn_add_manual);
        return activity;
    }

    private static ListView openLogbook(MainActivity activity) {
        AppDriver.tab(activity, R.id.navigation_report);
        AppDriver.click(activity, R.id.btn_report_logbook);
        return (ListView) AppDriver.shown(activity).getView();
    }

    /** The rows of the logbook list as "date time glucose". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.logbook_date)).getText() + " "
                    + ((TextView) row.findViewById(R.id.logbook_time)).getText() + " "
                    + ((TextView) row.findViewById(R.id.logbook_glucose)).getText());
        }
        return rows;
    }

    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        AppDriver.idle();
    }

    @Test
    public void job4AddReadingByHand() {
        MainActivity activity = AppDriver.startAgreed();
        database.insertUnits("mmol/L", "g", "lb");
        openAddForm(activity);
        Fragment form = AppDriver.shown(activity);
        assertTrue(form instanceof AddManualFragment);
        assertEquals("mmol/L", text(activity, R.id.include_glucoseunit));

        AppDriver.click(activity, R.id.include_date);
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) form.getChildFragmentManager()
                .findFragmentByTag("Date Picker")).getDialog();
        date.updateDate(2024, 2, 5);
        AppDriver.click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        AppDriver.click(activity, R.id.include_time);
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) form.getChildFragmentManager()
                .findFragmentByTag("Time Picker")).getDialog();
        time.updateTime(7, 30);
        AppDriver.click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("05/03/2024", text(activity, R.id.include_date));
        assertEquals("07:30", text(activity, R.id.include_time));

        type(activity, R.id.include_glucose, "5.5");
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
        assertTrue(AppDriver.shown(activity) instanceof ReportLogbookFragment);
        assertEquals(Arrays.asList(Arrays.asList("1", "2024-03-05", "0", "07:30", "99.0", "2", "1", "4.0", "3",
                "30", "68.0388", "100.0", "walk")), readings());
    }

    private void insert(String date, String mode, String time, String glucose, String event, String weight,
                        String food, String memo) {
        database.insertRecord(date, mode, time, glucose, event, "0", "", "0", "", weight, food, memo);
    }

    @Test
    public void job5Logbook() {
        MainActivity activity = AppDriver.startAgreed();
        insert("2024-01-02", "0", "08:00", "120", "1", "", "", "");
        insert("2024-01-03", "0", "07:00", "", "0", "", "", "");
        insert("2024-01-02", "1", "21:15", "95", "3", "", "", "");
        ListView list = openLogbook(activity);

        assertEquals(Arrays.asList("2024-01-03 07:00 ", "2024-01-02 21:15 95 mg/dL", "2024-01-02 08:00 120 mg/dL"),
                rows(list));
        tapRow(list, 1);
        assertTrue(AppDriver.shown(activity) instanceof AdjustLogbookFragment);
        assertEquals("95", text(activity, R.id.adjust_glucose));
        assertEquals("21:15", text(activity, R.id.adjust_time));
    }

    @Test
    public void job6EditEntry() {
        MainActivity activity = AppDriver.startAgreed();
        insert("2024-01-02", "0", "08:00", "120", "1", "70", "300", "a");
        insert("2024-01-01", "0", "09:00", "95", "2", "", "", "b");
        tapRow(openLogbook(activity), 0);
        assertEquals("120", text(activity, R.id.adjust_glucose));
        assertEquals("a", text(activity, R.id.adjust_memo));

        type(activity, R.id.adjust_glucose, "130");
        type(activity, R.id.adjust_memo, "edited");
        select(activity, R.id.adjust_event, 3);
        AppDriver.click(activity, R.id.adjust_date);
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Date Picker")).getDialog();
        date.updateDate(2023, 11, 31);
        AppDriver.click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        AppDriver.click(activity, R.id.adjust_save);

        assertEquals(string(R.string.save_data), toast());
        ListView list = (ListView) AppDriver.shown(activity).getView();
        assertEquals(Arrays.asList("2024-01-01 09:00 95 mg/dL", "2023-12-31 08:00 130 mg/dL"), rows(list));
        // the reordered list opens the entry now on top and saves it to its own row
        tapRow(list, 0);
        assertEquals("95", text(activity, R.id.adjust_glucose));
        AppDriver.click(activity, R.id.adjust_save);
        assertEquals(Arrays.asList(
                Arrays.asList("2", "2024-01-01", "0", "09:00", "95", "2", "0", "", "0", "", "", "", "b"),
                Arrays.asList("1", "2023-12-31", "0", "08:00", "130", "3", "0", "", "0", "", "70.0", "300", "edited")),
                readings());
    }
}
