/*
 * Lets the user enter one logbook record by hand: glucose, event, insulin, sport and its duration,
 * weight, food and a memo, with a date and time. onViewCreated opens the DatabaseHelper, binds the
 * views and spinners, then calls resetForm, which reads the stored units and the first stored
 * insulin row and fills in the current date and time. The picker dialogs write year, month, day,
 * hour and minute back through the two listeners, which rebuild the button labels and the isoDate
 * and timeText fields that saveEntry reads. saveEntry runs readInputs to convert the values to
 * base units, checks them, inserts the row and moves to ReportLogbookFragment, while back and
 * cancel pop the back stack.
 */
package com.cyvatra.linkdr.linkdr20;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvatra.linkdr.linkdr20.common.DatePickerFragment;
import com.cyvatra.linkdr.linkdr20.common.EventAdapter;
import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;
import com.cyvatra.linkdr.linkdr20.common.SportAdapter;
import com.cyvatra.linkdr.linkdr20.common.TimePickerFragment;
import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Registered as MainActivity's back handler while attached, so the activity sends back presses to
 * handleBack, which also unregisters it.
 */
public class AddManualFragment extends Fragment implements MainActivity.BackHandler  {
    /**
     * Date and time parts follow the Calendar fields: month is zero-based and hour runs 0 to 23.
     * The three index fields hold spinner positions, set by the item listeners and turned into
     * strings by saveEntry.
     */
    int year, month, day, hour, minute, eventIndex, insulinTypeIndex, sportsIndex;

    /**
     * Drawable ids passed to SportAdapter together with R.array.sports. Position 0 holds 0 instead
     * of a drawable, so the order must stay in step with that string array.
     */
    int[] sportsIcons = { 0, R.drawable.ic_xhdpi_black_hiking_icon, R.drawable.ic_xhdpi_black_swimming_icon,
      R.drawable.ic_xhdpi_black_yoga_icon, R.drawable.ic_xhdpi_black_bicycle_icon, R.drawable.ic_xhdpi_black_exercise_of_muscle_icon,
      R.drawable.ic_xhdpi_black_badminton_icon, R.drawable.ic_xhdpi_black_soccer_icon, R.drawable.ic_xhdpi_black_bastketball_icon,
      R.drawable.ic_xhdpi_black_baseball_icon, R.drawable.ic_xhdpi_black_golf_icon, R.drawable.ic_xhdpi_black_jump_rope_icon,
      R.drawable.ic_xhdpi_black_billiards_icon, R.drawable.ic_xhdpi_black_run_icon, R.drawable.ic_xhdpi_black_treadmill_icon
    };

    /**
     * Passed to EventAdapter with R.array.events and matched to it by position. Entry 0 holds 0
     * instead of a drawable id.
     */
    int[] eventIcons = {
      0, R.drawable.ic_xhdpi_black_empty_stomach_icon, R.drawable.ic_xhdpi_black_pre_meal_icon, R.drawable.ic_xhdpi_black_post_meal_icon
    };

    /**
     * Unit positions set by loadUnits: glucose 0 is mg/dL and 1 is mmol/L; food 0 is kcal, 1 is g
     * and 2 is oz; weight 0 is kg and 1 is lb. readInputs converts any non-zero position to the
     * first unit, and resetForm sets its input rules from them.
     */
    int glucoseUnitIndex, foodUnitIndex, weightUnitIndex;
    /**
     * Passed unchanged as the second column of every inserted record.
     */
    String defaultFlag = "0";
    /**
     * isoDate and timeText are rebuilt by updateDateText and updateTimeText. The value fields are
     * overwritten on each save and hold the marker "error" when LanguageUtil.hasSpecialChars
     * rejects the input.
     */
    String isoDate, saveDate, timeText, saveTime, insulinTypeText, eventTypeText, sportsTypeText, glucoseValue,
      insulinAmount, sportsTime, weightValue, foodAmount, memo;

