/*
 * Shows and edits one personal profile (first and last name, height, birth date, gender) stored as
 * a customer row through DatabaseHelper. onCreateView picks a layout by language code, opens the
 * store, wires the buttons and fills the form from the stored row, and onResume loads it again.
 * The birth date is kept three ways: as year/month/day fields, as birthIso (the "yyyy/MM/dd" text
 * written on save), and as birthDisplay (the localized button label). Save inserts a row when none
 * exist and otherwise updates the row with id 1, then leaves the screen through the back stack, as
 * Cancel and the action-bar Up item also do via handleBack.
 */
package com.cyvatra.linkdr.linkdr20;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;

import com.cyvatra.linkdr.linkdr20.common.DatePickerFragment;
import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;
import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;

/**
 * onAttach registers this fragment as MainActivity's back handler, so the host must be a
 * MainActivity or the cast there throws ClassCastException.
 */
public class PersonalSettingsFragment extends Fragment implements MainActivity.BackHandler

{
    EditText firstNameEdit;
    EditText  lastNameEdit;
    EditText heightEdit;
    Button birthButton;
    RadioGroup genderGroup;
    RadioButton maleButton;
    RadioButton femaleButton;
    Button resetButton;
    Button cancelButton;
    Button saveButton;

    /**
     * The default "Male" matches the radio button checked in onCreateView and resetForm.
     */
    String gender = "Male";
    String birthDisplay = "";
    String savedGender = "";
    String savedNote = "";
    String languageCode = "";

    private DatabaseHelper dataStore;

    /**
     * birthIso is empty when no date is set; birthMonth is 1-based (1 to 12), and zeros in all
     * three date fields mean no date.
     */
    String birthIso = "";
    int birthYear;
    int birthMonth;
    int birthDay;

    // receives the date chosen in the date picker
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // DatePicker months are 0-based, so March arrives as 2 and is stored as 3, giving
            // birthIso "1990/03/15" for 15 March 1990.
            birthYear = year;
            birthMonth = month + 1;
            birthDay = day;
            formatBirthDate(year, month + 1, day);
            birthButton.setText(birthDisplay);

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.setBackHandler(this);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the Up item.
        setHasOptionsMenu(true);
        birthYear = 0;
        birthMonth = 0;
        birthDay = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // languageCode also chooses the format in formatBirthDate, so it has to be set before
        // loadCustomer runs below.
        languageCode = LanguageUtil.getLanguage(requireContext());
        int id = languageCode.equals("ko") ? R.layout.setting_personal_ko : R.layout.setting_personal;
        ViewGroup main_view = (ViewGroup) inflater.inflate(id, container, false);
        firstNameEdit = main_view.findViewById(R.id.personal_first);
        lastNameEdit = main_view.findViewById(R.id.personal_second);
        heightEdit = main_view.findViewById(R.id.personal_height);
        genderGroup = main_view.findViewById(R.id.radio_gender);
        maleButton = main_view.findViewById(R.id.radio_male);
        femaleButton = main_view.findViewById(R.id.radio_female);

        maleButton.setChecked(true);

        // The store opened here is closed in onDestroyView; saveForm calls open again before
        // writing.
        dataStore = new DatabaseHelper(requireActivity());
        dataStore.open();

