/*
 * Wraps logbook.db, version 1. createTable builds each table from its column array with CREATE
 * TABLE IF NOT EXISTS, so createTables can run at any time and adds only missing tables. Writes go
 * through values(), which pairs a column array with positional arguments. The argument order of
 * each insert or update method must therefore match its array. Queries hand back open Cursors that
 * the caller has to close. Every method except open and isOpen reaches the database through
 * getDatabase.
 */
package com.cyvatra.linkdr.linkdr20.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: the readings and the one-row tables customer, goals, units and insulin.
 * Every table has an integer key _id and text columns.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Version 1 is passed to the helper, and onUpgrade is empty, so no schema migration runs.
     */
    private static final String DATABASE_NAME = "logbook.db";
    private static final String READINGS = "readings";
    private static final String CUSTOMER = "customer";
    private static final String GOALS = "goals";
    private static final String UNITS = "units";
    private static final String INSULIN = "insulin";

    /**
     * The order here defines both the table's column order and the order in which insertRecord and
     * saveRecord arguments are stored.
     */
    private static final String[] READING_COLUMNS = {"savedate", "savemode", "savetime", "saveglucose",
            "saveevent", "saveinsulintype", "saveinsulilnamount", "savesport", "savesporttime", "saveweight",
            "savefoodamount", "savememo"};
    private static final String[] CUSTOMER_COLUMNS = {"agreementmode", "firstname", "lastname", "birth",
            "gender", "height"};
    private static final String[] GOAL_COLUMNS = {"minglucosegoal", "maxglucosegoal", "hypoglucose",
            "hyperglucose"};
    private static final String[] UNIT_COLUMNS = {"glucoseunits", "kcalunits", "weightunits"};
    private static final String[] INSULIN_COLUMNS = {"diabetes", "insulintype", "insulinamount"};

    /** Newest reading first. */
    private static final String LOGBOOK_ORDER = "savedate DESC, savetime DESC, _id DESC";
    /** Oldest reading first. */
    private static final String TIME_ORDER = "savedate, savetime, _id";

    /**
     * Set only by open(). isOpen reads this field, so it is false until open() is called, even
     * though other methods open the database themselves.
     */
    private SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first created.
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        database = getWritableDatabase();
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /** The open database; opens it when needed. */
    public SQLiteDatabase getDatabase() {
        // SQLiteOpenHelper caches the opened database, so repeated calls return the same instance
        // rather than reopening.
        return getWritableDatabase();
    }

    /** Creates the tables that are missing. */
    public void createTables() {
        createTables(getDatabase());
    }

    private static void createTables(SQLiteDatabase db) {
        createTable(db, READINGS, READING_COLUMNS);
        createTable(db, CUSTOMER, CUSTOMER_COLUMNS);
        createTable(db, GOALS, GOAL_COLUMNS);
        createTable(db, UNITS, UNIT_COLUMNS);
        createTable(db, INSULIN, INSULIN_COLUMNS);
    }

    private static void createTable(SQLiteDatabase db, String table, String[] columns) {
        // AUTOINCREMENT keeps _id values rising and never reuses deleted ones. Table and column
        // names come only from the constants above.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) {
            sql.append(", ").append(column).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    private boolean hasTable(String table) {
        // sqlite_master lists every table in the schema; the name is bound as an argument.
        return DatabaseUtils.queryNumEntries(getDatabase(), "sqlite_master", "type = 'table' AND name = ?",
                new String[]{table}) > 0;
    }

    public boolean hasCustomerTable() {
        return hasTable(CUSTOMER);
    }

    public boolean hasGoalTable() {
        return hasTable(GOALS);
    }

    public boolean hasUnitsTable() {
        return hasTable(UNITS);
    }

    public boolean hasInsulinTable() {
        return hasTable(INSULIN);
    }

    /** True when any reading is stored. */
    public boolean hasLogs() {
        return rowCount(READINGS) > 0;
    }

    private int rowCount(String table) {
        // queryNumEntries counts with COUNT(*) and returns a long, narrowed here to int.
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), table);
    }

    public int getCustomerCount() {
        return rowCount(CUSTOMER);
    }

    public int getGoalCount() {
        return rowCount(GOALS);
    }

    public int getUnitsCount() {
        return rowCount(UNITS);
    }

    public int getInsulinCount() {
        return rowCount(INSULIN);
    }

    /** The _id of the customer row, 0 if there is none. */
    public int getCustomerId() {
        // Ordered by _id with limit "1", so this is the lowest id. AUTOINCREMENT ids start at 1,
        // so 0 never names a real row.
        Cursor cursor = getDatabase().query(CUSTOMER, new String[]{"_id"}, null, null, null, null, "_id", "1");
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private Cursor queryAll(String table, String selection, String[] args, String order) {
        // A null column list selects every column; the caller closes the returned cursor.
        return getDatabase().query(table, null, selection, args, null, null, order);
    }

    public Cursor getCustomer() {
        return queryAll(CUSTOMER, null, null, "_id");
    }

    public Cursor getGoals() {
        return queryAll(GOALS, null, null, "_id");
    }

    public Cursor getUnits() {
        return queryAll(UNITS, null, null, "_id");
    }

    public Cursor getInsulin() {
        return queryAll(INSULIN, null, null, "_id");
    }

    /** Every reading in logbook order: newest date and time first. */
    public Cursor getAllRecords() {
        return queryAll(READINGS, null, null, LOGBOOK_ORDER);
    }

    /** The readings of one day (yyyy-MM-dd), earliest first. */
    public Cursor getRecordsByDate(String date) {
        return queryAll(READINGS, "savedate = ?", new String[]{date}, TIME_ORDER);
    }

    /** The readings from start to end (yyyy-MM-dd), both days included, earliest first. */
    public Cursor getRecordsBetween(String start, String end) {
        // BETWEEN is inclusive and compares text, so this works as a date range only for the
        // yyyy-MM-dd form.
        return queryAll(READINGS, "savedate BETWEEN ? AND ?", new String[]{start, end}, TIME_ORDER);
    }

    /**
     * Pairs columns[i] with values[i]. Fewer values than columns throws
     * ArrayIndexOutOfBoundsException, and extra values are ignored. A null value is stored as
     * NULL.
     */
    private static ContentValues values(String[] columns, String... values) {
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            contentValues.put(columns[i], values[i]);
        }
        return contentValues;
    }

    private void update(String table, long id, ContentValues values) {
        // The id is bound as text. When no row matches, nothing changes and no error is raised.
        getDatabase().update(table, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void insertRecord(String date, String mode, String time, String glucose, String event,
                             String insulinType, String insulinAmount, String sport, String sportTime,
                             String weight, String food, String memo) {
        getDatabase().insert(READINGS, null, values(READING_COLUMNS, date, mode, time, glucose, event,
                insulinType, insulinAmount, sport, sportTime, weight, food, memo));
    }

    public void saveRecord(long id, String mode, String date, String time, String glucose, String event,
                           String insulinType, String insulinAmount, String sport, String sportTime,
                           String weight, String food, String memo) {
        // saveRecord takes mode before date, unlike insertRecord, and passes date first here to
        // match READING_COLUMNS.
        update(READINGS, id, values(READING_COLUMNS, date, mode, time, glucose, event,
                insulinType, insulinAmount, sport, sportTime, weight, food, memo));
    }

    /** True when no reading with these values is stored. */
    public boolean isNewLog(String mode, String date, String time, String glucose, String event) {
        // All five columns must equal the given text exactly for a stored row to count as the same
        // reading.
        return DatabaseUtils.queryNumEntries(getDatabase(), READINGS,
                "savemode = ? AND savedate = ? AND savetime = ? AND saveglucose = ? AND saveevent = ?",
                new String[]{mode, date, time, glucose, event}) == 0;
    }

    /** Adds the customer row with the licence agreement ("0" or "1") and an empty profile. */
    public void insertCustomer(String agreement) {
        // The profile columns get empty strings, not NULL.
        getDatabase().insert(CUSTOMER, null, values(CUSTOMER_COLUMNS, agreement, "", "", "", "", ""));
    }

    /** Adds the customer row with a profile; the agreement is "0" (not given). */
    public void insertCustomer(String first, String last, String birth, String gender, String height) {
        getDatabase().insert(CUSTOMER, null, values(CUSTOMER_COLUMNS, "0", first, last, birth, gender, height));
    }

    public void updateCustomer(long id, String agreement) {
        ContentValues values = new ContentValues();
        // Only agreementmode is written; the profile columns keep their values.
        values.put("agreementmode", agreement);
        update(CUSTOMER, id, values);
    }

    /** Changes the profile; the agreement stays. */
    public void updateCustomer(long id, String first, String last, String birth, String gender, String height) {
        // The "" only fills the agreementmode slot that values() requires; removing it keeps the
        // stored agreement unchanged.
        ContentValues values = values(CUSTOMER_COLUMNS, "", first, last, birth, gender, height);
        values.remove("agreementmode");
        update(CUSTOMER, id, values);
    }

    public void insertGoal(String min, String max, String hypo, String hyper) {
        getDatabase().insert(GOALS, null, values(GOAL_COLUMNS, min, max, hypo, hyper));
    }

    public void updateGoal(long id, String min, String max, String hypo, String hyper) {
        // Replaces all four goal columns of that row.
        update(GOALS, id, values(GOAL_COLUMNS, min, max, hypo, hyper));
    }

    public void insertUnits(String glucose, String carb, String weight) {
        // The carb argument lands in the kcalunits column, by position in UNIT_COLUMNS.
        getDatabase().insert(UNITS, null, values(UNIT_COLUMNS, glucose, carb, weight));
    }

    public void updateUnits(long id, String glucose, String carb, String weight) {
        update(UNITS, id, values(UNIT_COLUMNS, glucose, carb, weight));
    }

    public void insertInsulin(String diabetes, String type, String amount) {
        getDatabase().insert(INSULIN, null, values(INSULIN_COLUMNS, diabetes, type, amount));
    }

    public void updateInsulin(long id, String diabetes, String type, String amount) {
        update(INSULIN, id, values(INSULIN_COLUMNS, diabetes, type, amount));
    }
}
