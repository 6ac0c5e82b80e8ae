/*
 * Edits one stored insulin record: the diabetes type and insulin type as spinner positions saved
 * as strings, and an amount typed as text. onCreateView opens a DatabaseHelper and wires the
 * spinners and buttons. onViewCreated loads the record into the widgets. The spinner listeners
 * copy each selection into diabetesPosition and insulinPosition. Save normalizes the amount,
 * updates row 1 or inserts a row, then leaves through handleBack. The database is closed in
 * onDestroyView.
 */
package com.cyvatra.linkdr.linkdr20;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;
import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;

public class InsulinSettingFragment extends Fragment implements MainActivity.BackHandler, AdapterView.OnItemSelectedListener {

    /**
     * Current spinner positions, written by the spinner listeners and read by saveSettings.
     */
    int diabetesPosition;
    int insulinPosition;

    Spinner diabetesSpinner;
    Spinner insulinSpinner;
    EditText unitInput;
    Button resetButton;
    Button cancelButton;
    Button saveButton;

    DatabaseHelper database;

    /**
     * Shared by loadSettings, saveSettings and normalizeAmount; normalizeAmount reads
     * insulinAmount and may rewrite it.
     */
    String diabetesValue;
    String insulinTypeValue;
    String insulinAmount;

    /**
     * Starts from the defaults "0", "0" and "". The first row is read only when the database is
     * open and holds a record, and a missing column keeps its default. The two type values go
     * through Integer.parseInt, so they must be integer strings that are valid spinner positions.
     */
    private void loadSettings() {
        diabetesValue = "0";
        insulinTypeValue = "0";
        insulinAmount = "";

        if (database.isOpen()) {
            if (database.getInsulinCount() != 0) {
                Cursor cursor = database.getInsulin();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index;
                        index = cursor.getColumnIndex("diabetes");
                        if (index >= 0) {
                            diabetesValue = cursor.getString(index);
                        }
                        index = cursor.getColumnIndex("insulintype");
                        if (index >= 0) {
                            insulinTypeValue = cursor.getString(index);
                        }
                        index = cursor.getColumnIndex("insulinamount");
                        if (index >= 0) {
                            insulinAmount = cursor.getString(index);
                        }
                        // Normalizes the loaded amount so the field shows the same form that save
                        // writes, for example stored "2" appears as "2.0".
                        normalizeAmount();
                    }
                    cursor.close();
                }

            }
        }
        insulinSpinner.setSelection(Integer.parseInt(insulinTypeValue));
        diabetesSpinner.setSelection(Integer.parseInt(diabetesValue));
        unitInput.setText(insulinAmount);
    }

    /**
     * Changes only the widgets; nothing is written until Save is pressed.
     */
    private void resetFields() {
        diabetesSpinner.setSelection(0);
        insulinSpinner.setSelection(0);
        unitInput.setText("");
    }

    private void saveSettings() {
        diabetesValue = String.valueOf(diabetesPosition);
        insulinTypeValue = String.valueOf(insulinPosition);
        // Spinner values come from the listener fields and the amount from the text box, which
        // normalizeAmount then rewrites.
        insulinAmount = unitInput.getText().toString();

        normalizeAmount();
        // When a record already exists, row 1 is updated; otherwise a new row is inserted.
        if (database.getInsulinCount() != 0) {
            // normalizeAmount turns a lone "." into "", so the typed text is checked and "." is
            // rejected before writing. Other values are saved as normalized.
            if (unitInput.getText().toString().equals(".")) {
                Toast.makeText(requireActivity(), R.string.input_special_chars, Toast.LENGTH_SHORT).show();
                return;
            }
            database.updateInsulin(1, diabetesValue, insulinTypeValue, insulinAmount);
        }
        else {
            if (unitInput.getText().toString().equals(".")) {
                Toast.makeText(requireActivity(), R.string.input_special_chars, Toast.LENGTH_SHORT).show();
                return;
            }
            database.insertInsulin(diabetesValue, insulinTypeValue, insulinAmount);
        }
        // Reached only after a successful write; the screen then closes through handleBack.
        Toast.makeText(requireContext(), R.string.save_insulin, Toast.LENGTH_SHORT).show();
        handleBack();
    }

    /**
     * Leaves the amount unchanged when it is empty or LanguageUtil.hasSpecialChars reports true.
     * Text that fails to parse leaves v at 0 and is cleared, like a real zero. Other values are
     * rounded to three decimals: "1.23456" becomes 1234.56, which rounds to 1235 and gives
     * "1.235".
     */
    private void normalizeAmount() {
        if (insulinAmount.isEmpty() || LanguageUtil.hasSpecialChars(insulinAmount)) {
            return;
        }
        double v = 0.0;
        try {
            v = Double.parseDouble(insulinAmount);
        }
        catch (Exception e) {
            /* Nothing to do */
        }
        if (v == 0.0) {
            insulinAmount = "";
        }
        else {
            v = Math.round(v * 1000.0) / 1000.0;
            insulinAmount = String.valueOf(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.setting_insulin, container, false);

        // The database is opened together with the view and closed with it in onDestroyView.
        database = new DatabaseHelper(requireActivity());

        database.createTables();
        database.open();

        diabetesSpinner = (Spinner)view.findViewById(R.id.spinner_Diabetes);
        // The saved value is the item's index, so the order of the entries in R.array.diabetes
        // decides what each stored number means.
        ArrayAdapter<CharSequence> diabetesAdapter = new ArrayAdapter<CharSequence>(requireActivity(),  R.layout.setting_diabetesitem, getResources().getStringArray(R.array.diabetes));
        diabetesAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        diabetesSpinner.setAdapter(diabetesAdapter);
        diabetesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps diabetesPosition equal to the current selection, which is the value
                // saveSettings stores.
                diabetesPosition = diabetesSpinner.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                /* Nothing to do */
            }
        });

        insulinSpinner = (Spinner)view.findViewById(R.id.spinner_Insulin);
        // As with the diabetes spinner, the entry order in R.array.insulinType defines the stored
        // numbers.
        ArrayAdapter<CharSequence> insulinAdapter = new ArrayAdapter<CharSequence>(requireActivity(), R.layout.setting_diabetesitem, getResources().getStringArray(R.array.insulinType));
        insulinAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        insulinSpinner.setAdapter(insulinAdapter);
        insulinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                insulinPosition = insulinSpinner.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                /* Nothing to do */
            }
        });

        // Raw text from this box becomes insulinAmount on save; the "." and special-character
        // cases are handled in saveSettings and normalizeAmount.
        unitInput = (EditText)view.findViewById(R.id.edit_Insulin_Unit);

        resetButton = (Button) view.findViewById(R.id.button_insulin_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFields();
            }
        });
        cancelButton = (Button) view.findViewById(R.id.button_insulin_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        saveButton = (Button) view.findViewById(R.id.button_insulin_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the helper opened in onCreateView, so each view lifetime opens and closes its own
        // connection.
        database.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            handleBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionbar = ((AppCompatActivity)requireActivity()).getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            actionbar.setCustomView(R.layout.custom_actionbar_settings_insulin);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadSettings();
    }

    /**
     * Registers this fragment as the back handler; the context must be a MainActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity)context).setBackHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Unregisters the back handler and pops the back stack only when it has an entry; any
     * exception is silently ignored.
     */
    @Override
    public void handleBack() {
        try {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.setBackHandler(null);
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        }
        catch(Exception e) {
            /* Nothing to do */
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        insulinPosition = insulinSpinner.getSelectedItemPosition();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        /* Nothing to do */
    }
}
