/*
 * Builds the logbook list from the database. onCreateView reads the glucose unit from the first
 * units row, then walks getAllRecords and turns each reading into a date/time/glucose map for a
 * SimpleAdapter. The matching _id goes into rowIds at the same index, so a tapped position can be
 * turned back into a row id. onResume registers the fragment as the activity's back handler and
 * installs its action bar. Both back and the up arrow go through handleBack, which unregisters the
 * handler and pops the back stack.
 */
package com.cyvatra.linkdr.linkdr20;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logbook: every reading in getAllRecords order with date, time and glucose in the user's unit;
 * a tap opens the entry in AdjustLogbookFragment by its row id and its position in that cursor.
 */
public class ReportLogbookFragment extends Fragment implements MainActivity.BackHandler {
    /**
     * Created and opened again each time the view is built; only onCreateView uses it.
     */
    DatabaseHelper database;
    /**
     * Parallel to the adapter rows: index i holds the _id of the reading shown at list position i.
     */
    List<String> rowIds = new ArrayList<>();

    public static ReportLogbookFragment newInstance() {
        return new ReportLogbookFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected never receives the up-arrow item enabled in
        // onResume.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is treated exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            handleBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity act = (AppCompatActivity) requireActivity();
        // Registered on each resume: an entry opened from here clears the handler on its way back.
        ((MainActivity) act).setBackHandler(this);
        ActionBar actionBar = act.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // setDisplayOptions replaces all flags, so only the custom view and the up arrow stay;
            // the default title is not shown.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setCustomView(R.layout.custom_actionbar_report_logbook);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = (ListView) inflater.inflate(R.layout.report_logbook, container, false);
        database = new DatabaseHelper(requireActivity());
        // Opening creates logbook.db and its tables on first use through DatabaseHelper.onCreate.
        database.open();

        // Glucose is stored in mg/dL; mmol/L is shown divided by 18 to one decimal, as in
        // AdjustLogbookFragment.
        String unit = "mg/dL";
        // The unit stays mg/dL when the units table is missing or empty. It also stays mg/dL when
        // the column is absent or holds anything but exactly "mmol/L".
        if (database.hasUnitsTable()) {
            Cursor unitCursor = database.getUnits();
            if (unitCursor != null) {
                if (unitCursor.moveToFirst()) {
                    // getColumnIndex returns -1 for a missing column, hence the index check.
                    int index = unitCursor.getColumnIndex("glucoseunits");
                    if (index >= 0 && "mmol/L".equals(unitCursor.getString(index)))
                        unit = "mmol/L";
                }
                unitCursor.close();
            }
        }

        List<Map<String, String>> rows = new ArrayList<>();
        // The view is made again on return from an entry: the ids follow the list as now sorted.
        rowIds.clear();
        Cursor cursor = database.getAllRecords();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String glucose = cursor.getString(cursor.getColumnIndexOrThrow("saveglucose"));
                // Blank values skip the conversion, and mg/dL values are shown as stored.
                if (glucose != null && !glucose.isEmpty() && unit.equals("mmol/L")) {
                    try {
                        // Rounds to one decimal. For example, "126" gives 126/18 = 7.0, then 70
                        // after ×10 and rounding, and String.valueOf(7.0) is "7.0". "100" gives
                        // 5.555…, then 55.55 rounded to 56, then "5.6". Text that doesn't parse
                        // hits the empty catch and is shown as stored, still followed by the unit.
                        glucose = String.valueOf(Math.round(Double.parseDouble(glucose) / 18d * 10) / 10.0);
                    } catch (NumberFormatException e) {
                    }
                }
                Map<String, String> row = new HashMap<>();
                row.put("date", cursor.getString(cursor.getColumnIndexOrThrow("savedate")));
                row.put("time", cursor.getString(cursor.getColumnIndexOrThrow("savetime")));
                // An empty or null reading shows a blank cell rather than a bare unit.
                row.put("glucose", glucose == null || glucose.isEmpty() ? "" : glucose + " " + unit);
                rows.add(row);
                // Added in the same pass as the row, so the two lists keep the same order and
                // length.
                rowIds.add(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            }
            cursor.close();
        }

        // The from-keys and to-ids pair up by position: the "date" key goes to logbook_date, and
        // so on.
        view.setAdapter(new SimpleAdapter(requireActivity(), rows, R.layout.report_logbook_item,
                new String[] { "date", "time", "glucose" },
                new int[] { R.id.logbook_date, R.id.logbook_time, R.id.logbook_glucose }));
        // The position is used both to look up the row id and, as text, as the entry's position in
        // the getAllRecords cursor.
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((MainActivity) requireActivity()).showFragment(AdjustLogbookFragment.newInstance(
                        rowIds.get(position), String.valueOf(position)), false, "reportLogbook", 1);
            }
        });
        return view;
    }

    @Override
    public void handleBack() {
        try {
            // requireActivity throws when the fragment is detached; the empty catch then makes
            // back do nothing.
            MainActivity act = (MainActivity) requireActivity();
            // Unregisters before popping so later back presses are no longer routed here. onResume
            // registers the fragment again if this screen comes back.
            act.setBackHandler(null);
            FragmentManager fm = act.getSupportFragmentManager();
            // Pops only when there is an entry to pop.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        } catch (Exception e) {
        }
    }
}
