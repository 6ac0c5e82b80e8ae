/*
 * Edits a single personal profile record (first and last name, birth date, gender, height) kept
 * through DatabaseHelper. onCreateView reads the language, inflates a Korean or default layout,
 * opens the helper, wires the buttons and then fills the form with loadCustomer, and onDestroyView
 * closes the helper. Birth dates pass through birthYear, birthMonth and birthDay, from which
 * formatBirthDate derives both the stored yyyy/MM/dd text in formattedBirth and the shown text in
 * birthDisplay. Saving updates row 1 when the table has rows and otherwise inserts one, then
 * leaves through handleBack, which also serves the cancel button and the action bar up arrow.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Locale;

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;
import com.cyvatra.linkdr.linkdr20.common.DatePickerFragment;
import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;

public class ShareEditFragment extends Fragment implements MainActivity.BackHandler{

    EditText firstNameInput, lastNameInput,heightInput;
    Button birthButton, resetButton, cancelButton, saveButton;
    RadioGroup genderGroup;
    RadioButton maleButton, femaleButton;
    /**
     * The month is kept as 1 to 12 here, and the picker's zero-based month is converted on the way
     * in and out. All three stay 0 until a date is picked or loaded, and showDatePicker treats
     * that as no date.
     */
    int birthYear, birthMonth, birthDay;
    String birthDisplay;
    /**
     * selectedGender is the value that gets saved, while savedGender only holds the value read
     * from the database.
     */
    String selectedGender = "Male", savedGender;
    private DatabaseHelper dataStore;
    String remarks = "";
    String languageCode = "";
    /**
     * The yyyy/MM/dd text written by saveForm; only formatBirthDate sets it, and saveForm clears
     * it when the birth button shows no text.
     */
    String formattedBirth = "";
    String defaultUnit = "1";




    /**
     * Copies the checked radio button into selectedGender; when neither button is checked, the
     * previous value (Male by default) is kept.
     */
    private void readGenderSelection() {
        int selected = genderGroup.getCheckedRadioButtonId();
        if (selected == R.id.radio_male) {
            selectedGender = "Male";
            maleButton.setChecked(true);
        } else if (selected == R.id.radio_female) {
            selectedGender = "Female";
            femaleButton.setChecked(true);
        }
    }

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            birthYear = year;
            // DatePicker months are zero-based, so March arrives as 2 and is stored as 3.
            birthMonth = month + 1;
            birthDay = dayOfMonth;

            // This must run before the button text is set, because it fills birthDisplay.
            formatBirthDate(birthYear, birthMonth, birthDay);
            birthButton.setText(birthDisplay);
        }
    };
    /**
     * The birth int fields and formattedBirth are left as they are; the empty button text is what
     * makes saveForm store an empty birth date.
     */
    private void resetForm() {
        firstNameInput.setText("");
        lastNameInput.setText("");
        heightInput.setText("");
        maleButton.setChecked(true);
        selectedGender = "Male";
        birthButton.setText("");
    }

    private void saveForm() {
        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();
        String height = heightInput.getText().toString();

        // The button text, not the int fields, decides whether a birth date is saved: an empty
        // button clears formattedBirth, otherwise the last value from formatBirthDate is kept.
        String birthInput = birthButton.getText().toString();
        if (birthInput.isEmpty()){
            formattedBirth = "";
        }
        readGenderSelection();

        dataStore.open();
        // The table is created first so that getCustomerCount runs against an existing table.
        if (!dataStore.hasCustomerTable()) {
            dataStore.createTables();
        }

        // Any existing rows lead to an update of row id 1, and an empty table leads to an insert.
        if (dataStore.getCustomerCount() != 0) {
            MainActivity activity = ((MainActivity) requireActivity());
            // Only a height of exactly "." is rejected: a toast is shown, nothing is written and
            // the screen stays open.
            if(height.equals(".")){
                Toast.makeText(activity, R.string.input_special_chars, Toast.LENGTH_SHORT).show();
                return;
            }
            dataStore.updateCustomer(
                    1L,
                    firstName,
                    lastName,
                    formattedBirth,
                    selectedGender,
                    height);
        } else if (dataStore.getCustomerCount() == 0) {
            MainActivity activity = ((MainActivity) requireActivity());
            if(height.equals(".")){
                Toast.makeText(activity, R.string.input_special_chars, Toast.LENGTH_SHORT).show();
                return;
            }
            dataStore.insertCustomer(
                    firstName,
                    lastName,
                    formattedBirth,
                    selectedGender,
                    height);
        } else {
            return;
        }
        // This is reached only after a write, so a successful save leaves the screen the same way
        // cancel does.
        handleBack();
    }

    /**
     * Fills the form from the first row of the query. A missing column gives an empty value. If
     * the cursor is null, isOpen is false, or an SQLException is thrown, the form keeps its
     * defaults.
     */
    private void loadCustomer() {
        Cursor cursor = dataStore.getCustomer();
        try {
            if (dataStore.isOpen() && cursor != null) {
                if (cursor.moveToFirst()) {
                    int firstNameIndex = cursor.getColumnIndex("firstname");
                    String firstName = (firstNameIndex >= 0) ? cursor.getString(firstNameIndex) : "";
                    firstNameInput.setText(firstName);

                    int lastNameIndex = cursor.getColumnIndex("lastname");
                    String lastName = (lastNameIndex >= 0) ? cursor.getString(lastNameIndex) : "";
                    lastNameInput.setText(lastName);

                    int birthIndex = cursor.getColumnIndex("birth");
                    String birthDate = (birthIndex >= 0) ? cursor.getString(birthIndex) : "";

                    // stored as yyyy/MM/dd
                    if (!birthDate.isEmpty()){
                        // Example: "1990/03/07" splits into "1990", "03" and "07", which give
                        // 1990, 3 and 7.
                        birthYear = Integer.parseInt(birthDate.substring(0, 4));
                        birthMonth = Integer.parseInt(birthDate.substring(5, 7));
                        birthDay = Integer.parseInt(birthDate.substring(8));
                        formatBirthDate(birthYear, birthMonth, birthDay);
                    }else{
                        // With no stored date the button shows empty text, which saveForm later
                        // reads as no birth date.
                        birthDisplay = "";
                    }
                    birthButton.setText(birthDisplay);

                    int genderIndex = cursor.getColumnIndex("gender");
                    savedGender = (genderIndex >= 0) ? cursor.getString(genderIndex) : "";
                    // A value other than Male or Female leaves the default male selection from
                    // onCreateView in place.
                    if (savedGender.equals("Male")){
                        selectedGender = "Male";
                        maleButton.setChecked(true);
                    } else if (savedGender.equals("Female")) {
                        selectedGender = "Female";
                        femaleButton.setChecked(true);
                    }
                    System.out.println(savedGender);

                    int heightIndex = cursor.getColumnIndex("height");
                    String height = (heightIndex >= 0) ? cursor.getString(heightIndex) : "";
                    heightInput.setText(height);
                }
            }
        } catch (SQLException e) {
            System.out.println("Get Customer of value Fail");
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    public static ShareEditFragment newInstance() {
        return new ShareEditFragment();
    }


    /**
     * Passes the starting date to DatePickerFragment under the year, month and day argument keys,
     * with the month zero-based.
     */
    private void showDatePicker() {
        DatePickerFragment fragment = new DatePickerFragment();

        Calendar timeNow = Calendar.getInstance();

        Bundle args = new Bundle();
        int selectedYear = birthYear;
        int selectedMonth = birthMonth - 1;
        int selectedDay = birthDay;
        // no valid birth date yet: start at today
        if (selectedYear < 1 || selectedMonth < 0 || selectedDay < 1) {
            selectedYear = timeNow.get(Calendar.YEAR);
            selectedMonth = timeNow.get(Calendar.MONTH);
            selectedDay = timeNow.get(Calendar.DAY_OF_MONTH);
        }

        args.putInt("year", selectedYear);
        args.putInt("month", selectedMonth);
        args.putInt("day", selectedDay);

        fragment.setArguments(args);
        fragment.setOnDateSetListener(dateSetListener);
        // The parent fragment manager hosts the dialog, and dateSetListener receives the picked
        // date.
        fragment.show(getParentFragmentManager(), "Date Picker");
    }

    /**
     * The month must be 1 to 12 because it indexes the name arrays, whose empty first entry lets
     * the month number index them directly. Example: 1990, 3, 7 stores "1990/03/07"; that text is
     * shown unchanged for ko, and as "07/Mar/1990" for es and for every other language.
     */
    private void formatBirthDate(int year, int month, int day) {
        // storage form; the shown form depends on the language
        formattedBirth = String.format(Locale.US,"%d/%02d/%02d", year, month, day);
        if (languageCode.equals("ko")){
            birthDisplay = formattedBirth;
        } else if (languageCode.equalsIgnoreCase("es")) {
            String[] monthStringsSpanish = {"", "Ene", "Feb", "Mar", "Abr", "May", "Jun", "Jul", "Ago", "Sept", "Oct", "Nov", "Dic"};
            birthDisplay = String.format(Locale.forLanguageTag("es"),"%02d/%s/%d", day, monthStringsSpanish[month], year);
        }else {
            String[] monthStrings = {"", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
            birthDisplay = String.format(Locale.US,"%02d/%s/%d", day, monthStrings[month], year);
        }
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in onStart. This callback is delivered because
        // onCreate calls setHasOptionsMenu(true).
        if (id == android.R.id.home) {
            handleBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onStart() {
        super.onStart();
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Unlike the settings menu, these options include DISPLAY_HOME_AS_UP, so the up arrow
            // shows beside the custom view.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setCustomView(R.layout.custom_actionbar_settings_personal);
        }
    }
    @Override
    public void handleBack() {
        try{
            MainActivity activity = (MainActivity) requireActivity();
            activity.setBackHandler(null);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        }catch (Exception e){
        }
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        MainActivity activity = (MainActivity) context;
        // Registers this fragment so that MainActivity can send back presses to handleBack, which
        // removes it again.
        activity.setBackHandler(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // languageCode must be set before loadCustomer, because formatBirthDate reads it to build
        // the shown date.
        languageCode = LanguageUtil.getLanguage(requireContext());
        int currentLayout = languageCode.equals("ko") ? R.layout.setting_personal_ko : R.layout.setting_personal;
        ViewGroup rootView = (ViewGroup) inflater.inflate(currentLayout, container, false);

        firstNameInput = rootView.findViewById(R.id.personal_first);
        lastNameInput = rootView.findViewById(R.id.personal_second);
        heightInput = rootView.findViewById(R.id.personal_height);
        genderGroup = rootView.findViewById(R.id.radio_gender);
        maleButton = rootView.findViewById(R.id.radio_male);
        femaleButton = rootView.findViewById(R.id.radio_female);
        // Male is the default, and loadCustomer may switch it to female.
        maleButton.setChecked(true);

        dataStore = new DatabaseHelper(requireActivity());
        // Opened once here and reopened in saveForm; closed with the view in onDestroyView.
        dataStore.open();

        birthButton = rootView.findViewById(R.id.personal_birth);
        birthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        resetButton = rootView.findViewById(R.id.button_personal_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
            }
        });

        cancelButton = rootView.findViewById(R.id.button_personal_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        saveButton = rootView.findViewById(R.id.button_personal_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveForm();
            }
        });
        // This runs last, after the helper is opened and every view is found, since it writes into
        // those views.
        loadCustomer();

        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the open in onCreateView; a rebuilt view creates and opens a new helper.
        dataStore.close();
    }
}