        birthButton = main_view.findViewById(R.id.personal_birth);
        birthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDatePicker();
            }
        });

        // reset button action
        resetButton = main_view.findViewById(R.id.button_personal_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
            }
        });

        // cancel button action
        cancelButton = main_view.findViewById(R.id.button_personal_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        // save button action
        saveButton = main_view.findViewById(R.id.button_personal_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveForm();

            }
        });

        // Loads the stored row before the view is returned, so fields show saved values on first
        // display.
        loadCustomer();

        return main_view;
    }

    /**
     * Copies the checked radio button into gender; if neither is checked, gender keeps its
     * previous value.
     */
    private void updateGenderSelection() {
        switch (genderGroup.getCheckedRadioButtonId()) {
            case R.id.radio_male:
                gender = "Male";
                maleButton.setChecked(true);
                break;
            case R.id.radio_female:
                gender = "Female";
                femaleButton.setChecked(true);
                break;
        }
    }

    /**
     * Only the views, gender and savedNote are cleared here; birthIso is cleared later by saveForm
     * because the birth label is now empty.
     */
    private void resetForm() {
        firstNameEdit.setText("");
        lastNameEdit.setText("");
        heightEdit.setText("");
        birthButton.setText("");
        maleButton.setChecked(true);
        gender = "Male";
        savedNote = "";
    }

    private void saveForm() {

        // An empty birth label means the date was reset, so an older birthIso is not written.
        if (birthButton.getText().toString().isEmpty())
            birthIso = "";

        updateGenderSelection();

        dataStore.open();

        // The table must exist before counting rows, or getCustomerCount would have nothing to
        // read.
        if(!dataStore.hasCustomerTable())
            dataStore.createTables();
        if (dataStore.getCustomerCount() != 0) {
            Context context = requireActivity();
            MainActivity activity = (MainActivity) context;
            Toast toast;
            // A height of exactly "." is refused with the input_special_chars message; nothing is
            // saved and the screen stays open.
            if(!heightEdit.getText().toString().equals(".") ) {
                dataStore.updateCustomer(1L, firstNameEdit.getText().toString(), lastNameEdit.getText().toString(),
                    birthIso, gender, heightEdit.getText().toString());
                // The back handler is cleared before popping so MainActivity stops sending back
                // presses to a fragment that is leaving.
                activity.setBackHandler(null);
                androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
                toast = Toast.makeText(context, R.string.save_user, Toast.LENGTH_SHORT);
            } else
                toast = Toast.makeText(context, R.string.input_special_chars, Toast.LENGTH_SHORT);
            toast.show();
        }else if(dataStore.getCustomerCount() == 0){
            Context context = requireActivity();
            MainActivity activity = (MainActivity) context;
            Toast toast;
            if (!heightEdit.getText().toString().equals(".")) {
                dataStore.insertCustomer(firstNameEdit.getText().toString(), lastNameEdit.getText().toString(),
                        birthIso, gender, heightEdit.getText().toString());
                activity.setBackHandler(null);
                androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
                toast = Toast.makeText(context, R.string.save_user, Toast.LENGTH_SHORT);
            }
            else
                toast = Toast.makeText(context, R.string.input_special_chars, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    // load existing customer data if any is available
    private void loadCustomer() {
        String value;

        // The cursor is fetched outside the try but is closed in finally on every path, including
        // the early return.
        Cursor cursor = dataStore.getCustomer();

        try {
            if(!dataStore.isOpen() || (cursor == null) )
                return;
            if(cursor.moveToFirst()) {
                 // getColumnIndex returns -1 for a missing column, which this turns into an empty
                 // string instead of reading a bad index.
                 value = cursor.getColumnIndex("firstname") >= 0 ? cursor.getString(cursor.getColumnIndex("firstname")) : "";
                firstNameEdit.setText(value);
                value = cursor.getColumnIndex("lastname") >= 0 ? cursor.getString(cursor.getColumnIndex("lastname")) : "";
                lastNameEdit.setText(value);
                value = cursor.getColumnIndex("birth") >= 0 ? cursor.getString(cursor.getColumnIndex("birth")) : "";
                if (value.isEmpty()) {
                    birthDisplay = "";
                    birthYear = 0;
                    birthMonth = 0;
                    birthDay = 0;
                } else {
                    // Parses the "yyyy/MM/dd" form written by formatBirthDate: "1990/03/15" gives
                    // 1990, 3 and 15. Only SQLException is caught here, so a differently shaped
                    // value ends in a runtime exception.
                    birthYear = Integer.parseInt(value.substring(0, 4));
                    birthMonth = Integer.parseInt(value.substring(5, 7));
                    birthDay = Integer.parseInt(value.substring(8));

                    // Also rebuilds birthIso, so saving again without touching the date keeps it.
                    formatBirthDate(birthYear, birthMonth, birthDay);
                }
                birthButton.setText(birthDisplay);

                value = cursor.getColumnIndex("gender") >= 0 ? cursor.getString(cursor.getColumnIndex("gender")) : "";
                savedGender = value;
                System.out.println(value);
                // A stored value other than "Male" or "Female" leaves gender and the radio buttons
                // as they were.
                if (savedGender.equals("Male")) {
                    gender = "Male";
                    maleButton.setChecked(true);
                } else if (savedGender.equals("Female")) {
                    gender = "Female";
                    femaleButton.setChecked(true);
                }
                value = cursor.getColumnIndex("height") >= 0 ? cursor.getString(cursor.getColumnIndex("height")) : "";
                heightEdit.setText(value);
            }
        } catch ( SQLException SQLe ) {
            System.out.println("Get Customer of value Fail");
        } finally {
            if (cursor != null) cursor.close();
        }

    }

    // Open a date picker and return it's date
    private void showDatePicker() {
        // DatePickerFragment reads its starting date from the "year", "month" and "day" arguments,
        // with month 0-based.
        DatePickerFragment datePicker = new DatePickerFragment();
        /**
         * Set Up Current Date Into dialog
         */
        Calendar calendar = Calendar.getInstance();
        Bundle args = new Bundle();
        int y = birthYear;
        // With no stored date, birthMonth 0 becomes -1 and the check below switches to today's
        // date.
        int m = birthMonth - 1;
        int d = birthDay;
        if (y < 1 || m < 0 || d < 1) {
            y = calendar.get(Calendar.YEAR);
            m = calendar.get(Calendar.MONTH);
            d = calendar.get(Calendar.DAY_OF_MONTH);
        }
        args.putInt("year", y);
        args.putInt("month", m);
        args.putInt("day", d);
        datePicker.setArguments(args);
        /**
         * Set Call back to capture selected date
         */
        datePicker.setOnDateSetListener(dateSetListener);
        // The child fragment manager ties the dialog to this fragment rather than to the activity.
        datePicker.show(getChildFragmentManager(), "Date Picker");
    }

    // reformat the date displayed
    private void formatBirthDate(int year, int month, int day) {
        // Locale.US keeps ASCII digits in the saved text; (1990, 3, 15) gives "1990/03/15". Korean
        // shows this text as-is, while the other languages show "15/Mar/1990" or "15/Mar/1990"
        // with Spanish month names. Index 0 of each name table is empty so months 1 to 12 map
        // directly.
        birthIso = String.format(Locale.US, "%d/%02d/%02d", year, month, day);
        if (languageCode.equals("ko")) {
            birthDisplay = birthIso;
        } else if (languageCode.equalsIgnoreCase("es")) {
            String[] month_names = {
                    "", "Ene", "Feb", "Mar", "Abr", "May", "Jun", "Jul", "Ago", "Sept", "Oct", "Nov", "Dic"
            };
            birthDisplay = String.format(Locale.forLanguageTag("es"),"%02d/%s/%d", day, month_names[month], year);
        } else {    // default to English
            String[] month_names = {
                    "", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
            };
            birthDisplay = String.format(Locale.US, "%02d/%s/%d", day, month_names[month], year);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display this repeats the load from onCreateView; on a later resume it replaces
        // unsaved edits with the stored row.
        loadCustomer();

        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) requireActivity();
        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Shows the custom settings header together with the Up arrow that
            // onOptionsItemSelected handles.
            actionBar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM | androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setCustomView(R.layout.custom_actionbar_settings_personal);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow in the action bar takes the same path as Cancel and the back key.
        if (item.getItemId() == android.R.id.home) {
            handleBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBack() {
        // requireActivity throws IllegalStateException when the fragment is detached, and the
        // catch keeps that from crashing a late back press.
        try {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.setBackHandler(null);
            androidx.fragment.app.FragmentManager fm = mainActivity.getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the open in onCreateView.
        dataStore.close();
    }
}
