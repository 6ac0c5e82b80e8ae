/*
 * Lets the user view, edit, reset and save four glucose goal values (general minimum, general
 * maximum, hypoglycemia and hyperglycemia) held in a settings database. Values are kept in mg/dL
 * in goalValues and stored as whole-number mg/dL text, while the display unit is read from the
 * database and applied when values are shown or parsed. onCreate opens the database, and
 * onViewCreated binds the views, loads the unit, loads the goals and then applies the unit to the
 * fields. onResume applies the unit again, so a unit change made elsewhere converts the values on
 * screen. Saving parses every field, runs validateGoals, and writes to the database only when that
 * returns an empty string.
 */
package com.cyvatra.linkdr.linkdr20;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;
import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;

/**
 * Registers itself as MainActivity's back handler on attach; Cancel, Up and a successful save all
 * leave the screen through handleBack.
 */
public class GoalSettingFragment extends Fragment implements MainActivity.BackHandler {
    private static final String TAG = GoalSettingFragment.class.getSimpleName();
    /**
     * Input bounds in mg/dL; when a warning names one of them it is converted to the display unit,
     * so 600 reads as 33.3 in mmol/L.
     */
    public static double MIN_VALID_VALUE = 20;
    public static double MAX_VALID_VALUE = 600;

    /**
     * Defaults in mg/dL, used when no goal row exists and by Reset; they pass validateGoals
     * because 70 >= 20 and 70 < 80 < 130 < 140 <= 600.
     */
    public static double DEFAULT_GENERAL_MIN = 80;
    public static double DEFAULT_GENERAL_MAX = 130;
    public static double DEFAULT_HYPO = 70;
    public static double DEFAULT_HYPER = 140;

    private DatabaseHelper settingsDb;

    /**
     * Positions of each goal in inputFields, goalValues and the array given to validateGoals;
     * there are three unit labels because both general fields share one.
     */
    public static int GENERAL_MIN_INDEX = 0;
    public static int GENERAL_MAX_INDEX = 1;
    public static int HYPO_INDEX = 2;
    public static int HYPER_INDEX = 3;
    public static int FIELD_COUNT = 4;
    public static int UNIT_LABEL_COUNT = 3;

    /**
     * Set by loadUnitMode, which returns only 0 or 1.
     */
    int unitMode = 0;  // 0: mg/dL, 1: mmol/L

    /**
     * Filled by bindViews; refreshUnits writes the unit name into all three labels.
     */
    TextView[] unitLabels = new TextView[UNIT_LABEL_COUNT];
    EditText[] inputFields = new EditText[FIELD_COUNT];

    // Goal values stored in mg/dL (internal representation)
    double[] goalValues = new double[FIELD_COUNT];

    // Convert value between mg/dL and mmol/L
    private double convertUnit(int fromUnit, int toUnit, double value) {
        // The factor is 18: 180 mg/dL becomes 10.0 mmol/L and 5.5 mmol/L becomes 99.0 mg/dL; equal
        // or unrecognised unit pairs return the value unchanged.
        if (fromUnit == 0 && toUnit == 1) {
            return value / 18.0;
        } else if (fromUnit == 1 && toUnit == 0) {
            return value * 18.0;
        }
        return value;
    }

    // Format display value based on unit
    private String formatValue(int unit, double value) {
        // mmol/L keeps one decimal and mg/dL keeps none, so 100 mg/dL in mmol/L is 5.555...,
        // scaled to 55.55, rounded to 56 and shown as 5.6. A result that rounds to zero or below
        // gives an empty string, which is why a zero goal shows as an empty field.
        if (unit == 1) {
            double rounded = Math.round(value * 10.0) / 10.0;
            if (rounded > 0) {
                return String.valueOf(rounded);
            }
        } else {
            int rounded = (int) Math.round(value);
            if (rounded > 0) {
                return String.valueOf(rounded);
            }
        }
        return "";
    }

    // Format a mg/dL value for display in the given unit
    private String formatForUnit(int toUnit, double valueInMgDl) {
        // Every caller passes a value already in mg/dL, so the conversion here only ever runs from
        // mg/dL outward.
        double converted = convertUnit(0, toUnit, valueInMgDl);
        return formatValue(toUnit, converted);
    }