    Button dateButton, timeButton, saveButton, cancelButton;
    EditText glucoseEdit, insulinEdit, sportsTimeEdit, weightEdit, foodEdit, memoEdit;
    TextView glucoseUnitView, weightUnitView, foodUnitView;
    Spinner eventSpinner, insulinSpinner, sportsSpinner;
    DatabaseHelper database;

    /**
     * Receives the date chosen in the DatePickerFragment opened by showDatePicker. m is zero-based
     * like Calendar.MONTH, which updateDateText expects.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int y, int m, int d) {
            year = y;
            month = m;
            day = d;
            updateDateText();
        }
    };

    /**
     * Receives the chosen time from the TimePickerFragment opened by showTimePicker and refreshes
     * timeText and the button label.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int h, int m) {
            hour = h;
            minute = m;
            updateTimeText();
        }
    };
    /**
     * Puts the form back to its defaults. loadUnits must run first, because the length and
     * input-type rules below depend on glucoseUnitIndex and foodUnitIndex.
     */
    private void resetForm() {
        loadUnits();
        loadInsulinEntry();
        glucoseEdit.setText("");
        weightEdit.setText("");
        sportsTimeEdit.setText("");
        foodEdit.setText("");
        memoEdit.setText("");

        // mg/dL allows three integer digits, such as 250. mmol/L allows four characters and a
        // decimal point, such as 13.9.
        glucoseEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(glucoseUnitIndex == 0 ? 3 : 4)});
        glucoseEdit.setInputType((glucoseUnitIndex == 0 ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL) | InputType.TYPE_CLASS_NUMBER);

        // Food allows eight characters. Decimals are accepted only for g and oz; kcal takes whole
        // numbers.
        foodEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8)});
        foodEdit.setInputType((foodUnitIndex == 0 ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL) | InputType.TYPE_CLASS_NUMBER);

        eventSpinner.setSelection(0);
        sportsSpinner.setSelection(0);

        // Sets the record to the current local date and time, then refreshes both button labels
        // along with isoDate and timeText.
        GregorianCalendar gc = new GregorianCalendar();
        year = gc.get(Calendar.YEAR);
        month = gc.get(Calendar.MONTH);
        day = gc.get(Calendar.DAY_OF_MONTH);
        hour = gc.get(Calendar.HOUR_OF_DAY);
        minute = gc.get(Calendar.MINUTE);

        updateDateText();
        updateTimeText();

    }

    /**
     * Fills in the insulin type and amount from the first row of the stored insulin entries. When
     * the table is missing or empty, type position 0 and an empty amount stay.
     */
    private void loadInsulinEntry() {
        insulinTypeText = "0";
        insulinAmount = "";

        if(database.hasInsulinTable() == true) {
            if(database.getInsulinCount() != 0) {
                Cursor cursor = database.getInsulin();
                if(cursor != null) {
                    if (cursor.moveToFirst()) {
                        // A missing column gives an empty string instead of an exception.
                        int index = cursor.getColumnIndex("insulintype");
                        insulinTypeText = (index < 0) ? "" : cursor.getString(index);

                        index = cursor.getColumnIndex("insulinamount");
                        insulinAmount = (index < 0) ? "" : cursor.getString(index);
                    }
                    cursor.close();
                }
            }
        }
        // The stored type is a spinner position kept as text, so it is parsed back into an index
        // into R.array.insulinType.
        insulinSpinner.setSelection(Integer.parseInt(insulinTypeText));
        insulinEdit.setText(insulinAmount);

    }

    /**
     * Reads the preferred units from the first row of the units table, sets the three unit index
     * fields from them and shows the unit names beside the inputs. Without a table or a row, the
     * labels fall back to mg/dL, kcal and kg.
     */
    private void loadUnits() {
        String bloodunit, foodunit, weightunit;
        bloodunit = "mg/dL";
        foodunit = "kcal";
        weightunit = "kg";

        try {
            if (database.hasUnitsTable() == true) {
                Cursor cursor = database.getUnits();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("glucoseunits");
                        bloodunit = (index >= 0) ? cursor.getString(index) : "mg/dL";

                        index = cursor.getColumnIndex("kcalunits");
                        foodunit = (index >= 0) ? cursor.getString(index) : "kcal";

                        index = cursor.getColumnIndex("weightunits");
                        weightunit = (index >= 0) ? cursor.getString(index) : "kg";

                        // A unit name that matches none of the known values leaves the index as it
                        // was, while its label is still shown as read.
                        if (bloodunit.equals("mg/dL"))
                            glucoseUnitIndex = 0;
                        else if (bloodunit.equals("mmol/L"))
                            glucoseUnitIndex = 1;

                        switch (foodunit) {
                            case "kcal":
                                foodUnitIndex = 0;
                                break;

                            case "g":
                                foodUnitIndex = 1;
                                break;

                            case "oz":
                                foodUnitIndex = 2;
                                break;
                        }

                        if (weightunit.equals("kg"))
                            weightUnitIndex = 0;
                        else if (weightunit.equals("lb"))
                            weightUnitIndex = 1;
                    }
                    cursor.close();
                } else glucoseUnitIndex = foodUnitIndex = weightUnitIndex = 0;
            }
        }
        catch (SQLException e) {
            // A database error is only logged. The defaults, or the values read so far, are still
            // shown below.
            System.out.println("Get Units of value Fail");
        }
        glucoseUnitView.setText(bloodunit);
        foodUnitView.setText(foodunit);
        weightUnitView.setText(weightunit);
    }

    /**
     * Factory used when navigating here; the fragment takes no arguments.
     */
    public static AddManualFragment newInstance() {
        return new AddManualFragment();
    }

    /**
     * Gathers the form, checks it and stores one record. Spinner indices become strings,
     * readInputs normalises the text fields, and any field equal to "error" blocks the save with
     * the special-characters message.
     */
    private void saveEntry() {
        // Copies the ISO date rather than the language-dependent button text, so stored dates are
        // always yyyy-MM-dd.
        saveDate = isoDate;
        saveTime = timeText;
        eventTypeText = String.valueOf(eventIndex);
        sportsTypeText = String.valueOf(sportsIndex);
        insulinTypeText = String.valueOf(insulinTypeIndex);

        readInputs();
        // Sports time is only checked for special characters; it is not converted.
        sportsTime = sportsTimeEdit.getText().toString();
        if(LanguageUtil.hasSpecialChars(sportsTime) == true)
            sportsTime = "error";

        memo = memoEdit.getText().toString();
        Toast toast;
        MainActivity myActivity = (MainActivity) requireActivity();


        // Glucose is optional. An empty value saves the record without a range check, while an
        // "error" value reaches the special-characters message through the condition below.
        if (glucoseValue.isEmpty() || glucoseValue.equals("error")) {
            if (glucoseValue.equals("error") || insulinAmount.equals("error") || foodAmount.equals("error") || weightValue.equals("error") || sportsTime.equals("error"))
                toast = Toast.makeText(myActivity, R.string.input_special_chars, Toast.LENGTH_SHORT);
            else {
                database.insertRecord(saveDate, defaultFlag, saveTime, glucoseValue, eventTypeText,
                  insulinTypeText, insulinAmount, sportsTypeText, sportsTime, weightValue, foodAmount, memo);
                // The underlying database is closed right after the insert and before switching to
                // the logbook.
                database.getDatabase().close();

                // Switches to ReportLogbookFragment after a successful insert.
                myActivity.showFragment(ReportLogbookFragment.newInstance(), true, "", 1);
                toast = Toast.makeText(myActivity, R.string.save_data, Toast.LENGTH_SHORT);
            }
        }
        else {
            // glucoseValue has already been normalised to mg/dL by readInputs, so the 20 to 600
            // range applies to both units; 1 mmol/L becomes 18 and is rejected, and so is text
            // that is no number.
            double num = 0.;
            try {
                num = Double.parseDouble(glucoseValue);
            } catch (NumberFormatException e) {
            }
            // The message names the unit the user typed in, chosen by glucoseUnitIndex, even
            // though the number checked is in mg/dL.
            if (num < 20. || num > 600.)
                toast = Toast.makeText(myActivity, getString(glucoseUnitIndex == 0 ? R.string.input_mg_empty : R.string.input_mmol_empty), Toast.LENGTH_SHORT);
            else if (insulinAmount.equals("error") || foodAmount.equals("error") || weightValue.equals("error") || sportsTime.equals("error"))
                toast = Toast.makeText(myActivity, R.string.input_special_chars, Toast.LENGTH_SHORT);
            else {
                database.insertRecord(saveDate, defaultFlag, saveTime, glucoseValue, eventTypeText,
                  insulinTypeText, insulinAmount, sportsTypeText, sportsTime, weightValue, foodAmount, memo);
                database.getDatabase().close();

                myActivity.showFragment(ReportLogbookFragment.newInstance(), true, "", 1);
                toast = Toast.makeText(myActivity, R.string.save_data, Toast.LENGTH_SHORT);
            }
        }
        toast.show();
    }

    /**
     * Opens the date dialog in the child fragment manager with the current year, month and day
     * passed as arguments. The result arrives in dateSetListener.
     */
    private void showDatePicker() {
        DatePickerFragment datePicker = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("year", year);
        bundle.putInt("month", month);
        bundle.putInt("day", day);
        datePicker.setArguments(bundle);
        datePicker.setOnDateSetListener(dateSetListener);
        datePicker.show(this.getChildFragmentManager(), "Date Picker");
    }

    /**
     * Opens the time dialog with the current hour and minute. The chosen time comes back through
     * timeSetListener.
     */
    private void showTimePicker() {
        TimePickerFragment timePicker = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("hour", hour);
        bundle.putInt("minute", minute);
        timePicker.setArguments(bundle);
        timePicker.setOnTimeSetListener(timeSetListener);
        timePicker.show(getChildFragmentManager(), "Time Picker");
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up arrow acts like the cancel button. setHasOptionsMenu in onCreate
        // is what lets this method receive it.
        if (item.getItemId() == android.R.id.home) {
            handleBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
      super.onResume();

      // Each time the fragment returns to the foreground, replaces the action bar content with
      // this screen's custom layout and shows the up arrow.
      AppCompatActivity activity = (AppCompatActivity) requireActivity();
      ActionBar supportActionBar = activity.getSupportActionBar();
      if (supportActionBar != null) {
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
        supportActionBar.setCustomView(R.layout.custom_actionbar_add_manual);
      }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      // Opens the database and creates the tables before anything reads from it. resetForm at the
      // end of this method and the save and load helpers depend on this. The helper is closed in
      // onDestroyView.
      database = new DatabaseHelper(requireActivity());
      database.open();
      database.createTables();
      // Pans the window instead of resizing it when the soft keyboard opens.
      requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

      dateButton = (Button) view.findViewById(R.id.include_date);
      dateButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          showDatePicker();
        }
      });

      timeButton = (Button) view.findViewById(R.id.include_time);
      timeButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          showTimePicker();
        }
      });

      saveButton = (Button) view.findViewById(R.id.include_save);
      saveButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          saveEntry();
        }
      });

      cancelButton = (Button) view.findViewById(R.id.include_cancel);
      cancelButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          handleBack();
        }
      });

      glucoseEdit = (EditText) view.findViewById(R.id.include_glucose);
      insulinEdit = (EditText) view.findViewById(R.id.include_insulin_add);
      sportsTimeEdit = (EditText) view.findViewById(R.id.include_sports_time);
      weightEdit = (EditText) view.findViewById(R.id.include_weigh);
      foodEdit = (EditText) view.findViewById(R.id.include_food);
      memoEdit = (EditText) view.findViewById(R.id.include_memo);

      glucoseUnitView = (TextView) view.findViewById(R.id.include_glucoseunit);
      foodUnitView = (TextView) view.findViewById(R.id.include_foodunit);
      weightUnitView = (TextView) view.findViewById(R.id.include_weight_unit);

      /*  Insulin type Spinner Implements */
      insulinSpinner = (Spinner) view.findViewById(R.id.include_insulin_type);
      // Insulin types come from R.array.insulinType, so a stored insulin type index must be a
      // valid position in that array.
      ArrayAdapter insulinAdapter = new ArrayAdapter<>(requireActivity(), R.layout.setting_diabetesitem,
                                                        this.getResources().getStringArray(R.array.insulinType));
      insulinAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

      insulinSpinner.setAdapter(insulinAdapter);
      // Each spinner listener only records the chosen position. saveEntry reads these fields, not
      // the spinners.
      insulinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
          insulinTypeIndex = insulinSpinner.getSelectedItemPosition();
        }

        @Override public void onNothingSelected(AdapterView<?> adapterView) { }
      });
      /*  Insulin type Spinner End */

      /*  Event Type Spinner Implement */
      eventSpinner = (Spinner)  view.findViewById(R.id.include_event);
      EventAdapter eventAdapter = new EventAdapter(requireActivity(), eventIcons, this.getResources().getStringArray(R.array.events));
      eventSpinner.setAdapter(eventAdapter);
      eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
          eventIndex = eventSpinner.getSelectedItemPosition();
        }
        @Override  public void onNothingSelected(AdapterView<?> adapterView) { }
      });
      /* Event Type Spinner End */

      /* Sports Spinner implements */
      sportsSpinner  = (Spinner)  view.findViewById(R.id.include_sports_add);
      SportAdapter sportsAdapter = new SportAdapter(requireActivity(), sportsIcons, this.getResources().getStringArray(R.array.sports));
      sportsSpinner.setAdapter(sportsAdapter);
      sportsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
          sportsIndex = sportsSpinner.getSelectedItemPosition();
        }
        @Override public void onNothingSelected(AdapterView<?> adapterView) { }
      });
      /* Sports Spinner End */
      resetForm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.add_manual, container, false);
      return rootView;
    }
  /**
   * Reads the four numeric fields and normalises them in place. Text with special characters
   * becomes "error", and non-zero values are converted to mg/dL, kg and kcal. A value that fails
   * to parse counts as 0: glucose, weight and food then stay as typed, and insulin becomes empty.
   */
  void readInputs() {
    glucoseValue = glucoseEdit. getText().toString();
    insulinAmount = insulinEdit.getText().toString();
    weightValue = weightEdit. getText().toString();
    foodAmount = foodEdit. getText().toString();

    if (glucoseValue.isEmpty() == false) {
      if(LanguageUtil.hasSpecialChars(glucoseValue) == true)
        glucoseValue = "error";
      else {
        double value = 0.;
        try {
          value = Double.parseDouble(glucoseValue);
        } catch (Exception e) {
        }
        // Zero or unparseable glucose is kept as typed and then fails the range check in
        // saveEntry. mg/dL input is also kept as typed.
        if (value == 0.) ;
        else if (glucoseUnitIndex == 1) {
          // mmol/L to mg/dL
          value *= 18.;
          // The factor is 18, so 5.5 mmol/L gives 99.0 and is stored as "99.0".
          double k = Math.round(value);
          glucoseValue = String.valueOf(value < k ? k : value);
        }
      }
    }

    if (insulinAmount.isEmpty() == false) {
      if(LanguageUtil.hasSpecialChars(insulinAmount) == true)
        insulinAmount = "error";
      else {
        double value = 0.;
        try {
          value = Double.parseDouble(insulinAmount);
        } catch (Exception e) {
        }
        // A zero or unparseable amount clears the field, so it is saved empty.
        if (value == 0.) insulinAmount = "";
        else {
          // Rounds to three decimals: 1.23456 becomes 1234.56, rounds to 1235 and is stored as
          // "1.235".
          value *= 1000;
          double k = Math.round(value);
          value = k / 1000.;
          insulinAmount = String.valueOf(value);
        }
      }
    }

    if (weightValue.isEmpty() == false) {
      if(LanguageUtil.hasSpecialChars(weightValue) == true)
        weightValue = "error";
      else {
        double value = 0.;
        try {
          value = Double.parseDouble(weightValue);
        } catch (Exception e) {
        }
        if (value == 0.) ;
        else if (weightUnitIndex == 1) {
          // lb to kg
          value *= 0.453592;
          // Stored unrounded, so 100 lb is saved as about 45.36 kg with every digit the double
          // produces. kg input is kept as typed.
          weightValue = String.valueOf(value);
        }
      }
    }
    if (foodAmount.isEmpty() == false) {
      if(LanguageUtil.hasSpecialChars(foodAmount) == true)
        foodAmount = "error";
      else {
        // Food is parsed as a float, so converted values carry float precision.
        float value = 0.f;
        try {
          value = Float.parseFloat(foodAmount);
        } catch (Exception e) {
        }
        if (value == 0.f) ;
        else {
          // Applies the per-unit factor: 50 at position 1 becomes 200.0, and 1 at position 2
          // becomes about 113.4. Input in kcal is kept as typed.
          switch (foodUnitIndex) {
            case 1:
              value *= 4.f;
              break;
            case 2:
              value *= 113.398094f;
              break;
          }
          if (foodUnitIndex != 0) foodAmount = String.valueOf(value);
        }
      }
    }
  }
  /**
   * Builds isoDate as yyyy-MM-dd for storage, plus a display string whose order depends on the app
   * language: year first for ko, day first otherwise. month is zero-based, so month 0 is printed
   * as 01.
   */
  void updateDateText() {
    Context context = requireContext();
    String lang = LanguageUtil.getLanguage(context);
    String dateText = "";
    // If the parts are not set, the button is cleared and isoDate keeps its previous value.
    if (year > 0 && month >= 0 && day > 0) {
      if (lang.equals("ko")) {
        isoDate = String.format(Locale.KOREA, "%04d-%02d-%02d", year, month + 1, day);
        dateText = String.format(Locale.KOREA, "%04d/%02d/%02d", year, month + 1, day);
      } else if (lang.equals("es")) {
        isoDate = String.format(Locale.FRANCE, "%04d-%02d-%02d", year, month + 1, day);
        dateText = String.format(Locale.FRANCE, "%02d/%02d/%04d", day, month + 1, year);
      } else {
        isoDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
        dateText = String.format(Locale.US, "%02d/%02d/%04d", day, month + 1, year);
      }
    }
    dateButton.setText(dateText);
  }

  /**
   * Formats a 24-hour time, so hour 9 and minute 5 give "09:05", which is both shown and saved.
   */
  void updateTimeText() {
    timeText = "";
    if (hour >= 0 && minute >= 0) {
      timeText = String.format(Locale.KOREA, "%02d:%02d", hour, minute);
    }
    timeButton.setText(timeText);
  }
  @Override
  public void handleBack() {
    try {
      MainActivity mainActivity = (MainActivity) requireActivity();
      mainActivity.setBackHandler(null);
      FragmentManager manager = mainActivity.getSupportFragmentManager();
      if ( manager.getBackStackEntryCount() > 0 )
        manager.popBackStack();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    MainActivity mainActivity = (MainActivity) context;
    mainActivity.setBackHandler(this);
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed for onOptionsItemSelected to receive the home/up item.
    setHasOptionsMenu(true);
  }
  @Override
  public void onDestroyView() {
    // Closes the helper opened in onViewCreated; each new view opens a fresh one.
    super.onDestroyView();
    database.close();
  }
}
