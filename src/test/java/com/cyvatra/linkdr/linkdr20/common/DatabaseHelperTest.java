/*
 * Each test gets a fresh DatabaseHelper on the Robolectric application, opens it and creates its
 * tables before the test, and closes it after. The assertions count rows and check order from an
 * empty start. The helpers read one column out of a query's cursor and close it, so every query in
 * a test is made anew rather than reused.
 */
package com.cyvatra.linkdr.linkdr20.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The database rules the screens rest on: readings stored, changed and queried, the duplicate
 * check, and the one-row tables.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private DatabaseHelper database;

    @Before
    public void setUp() {
        database = new DatabaseHelper(RuntimeEnvironment.getApplication());
        database.open();
        database.createTables();
    }

    @After
    public void tearDown() {
        database.close();
    }

    private void insert(String date, String time, String glucose) {
        // Only date, time and glucose vary, and the second argument is the mode. With "0" there,
        // these rows never match a mode "1" duplicate check.
        database.insertRecord(date, "0", time, glucose, "1", "0", "", "0", "", "", "", "");
    }

    /** The value of one column in every row, in cursor order. */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        // A new cursor sits before the first row, so moveToNext visits each row once. The cursor
        // is closed afterwards and can't be read again.
        while (cursor.moveToNext())
            values.add(cursor.getString(cursor.getColumnIndex(name)));
        cursor.close();
        return values;
    }

    private static String first(Cursor cursor, String name) {
        // Throws IndexOutOfBoundsException when the query returned no rows.
        return column(cursor, name).get(0);
    }

    @Test
    public void readingsAreStoredChangedAndQueried() {
        // Passes only if the tables start empty.
        assertFalse(database.hasLogs());
        insert("2024-03-05", "08:00", "100");
        insert("2024-03-07", "09:00", "120");
        // Rows go in out of date order, so the sorted results below come from the queries and not
        // from insertion order.
        insert("2024-03-04", "23:00", "90");
        insert("2024-03-05", "12:30", "110");
        assertTrue(database.hasLogs());

        // one day, earliest first; a range includes both ends
        assertEquals(List.of("100", "110"), column(database.getRecordsByDate("2024-03-05"), "saveglucose"));
        // The range from 2024-03-05 to 2024-03-07 keeps both end days (100, 110, 120) and leaves
        // out 2024-03-04 (90).
        assertEquals(List.of("100", "110", "120"),
                column(database.getRecordsBetween("2024-03-05", "2024-03-07"), "saveglucose"));
        // logbook: newest first
        assertEquals(List.of("120", "110", "100", "90"), column(database.getAllRecords(), "saveglucose"));

        // saveRecord changes the row with that _id (argument order: mode before date)
        Cursor cursor = database.getAllRecords();
        // Position 1 in that order is the 03-05 12:30 row with glucose 110. Moving it to 03-06
        // leaves only 100 on 03-05, as the last assertion checks.
        cursor.moveToPosition(1);
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        cursor.close();
        // Here the mode comes before the date, while insertRecord takes the date first. Swapping
        // them would store the values in the wrong columns.
        database.saveRecord(id, "1", "2024-03-06", "07:15", "140", "2", "1", "5", "3", "30", "70", "200", "memo");
        cursor = database.getRecordsByDate("2024-03-06");
        assertTrue(cursor.moveToFirst());
        assertEquals(id, cursor.getLong(cursor.getColumnIndex("_id")));
        // Names must match the table's columns exactly. An unknown name gives getColumnIndex -1,
        // and getString then throws.
        String[] columns = {"savemode", "savetime", "saveglucose", "saveevent", "saveinsulintype",
                "saveinsulilnamount", "savesport", "savesporttime", "saveweight", "savefoodamount", "savememo"};
        String[] expected = {"1", "07:15", "140", "2", "1", "5", "3", "30", "70", "200", "memo"};
        for (int i = 0; i < columns.length; i++)
            assertEquals(columns[i], expected[i], cursor.getString(cursor.getColumnIndex(columns[i])));
        cursor.close();
        assertEquals(List.of("100"), column(database.getRecordsByDate("2024-03-05"), "saveglucose"));
    }

    @Test
    public void isNewLogIsFalseOnlyForAStoredReading() {
        // The arguments are mode, date, time, glucose and a fifth field. After the insert, each
        // later call changes one of them, and any single difference makes the reading new.
        assertTrue(database.isNewLog("1", "2024-03-05", "08:00", "100", "0"));
        database.insertRecord("2024-03-05", "1", "08:00", "100", "0", "0", "", "0", "", "", "", "");
        assertFalse(database.isNewLog("1", "2024-03-05", "08:00", "100", "0"));
        assertTrue(database.isNewLog("0", "2024-03-05", "08:00", "100", "0"));
        assertTrue(database.isNewLog("1", "2024-03-05", "08:01", "100", "0"));
        assertTrue(database.isNewLog("1", "2024-03-05", "08:00", "101", "0"));
        assertTrue(database.isNewLog("1", "2024-03-05", "08:00", "100", "3"));
    }

    @Test
    public void oneRowTablesAreInsertedThenUpdated() {
        assertTrue(database.hasCustomerTable() && database.hasGoalTable() && database.hasUnitsTable()
                && database.hasInsulinTable());
        assertEquals(0, database.getCustomerCount());
        // With no customer row the id is 0, which is why a real id is checked against 0 below.
        assertEquals(0, database.getCustomerId());

        // customer: the agreement row, then the profile keeps the agreement
        database.insertCustomer("0");
        int id = database.getCustomerId();
        assertNotEquals(0, id);
        // There are two overloads: one sets the agreement, the other the profile. The
        // agreementmode check below shows the profile update leaves the agreement at "1".
        database.updateCustomer(id, "1");
        database.updateCustomer(id, "Ann", "Lee", "1990/03/07", "Female", "165");
        // Updates change the existing row and never add one, so the count stays 1.
        assertEquals(1, database.getCustomerCount());
        assertEquals("1", first(database.getCustomer(), "agreementmode"));
        assertEquals("1990/03/07", first(database.getCustomer(), "birth"));

        database.insertGoal("80", "130", "70", "140");
        // Uses id 1, so it relies on the first row put into an empty table getting id 1.
        database.updateGoal(1, "90", "140", "60", "180");
        assertEquals(1, database.getGoalCount());
        // 180 is the fourth value passed to updateGoal.
        assertEquals("180", first(database.getGoals(), "hyperglucose"));

        database.insertUnits("mg/dL", "kcal", "kg");
        database.updateUnits(1, "mmol/L", "kcal", "lb");
        assertEquals(1, database.getUnitsCount());
        assertEquals("mmol/L", first(database.getUnits(), "glucoseunits"));

        database.insertInsulin("0", "0", "");
        database.updateInsulin(1, "1", "2", "12.5");
        assertEquals(1, database.getInsulinCount());
        assertEquals("12.5", first(database.getInsulin(), "insulinamount"));
    }
}