    // Parse user input and normalize to mg/dL
    private double parseGlucose(int unit, String inputStr) {
        // Empty, null or unparseable text becomes 0, because Double.parseDouble throws on null and
        // on bad text. The result is rounded to a whole mg/dL: 5.6 mmol/L gives 100.8 and returns
        // 101.
        double value = 0.0;
        try {
            value = Double.parseDouble(inputStr);
        } catch (Exception e) {
            value = 0.0;
        }
        // Convert to mg/dL (internal representation)
        double valueInMgDl = convertUnit(unit, 0, value);
        // Round to nearest integer in mg/dL
        return Math.round(valueInMgDl);
    }

    /**
     * Returns null only when fewer than four values are passed. It returns an empty string when
     * the goals are consistent, and otherwise a localized warning that names one field and the
     * bound it must be less or more than. Which field is blamed depends on which inputs are empty
     * or focused, and several branches move focus to that field; bounds appear in the current
     * unit.
     */
    private String validateGoals(double[] goal) {
        if (goal == null || goal.length < FIELD_COUNT) return null;

        String less_warning = getString(R.string.goal_less_warning);
        String more_warning = getString(R.string.goal_more_warning);
        // The range message is chosen by unit at call time and is filled with a lower and an upper
        // bound.
        String input_range_warning = getString(unitMode == 0 ? R.string.input_mgwarning : R.string.input_mmolwarning);

        String errorMessage = "";

        double goal_min = goal[GENERAL_MIN_INDEX];
        double goal_max = goal[GENERAL_MAX_INDEX];
        double hypo_max = goal[HYPO_INDEX];
        double hyper_min  = goal[HYPER_INDEX];

        // Example: general 80 to 130 with hyperglycemia 120 enters here, and because 120 <= 130,
        // an empty or focused hyperglycemia field gets a warning asking for more than 130.
        if (goal_min <= goal_max) {
            if (hyper_min <= goal_max) {
                if (inputFields[HYPER_INDEX].length() == 0 || inputFields[HYPER_INDEX].isFocused()) {
                    return String.format(more_warning, getString(R.string.goal_hyperglycemia), formatForUnit(unitMode, goal_max));
                }
                else if (inputFields[GENERAL_MAX_INDEX].isFocused()) {
                    return String.format(less_warning, getString(R.string.goal_general_max), formatForUnit(unitMode, hyper_min));
                }
                else if (hypo_max >= goal_min) {
                    inputFields[HYPO_INDEX].requestFocus();
                    return String.format(less_warning, getString(R.string.goal_hypoglycemia), formatForUnit(unitMode, goal_min));
                }
                else {
                    inputFields[HYPER_INDEX].requestFocus();
                    return String.format(more_warning, getString(R.string.goal_hyperglycemia), formatForUnit(unitMode, goal_max));
                }
            }
            else {   // hyper_min > goal_max
                // Only the hyperglycemia value is checked against MAX_VALID_VALUE; the general
                // values are kept below it by having to stay under the hyperglycemia value.
                if (hyper_min > MAX_VALID_VALUE) {   // hyper_min is not valid value
                    return String.format(less_warning, getString(R.string.goal_hyperglycemia), formatForUnit(unitMode, MAX_VALID_VALUE));
                }
                // From here the hypoglycemia value reaches into the general range; when the
                // general-minimum field is empty and parsed as 0, the message is either the 20
                // mg/dL hypoglycemia floor or a range from the hypoglycemia value to the general
                // maximum.
                if (hypo_max >= goal_min) {
                    if (goal_max > hypo_max) {
                        if (inputFields[GENERAL_MIN_INDEX].length() == 0) {
                            if (hypo_max < MIN_VALID_VALUE) {
                                inputFields[HYPO_INDEX].requestFocus();
                                return String.format(more_warning, getString(R.string.goal_hypoglycemia), formatForUnit(unitMode, MIN_VALID_VALUE));
                            }
                            else {
                                return String.format(input_range_warning, formatForUnit(unitMode, hypo_max), formatForUnit(unitMode, goal_max));
                            }
                        }
                        else if (inputFields[GENERAL_MIN_INDEX].isFocused()) {
                            inputFields[GENERAL_MIN_INDEX].requestFocus();
                            return String.format(more_warning, getString(R.string.goal_general_min), formatForUnit(unitMode, hypo_max));
                        }
                        else {
                            inputFields[HYPO_INDEX].requestFocus();
                            return String.format(less_warning, getString(R.string.goal_hypoglycemia), formatForUnit(unitMode, goal_min));
                        }
                    }
                    else {   // goal_max<=hypo_max
                        if (inputFields[GENERAL_MIN_INDEX].length() == 0) {
                            inputFields[GENERAL_MIN_INDEX].requestFocus();
                            return String.format(more_warning, getString(R.string.goal_general_min), formatForUnit(unitMode, hypo_max));
                        }
                        inputFields[HYPO_INDEX].requestFocus();
                        return String.format(less_warning, getString(R.string.goal_hypoglycemia), formatForUnit(unitMode, goal_min));
                    }
                }
                else {   //hypo_max<goal_min
                    // A 0 from an empty hypoglycemia field also lands here; an empty field gets
                    // the less-than-general-minimum message rather than the 20 mg/dL floor.
                    if (hypo_max < MIN_VALID_VALUE) {
                        if (inputFields[HYPO_INDEX].length() != 0) {
                            inputFields[HYPO_INDEX].requestFocus();
                            return String.format(more_warning, getString(R.string.goal_hypoglycemia), formatForUnit(unitMode, MIN_VALID_VALUE));
                        }
                        return String.format(less_warning, getString(R.string.goal_hypoglycemia), formatForUnit(unitMode, goal_min));
                    }
                    else if (goal_min == goal_max) {
                        if (inputFields[GENERAL_MIN_INDEX].isFocused()) {
                            return String.format(less_warning, getString(R.string.goal_general_min), formatForUnit(unitMode, goal_max));
                        }
                        else {
                            return String.format(more_warning, getString(R.string.goal_general_max), formatForUnit(unitMode, goal_min));
                        }
                    }
                }
            }
        }   // goal_min > goal_max
        else {
            // With an inverted general range, the message names the general minimum or maximum, or
            // gives the range from the general minimum to the hyperglycemia value when the maximum
            // field is empty.
            if (goal_max <= hypo_max) {
                if (goal_min >= hyper_min) {
                    inputFields[GENERAL_MIN_INDEX].requestFocus();
                    return String.format(less_warning, getString(R.string.goal_general_min), formatForUnit(unitMode, hyper_min));
                } else {
                    if (inputFields[GENERAL_MAX_INDEX].length() == 0) {
                        return String.format(input_range_warning, formatForUnit(unitMode, goal_min), formatForUnit(unitMode, hyper_min));
                    } else {
                        inputFields[GENERAL_MAX_INDEX].requestFocus();
                        return String.format(more_warning, getString(R.string.goal_general_max), formatForUnit(unitMode, goal_min));
                    }
                }
            }
            else {   // goal_max>hypo_max
                if (inputFields[GENERAL_MAX_INDEX].length() == 0) {
                    return String.format(input_range_warning, formatForUnit(unitMode, goal_min), formatForUnit(unitMode, hyper_min));
                }
                else {
                    if (inputFields[GENERAL_MIN_INDEX].isFocused()) {
                        inputFields[GENERAL_MIN_INDEX].requestFocus();
                        return String.format(less_warning, getString(R.string.goal_general_min), formatForUnit(unitMode, goal_max));
                    }
                    else {
                        inputFields[GENERAL_MAX_INDEX].requestFocus();
                        return String.format(more_warning, getString(R.string.goal_general_max), formatForUnit(unitMode, goal_min));
                    }
                }
            }
        }

        emptyCount = 0;

        // Reached only when goal_min < goal_max < hyper_min <= 600 and 20 <= hypo_max < goal_min;
        // errorMessage is still empty here, which saveGoals reads as valid.
        return errorMessage;
    }   //validate_glucoseGoal

    /**
     * Must run before loadGoals and refreshUnits, which read and write the arrays filled here.
     */
    private void bindViews(View view) {
        unitLabels[0] = view.findViewById(R.id.goal_GeneralUnits);
        unitLabels[1] = view.findViewById(R.id.goal_HypoUnit);
        unitLabels[2] = view.findViewById(R.id.goal_HyperUnit);

        inputFields[GENERAL_MIN_INDEX] = view.findViewById(R.id.edit_goalGeneralMin);
        inputFields[GENERAL_MAX_INDEX] = view.findViewById(R.id.edit_goalGeneralMax);
        inputFields[HYPO_INDEX] = view.findViewById(R.id.edit_HypoValue);
        inputFields[HYPER_INDEX] = view.findViewById(R.id.edit_HyperValue);

        inputFields[GENERAL_MIN_INDEX].setText("");
        inputFields[GENERAL_MAX_INDEX].setText("");
        inputFields[HYPER_INDEX].setText("");
        inputFields[HYPO_INDEX].setText("");

        // Reset only refills the fields and goalValues; nothing reaches the database until Save.
        Button resetBtn = view.findViewById(R.id.button_goalValueReset);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetGoals();
            }
        });

        Button cancelBtn = view.findViewById(R.id.button_goal_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });

        Button saveBtn = view.findViewById(R.id.button_goal_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveGoals();
            }
        });
    }

    /**
     * Reads the first goal row; a column missing from the cursor gives empty text, which parses to
     * 0 and shows as an empty field.
     */
    private void loadGoals() {
        boolean hasGoal = false;
        String[] goalValuesText = new String[FIELD_COUNT];
        if (settingsDb.hasGoalTable() && settingsDb.getGoalCount() != 0) {
            Cursor cursorGoal = settingsDb.getGoals();
            if (cursorGoal != null) {
                if (cursorGoal.moveToFirst()) {
                    hasGoal = true;
                    int index = cursorGoal.getColumnIndex("minglucosegoal");
                    goalValuesText[GENERAL_MIN_INDEX] = index >= 0 ? cursorGoal.getString(index) : "";

                    index = cursorGoal.getColumnIndex("maxglucosegoal");
                    goalValuesText[GENERAL_MAX_INDEX] = index >= 0 ? cursorGoal.getString(index) : "";

                    index = cursorGoal.getColumnIndex("hyperglucose");
                    goalValuesText[HYPER_INDEX] = index >= 0 ? cursorGoal.getString(index) : "";

                    index = cursorGoal.getColumnIndex("hypoglucose");
                    goalValuesText[HYPO_INDEX] = index >= 0 ? cursorGoal.getString(index) : "";
                }
                cursorGoal.close();
            }
        }

        // hasGoal stays false when the table is missing, has no rows, or the cursor is null or
        // empty; the defaults are then shown and inserted at once, so later loads find a row.
        if (hasGoal) {
            // Parse stored mg/dL values and convert to current display unit
            for (int i = 0; i < FIELD_COUNT; i++) {
                goalValues[i] = parseGlucose(0, goalValuesText[i]);
                String value = formatForUnit(unitMode, goalValues[i]);
                inputFields[i].setText(value);
            }
        } else {
            // Set default values in mg/dL
            goalValues[GENERAL_MIN_INDEX] = DEFAULT_GENERAL_MIN;
            goalValues[GENERAL_MAX_INDEX] = DEFAULT_GENERAL_MAX;
            goalValues[HYPO_INDEX] = DEFAULT_HYPO;
            goalValues[HYPER_INDEX] = DEFAULT_HYPER;

            // Save default values to DB as mg/dL
            String[] defaultValues = new String[FIELD_COUNT];
            for (int i = 0; i < FIELD_COUNT; i++) {
                // formatValue with unit 0 turns 80.0 into "80", the same whole-number mg/dL text
                // that loading parses later.
                defaultValues[i] = formatValue(0, goalValues[i]);
                inputFields[i].setText(formatForUnit(unitMode, goalValues[i]));
            }

            settingsDb.insertGoal(defaultValues[GENERAL_MIN_INDEX], defaultValues[GENERAL_MAX_INDEX], defaultValues[HYPO_INDEX], defaultValues[HYPER_INDEX]);
        }
    }

    /**
     * Falls back to 0 (mg/dL) when the table, row or column is absent, when the stored text is
     * neither "mg/dL" nor "mmol/L", or when the query throws SQLException.
     */
    private int loadUnitMode() {
        int unit = 0;
        try {
            if (settingsDb.hasUnitsTable()) {
                Cursor cursorSetting = settingsDb.getUnits();
                if (cursorSetting != null) {
                    if (cursorSetting.moveToFirst()) {
                        int indexUnit = cursorSetting.getColumnIndex("glucoseunits");
                        String unitsOfValue = indexUnit >= 0 ? cursorSetting.getString(indexUnit) : "mg/dL";
                        if (unitsOfValue.equals("mg/dL")) {
                            unit = 0;
                        } else if (unitsOfValue.equals("mmol/L")) {
                            unit = 1;
                        }
                    }
                    cursorSetting.close();
                }
            }
        } catch (SQLException e) {
            System.out.println("Get Units of value Fail");
        }

        return unit;
    }

    /**
     * Also resets goalValues, so the unchanged-text check in saveGoals then compares the fields
     * against the defaults.
     */
    private void resetGoals() {
        goalValues[GENERAL_MIN_INDEX] = DEFAULT_GENERAL_MIN;
        goalValues[GENERAL_MAX_INDEX] = DEFAULT_GENERAL_MAX;
        goalValues[HYPO_INDEX] = DEFAULT_HYPO;
        goalValues[HYPER_INDEX] = DEFAULT_HYPER;

        for (int i = 0; i < FIELD_COUNT; i++) {
            String value = formatForUnit(unitMode, goalValues[i]);
            inputFields[i].setText(value);
        }
    }

    /**
     * Counts empty fields during one saveGoals call and is reset at the start of each call.
     */
    int emptyCount = 0;
    private void saveGoals() {
        Context context = requireContext();
        String[] inputValues = new String[FIELD_COUNT];
        double[] doubleValues = new double[FIELD_COUNT];
        emptyCount = 0;

        // Builds two parallel arrays: doubleValues in mg/dL for validation, and inputValues
        // rewritten as mg/dL text for storage.
        for (int i = 0; i < FIELD_COUNT; i++) {
            inputValues[i] = inputFields[i].getText().toString();

            // One empty field is let through and parses to 0, so validateGoals can give a
            // field-specific warning; a second empty field stops the save with a general toast.
            // Slots after i are still null, which TextUtils.isEmpty also counts as empty, so focus
            // goes to the earliest empty field read so far.
            if (TextUtils.isEmpty(inputValues[i])) {
                emptyCount++;
                if (TextUtils.isEmpty(inputValues[GENERAL_MIN_INDEX])) {
                    inputFields[GENERAL_MIN_INDEX].requestFocus();
                }
                else if (TextUtils.isEmpty(inputValues[GENERAL_MAX_INDEX])) {
                    inputFields[GENERAL_MAX_INDEX].requestFocus();
                }
                else if (TextUtils.isEmpty(inputValues[HYPO_INDEX])) {
                    inputFields[HYPO_INDEX].requestFocus();
                }
                else if (TextUtils.isEmpty(inputValues[HYPER_INDEX])) {
                    inputFields[HYPER_INDEX].requestFocus();
                }

                if (emptyCount >= 2) {
                    Toast.makeText(context, getString(R.string.input_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Each field is checked before it is parsed; the first flagged field gets focus and
            // the save stops.
            if (LanguageUtil.hasSpecialChars(inputValues[i])) {
                Toast.makeText(context, getString(R.string.input_special_chars), Toast.LENGTH_SHORT).show();
                inputFields[i].requestFocus();
                return;
            }

            // Check if value was unchanged from display (no rounding needed)
            String currentDisplayed = formatForUnit(unitMode, goalValues[i]);
            // Reusing goalValues avoids drift from the round trip: 100 mg/dL shows as 5.6 mmol/L,
            // and parsing 5.6 back would store 101.
            if (currentDisplayed.equals(inputValues[i])) {
                // Use original value, no conversion needed
                doubleValues[i] = goalValues[i];
            } else {
                // Parse user input and convert from current unit to mg/dL
                doubleValues[i] = parseGlucose(unitMode, inputValues[i]);
            }
            // Format for DB storage (mg/dL)
            inputValues[i] = formatValue(0, doubleValues[i]);
        }

        // Null means too few values and stops without a message; an empty string means valid; any
        // other text is shown and nothing is saved.
        String errorMessage = validateGoals(doubleValues);
        if (errorMessage == null) return;
        if (!errorMessage.isEmpty()) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        // An existing row is updated by id 1, otherwise a new row is inserted; both take their
        // arguments in min, max, hypo, hyper order.
        if (settingsDb.getGoalCount() != 0) {
            settingsDb.updateGoal(1L, inputValues[GENERAL_MIN_INDEX], inputValues[GENERAL_MAX_INDEX], inputValues[HYPO_INDEX], inputValues[HYPER_INDEX]);
        } else {
            settingsDb.insertGoal(inputValues[GENERAL_MIN_INDEX], inputValues[GENERAL_MAX_INDEX], inputValues[HYPO_INDEX], inputValues[HYPER_INDEX]);
        }

        Toast.makeText(requireActivity(), R.string.save_goal, Toast.LENGTH_SHORT).show();
        // After a successful save the screen closes by the same path as Cancel.
        handleBack();
    }

    /**
     * Reloads unitMode from the stored setting; prevMode keeps the unit the fields were shown in.
     */
    private void refreshUnits() {
        int prevMode = unitMode;
        unitMode = loadUnitMode();

        // Labels and input limits are applied even when the unit has not changed.
        String unitString = (unitMode == 0) ? "mg/dL" : "mmol/L";
        for (TextView unitLabel : unitLabels) {
            unitLabel.setText(unitString);
        }

        for (int i = 0; i < FIELD_COUNT; i++) {
            // Three characters fit a whole mg/dL value up to 600, and four fit a one-decimal
            // mmol/L value such as 33.3; in mmol/L mode the decimal flag is also set.
            inputFields[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(unitMode == 0 ? 3 : 4)});
            inputFields[i].setInputType(InputType.TYPE_CLASS_NUMBER | (unitMode == 0 ? InputType.TYPE_NULL : InputType.TYPE_NUMBER_FLAG_DECIMAL));
        }

        // Update displayed values if unit changed
        if (prevMode != unitMode) {
            // Example: a field showing "100" from a goal of 100 mg/dL is redrawn as "5.6", while a
            // field the user changed to "150" is parsed as 150 mg/dL and shown as "8.3".
            // goalValues is left as it was, so saveGoals still sees unedited fields as unchanged
            // in the new unit.
            for (int i = 0; i < FIELD_COUNT; i++) {
                String oldStr = formatForUnit(prevMode, goalValues[i]);
                String currentDisplay = inputFields[i].getText().toString();
                // Fields the user edited are converted from their text. Unedited fields are shown
                // again from their mg/dL value.
                if (!oldStr.equals(currentDisplay)) {
                    // User has edited this field, preserve their value and convert it
                    double userValue = parseGlucose(prevMode, currentDisplay);
                    String converted = formatForUnit(unitMode, userValue);
                    inputFields[i].setText(converted);
                } else {
                    inputFields[i].setText(formatForUnit(unitMode, goalValues[i]));
                }
            }
        }
    }

    /**
     * Opens the database and makes sure its tables exist before onViewCreated queries them;
     * onDestroy closes it, so the helper must not be used after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The database is opened here and used by later view setup. It is closed in onDestroy.
        settingsDb = new DatabaseHelper(requireActivity());
        settingsDb.open();
        settingsDb.createTables();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        settingsDb.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            handleBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onViewCreated on first display and again on every return to this screen;
     * refreshUnits then converts the fields if the unit setting changed in the meantime.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setCustomView(R.layout.custom_actionbar_settings_glucose);
        }
        refreshUnits();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout; the views are wired up in onViewCreated.
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.setting_goal, container, false);
        return view;
    }

    /**
     * Order matters: bindViews fills the arrays, unitMode must be set before loadGoals formats
     * values in it, and refreshUnits then sees no unit change, so it only sets labels and input
     * limits.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        unitMode = loadUnitMode();
        loadGoals();
        refreshUnits();
    }

    /**
     * Unregisters this fragment as MainActivity's back handler and pops the back stack if it has
     * entries. Exceptions are caught and ignored, so a call while no MainActivity is attached does
     * nothing.
     */
    @Override
    public void handleBack() {
        try{
            MainActivity act = (MainActivity) requireActivity();
            act.setBackHandler(null);
            FragmentManager fm = act.getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The host must be a MainActivity; any other host makes this cast throw ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).setBackHandler(this);
    }
}
