/*
 * Lets the user edit one stored logbook record. The record's row id and its index in the list
 * arrive through newInstance and are read in onCreate, which also opens the DatabaseHelper that
 * onDestroy closes. onViewCreated binds the views and calls configureInputs, which must load the
 * unit settings (handleUnitsLoad) before loadRecord. That order matters because loadRecord
 * converts stored glucose, weight and food values into the chosen display units and fills the
 * form. On save, readInputs converts the form text back to the stored units, saveRecord validates
 * it and writes the row, and handleBack pops the fragment.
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
import android.util.Log;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cyvatra.linkdr.linkdr20.common.DatePickerFragment;
import com.cyvatra.linkdr.linkdr20.common.EventAdapter;
import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;
import com.cyvatra.linkdr.linkdr20.common.SportAdapter;
import com.cyvatra.linkdr.linkdr20.common.TimePickerFragment;
import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;

import java.util.Locale;

public class AdjustLogbookFragment extends Fragment implements MainActivity.BackHandler {

    /**
     * Row id from the "saveID" argument; saveRecord parses it with Long.parseLong, so it must hold
     * a whole number when Save is pressed.
     */
    private String saveId;
    String glucoseText;
    String insulinAmountText;
    String weightText;
    String foodAmountText;
    String memoText;
    String sportTimeText;
    String dateForSave;
    String timeForSave;
    String eventPositionText;
    String insulinTypePositionText;
    String sportPositionText;
    private String positionText;
    /**
     * Filled from bleModeLabel in saveRecord and written as the record's mode column.
     */
    private String bleMode ="0";

    /**
     * Value of the record's savemode column, "0" until loadRecord reads it; "1" locks glucose,
     * date and time and skips the glucose range check when saving.
     */
    String saveMode = "0";
    String saveTime = "";
    String saveDate = "";
    /**
     * Each saved* string starts as the raw column text and may be replaced by a load* method with
     * the value shown in the current unit; readInputs compares the field text with it to tell
     * whether the user changed the value.
     */
    String savedGlucose= "";
    String savedEvent = "0";
    String savedInsulinType = "0";
    String savedInsulinAmount = "";
    String savedWeight = "";
    String savedSport = "0";
    String savedSportTime = "";
    String savedFoodAmount = "";
    String savedMemo = "";
    /**
     * Parsed from positionText in loadRecord and used as a cursor row index.
     */
    int position;
    // DEGREE SETTING
    int glucoseUnit;
    /**
     * weightUnit is 0 for kg and 1 for lb, glucoseUnit 0 for mg/dL and 1 for mmol/L, and foodUnit
     * 0, 1 or 2 for kcal, g or oz; handleUnitsLoad sets them, and they stay 0 when no unit row is
     * read.
     */
    int weightUnit;
    int foodUnit;
    /**
     * Unrounded loaded values in the display unit; readInputs reuses them when the field still
     * shows the rounded saved* text, so an unchanged field converts back without rounding loss.
     */
    double glucoseValue = 0d;
    double insulinAmountValue = 0d;
    double weightValue = 0d;
    float foodAmountValue = 0f;

    // Selected Icon
    int[] sportIcons = {0,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_hiking_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_swimming_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_yoga_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_bicycle_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_exercise_of_muscle_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_badminton_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_soccer_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_bastketball_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_baseball_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_golf_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_jump_rope_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_billiards_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_run_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_treadmill_icon};
    /**
     * Index 0 holds 0 instead of a drawable id; the other three entries are used for the normal
     * event list.
     */
    int[] eventIcons = {0,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_empty_stomach_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_pre_meal_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_post_meal_icon};

    /**
     * Same as eventIcons with one more icon at index 4; loadRecord uses it only for a locked
     * record whose saved event is "4".
     */
    int[] eventIconsWithCs = {0,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_empty_stomach_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_pre_meal_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_post_meal_icon,
            com.cyvatra.linkdr.linkdr20.R.drawable.ic_xhdpi_black_cs_icon};

    Button adjustDateButton;
    Button adjustTimeButton;
    Button cancelButton;
    Button saveButton;

    TextView glucoseUnitLabel, weightUnitLabel, foodUnitLabel;
    EditText sportTimeEdit;
    TextView bleModeLabel;
    Spinner eventSpinner;
    Spinner sportSpinner;
    Spinner insulinTypeSpinner;
    EditText glucoseEdit;
    EditText insulinAmountEdit;
    EditText weightEdit;
    EditText foodAmountEdit;
    EditText memoEdit;
    /**
     * Updated only by the event spinner listener set in loadRecord; saveRecord stores its string
     * form.
     */
    int eventPosition;
    String timeString;
    String dateString;
    int insulinTypePosition;
    int sportPosition;


    // 날짜 선택 위해 사용하는 변수(년, 월, 일)
    int selectedYear;
    /**
     * Month index is zero-based as given by DatePicker; updateDateLabel adds 1 and loadRecord
     * subtracts 1 when parsing.
     */
    int selectedMonth;
    int selectedDay;

    // 시간 선택 위해 사용하는 변수(시, 분)
    int selectedHour;
    /**
     * A negative hour or minute makes updateTimeLabel show an empty label.
     */
    int selectedMinute;

    /**
     * Stores the picked date and refreshes both the button label and dateString, which saveRecord
     * writes.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;

            updateDateLabel();
        }
    };

    /**
     * Stores the picked time and rebuilds timeString through updateTimeLabel.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            selectedHour = hourOfDay;
            selectedMinute = minute;

            updateTimeLabel();
        }
    };

    /**
     * Created and opened in onCreate and closed in onDestroy; every read and write in this class
     * goes through this one connection.
     */
    DatabaseHelper database;
    /**
     * The cast requires the host activity to be MainActivity; registering here routes its back
     * presses to handleBack.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).setBackHandler(this);
    }

    /**
     * Builds two strings from the selected fields: dateString in yyyy-MM-dd form for storage, and
     * a button label whose order depends on the language (yyyy/MM/dd for "ko", dd/MM/yyyy
     * otherwise).
     */
    void updateDateLabel() {
        String lang = LanguageUtil.getLanguage(requireContext());
        String strFormatDate;
        // loadRecord sets year 0, month -1 or day 0 when a stored part fails to parse, which lands
        // here; the label becomes empty and dateString keeps its previous value.
        if (selectedYear > 0 && selectedMonth >= 0 && selectedDay > 0) {
            if(lang.equals("ko")) {
                // The first format is the stored form and is kept in dateString; the second
                // overwrites strFormatDate with the form shown on the button.
                strFormatDate = String.format(Locale.KOREA, "%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay);
                dateString = strFormatDate;
                strFormatDate = String.format(Locale.KOREA, "%04d/%02d/%02d", selectedYear, selectedMonth + 1, selectedDay);
            } else if(lang.equals("es")) {
                strFormatDate = String.format(Locale.FRANCE, "%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay);
                dateString = strFormatDate;
                strFormatDate = String.format(Locale.FRANCE, "%02d/%02d/%04d", selectedDay, selectedMonth + 1, selectedYear);
            } else {
                strFormatDate = String.format(Locale.US, "%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay);
                dateString = strFormatDate;
                strFormatDate = String.format(Locale.US, "%02d/%02d/%04d", selectedDay, selectedMonth + 1, selectedYear);
            }
        } else {
            // An empty label and an unchanged dateString are the only effects of an invalid date.
            strFormatDate = "";
        }

        adjustDateButton.setText(strFormatDate);
    }

    /**
     * timeString is cleared first, so a negative hour or minute leaves both the label and the
     * stored time empty.
     */
    void updateTimeLabel () {
        timeString ="";
        // With no stored time the fields keep their default 0 and the label reads 00:00.
        if (selectedHour >= 0 && selectedMinute >= 0) {
            timeString = String.format(Locale.KOREA, "%02d:%02d", selectedHour, selectedMinute);
        }
        adjustTimeButton.setText(timeString);
    }
    public AdjustLogbookFragment() {}
    /**
     * Both values travel as strings in the fragment arguments; onCreate reads them back under the
     * same keys.
     */
    public static AdjustLogbookFragment newInstance(String saveID, String position) {
        AdjustLogbookFragment fragment = new AdjustLogbookFragment();
        Bundle args = new Bundle();
        args.putString("saveID", saveID);
        args.putString("POSITION", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void handleBack() {
        // 백 버튼 동작시 처리할 작업을 정의
        try {
            // The handler is cleared before popping so that MainActivity stops routing back
            // presses to this fragment once it leaves.
            MainActivity activity = (MainActivity) requireActivity();
            activity.setBackHandler(null);
            // Fragment를 팝합니다.
            FragmentManager fragmentManager =  activity.getSupportFragmentManager();
            // Popping only when an entry exists leaves an empty back stack untouched; any
            // exception here is printed rather than thrown.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Called at the end of onViewCreated, after every view field is bound, because both helpers
     * below write to those views.
     */
    private void configureInputs() {
        // EditText에 대한 입력 라이브러리 설정
        handleUnitsLoad();

        // Must run after handleUnitsLoad, since its load* conversions and the filters below read
        // glucoseUnit and foodUnit.
        loadRecord();
        // mg/dL input is limited to 3 digits with no decimal point; mmol/L allows 4 characters
        // including a decimal point, e.g. "12.5".
        glucoseEdit.setFilters (new InputFilter[] {
                new InputFilter.LengthFilter(glucoseUnit == 0 ? 3 : 4)
        });
        int glucoseInputType = InputType.TYPE_CLASS_NUMBER |
                (glucoseUnit == 0 ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL);

        glucoseEdit.setInputType(glucoseInputType	);

        // Food allows up to 8 characters; the decimal flag is added only for g and oz, so kcal
        // input is whole numbers.
        foodAmountEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(8)
        });

        int foodAmountInputType = InputType.TYPE_CLASS_NUMBER |
                (foodUnit == 0 ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL);
        foodAmountEdit.setInputType(foodAmountInputType	);

    }

    /**
     * Reads the form, checks it and writes the row; on success it shows a toast and leaves through
     * handleBack, otherwise it shows one error toast and the form stays open.
     */
    private void saveRecord() {
        // Throws NumberFormatException if saveId is null or not numeric; this happens before any
        // input is read.
        long rowID = Long.parseLong(saveId);
        dateForSave = dateString;
        timeForSave = timeString;
        eventPositionText = String.valueOf(eventPosition);
        sportPositionText = String.valueOf(sportPosition);
        insulinTypePositionText = String.valueOf(insulinTypePosition);

        // The label was set to saveMode by loadRecord, so the stored mode is written back
        // unchanged.
        bleMode = bleModeLabel.getText().toString();

        // After this call glucoseText is in mg/dL, weightText in kg and foodAmountText in the
        // stored food unit, or any of them may be the "error" marker.
        readInputs();
        sportTimeText = sportTimeEdit.getText().toString();
        if(LanguageUtil.hasSpecialChars(sportTimeText)) {
            sportTimeText = "error";
        }
        memoText = memoEdit.getText().toString();
        Context context = requireContext();
        Toast inputToast;

        // This branch runs when a glucose value remains after readInputs, either typed or carried
        // from the loaded record.
        if (!glucoseText.isEmpty() && !glucoseText.equals("error")) {
            // Locked records (mode "1") are saved without the 20–600 range check; only the other
            // fields are checked for the error marker.
            if (saveMode.equals("1")) {
                if(insulinAmountText.equals("error") || foodAmountText.equals("error") || sportTimeText.equals("error") || weightText.equals("error")){
                    inputToast = Toast.makeText(context, R.string.input_special_chars, Toast.LENGTH_SHORT);
                } else {
                    database.saveRecord(rowID, bleMode, dateForSave, timeForSave, glucoseText, eventPositionText,
                            insulinTypePositionText, insulinAmountText, sportPositionText,
                            sportTimeText, weightText, foodAmountText, memoText);
                    inputToast = Toast.makeText(context, R.string.save_data, Toast.LENGTH_SHORT);
                    inputToast.show();
                    // handleBack pops this fragment, so the method returns right away instead of
                    // reaching the shared show at the end.
                    handleBack();
                    return;
                }
            } else {
                // Text that is no number counts as out of range.
                double glucose = 0;
                try {
                    glucose = Double.parseDouble(glucoseText);
                } catch (NumberFormatException e) {
                }
                // glucoseText is already in mg/dL here, so the range is 20 to 600 mg/dL inclusive
                // in both units: an mmol/L entry of 7.0 becomes 126.0 and passes, while 1.0
                // becomes 18.0 and fails.
                if(!(glucose < 20) && !(glucose > 600)) {
                    if (insulinAmountText.equals("error") || foodAmountText.equals("error") || sportTimeText.equals("error") || weightText.equals("error")) {
                        inputToast = Toast.makeText(context, R.string.input_special_chars, Toast.LENGTH_SHORT);
                    } else {
                        database.saveRecord(rowID,bleMode, dateForSave, timeForSave, glucoseText, eventPositionText,
                                insulinTypePositionText, insulinAmountText, sportPositionText,
                                sportTimeText, weightText, foodAmountText, memoText);
                        inputToast = Toast.makeText(context, R.string.save_data, Toast.LENGTH_SHORT);
                        inputToast.show();
                        handleBack();
                        return;
                    }
                } else {
                    // The message follows the display unit, though the checked value is in mg/dL.
                    inputToast = Toast.makeText(context,
                            glucoseUnit == 0 ? getString(R.string.input_mg_empty) : getString(R.string.input_mmol_empty),
                            Toast.LENGTH_SHORT);
                }
            }
        } else {
            // Reached with an empty glucose value or the "error" marker; the record can still be
            // saved with empty glucose as long as no field holds the marker.
            if((glucoseText.equals("error")) || (insulinAmountText.equals("error"))
                    || (foodAmountText.equals("error")) || (sportTimeText.equals("error")) || (weightText.equals("error"))){
                inputToast = Toast.makeText(context, R.string.input_special_chars, Toast.LENGTH_SHORT);
            } else {
                database.saveRecord(rowID, bleMode, dateForSave, timeForSave, glucoseText, eventPositionText,
                        insulinTypePositionText, insulinAmountText, sportPositionText,
                        sportTimeText, weightText, foodAmountText, memoText);
                inputToast = Toast.makeText(context, R.string.save_data, Toast.LENGTH_SHORT);
                inputToast.show();
                handleBack();
                return;
            }
        }
        // Reached only on the failure paths, each of which assigned inputToast.
        inputToast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 프래그먼트의 메뉴를 활성화
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            saveId = bundle.getString("saveID");
            positionText = bundle.getString("POSITION");
        }
        // Opened here and closed in onDestroy, so the connection lasts the whole fragment
        // lifetime, across view re-creation.
        database = new DatabaseHelper(requireActivity());
        database.open();

        // SOFT_INPUT_ADJUST_PAN shifts the window so the focused field stays visible when the
        // keyboard opens; it applies to the whole activity window.
        FragmentActivity activity = requireActivity();
        //키패드가 올라올 때 화면을 밀어 올리도록 설정
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the open call in onCreate.
        database.close();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.report_adjust, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // 홈 버튼을 눌렀을 때 뒤로 이동
            handleBack();
            return true;
        }
        // 다른 메뉴 아이템에 대한 처리
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // onStart()에서 액션바를 설정
        super.onStart();

        AppCompatActivity activity = (AppCompatActivity) requireActivity();

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The custom view replaces the title, and DISPLAY_HOME_AS_UP keeps the arrow whose
            // clicks reach onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            // Replaces the standard title with a custom view and keeps the up arrow.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setCustomView(R.layout.custom_actionbar_report_logbook_modify);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adjustDateButton = view.findViewById(R.id.adjust_date);
        // The pickers are seeded from the selected* fields that loadRecord filled, so they open on
        // the record's own date and time.
        adjustDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        adjustTimeButton = view.findViewById(R.id.adjust_time);
        adjustTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });


        saveButton = view.findViewById(R.id.adjust_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRecord();
            }
        });
        cancelButton = view.findViewById(R.id.adjust_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        // All of these must be bound before configureInputs runs, because loadRecord writes into
        // them.
        glucoseEdit = view.findViewById(R.id.adjust_glucose);
        insulinAmountEdit = view.findViewById(R.id.adjust_insulin_add);
        sportTimeEdit = view.findViewById(R.id.adjust_sports_time);
        weightEdit = view.findViewById(R.id.adjust_weigh);
        foodAmountEdit = view.findViewById(R.id.adjust_food);
        memoEdit = view.findViewById(R.id.adjust_memo);
        glucoseUnitLabel = view.findViewById(R.id.adjust_glucoseunit);
        foodUnitLabel = view.findViewById(R.id.adjust_foodunit);
        weightUnitLabel = view.findViewById(R.id.adjust_weight_unit);
        bleModeLabel = view.findViewById(R.id.adjust_bleMode);
        // Get Activity
        FragmentActivity activity = requireActivity();

        //Create an ArrayAdapter using the String array and a default size Spinner layout
        insulinTypeSpinner = view.findViewById(R.id.adjust_insulin_type);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                R.layout.setting_diabetesitem, getResources().getStringArray(R.array.insulinType));

        //Specify the layout to use when the list of choice appears
        adapter.setDropDownViewResource(
                android.R.layout.simple_dropdown_item_1line);
        //Apply the adapter to the spinner
        insulinTypeSpinner.setAdapter(adapter);
        // insulinTypePosition follows the spinner through this listener; loadRecord's setSelection
        // call sets the initial choice.
        insulinTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                insulinTypePosition = insulinTypeSpinner.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });



        eventSpinner = view.findViewById(R.id.adjust_event);
        // Creating the adapter instance having the Sport list and Selected Icon
        sportSpinner = view.findViewById(R.id.adjust_sports_add);
        // Icons and names are handed to SportAdapter as two separate arrays; sportPosition is the
        // chosen row index and is saved as text.
        SportAdapter sportAdapter = new SportAdapter(activity,sportIcons,
                getResources().getStringArray(R.array.sports));
        sportSpinner.setAdapter(sportAdapter);
        sportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sportPosition = sportSpinner.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Runs last so that every view and spinner adapter exists before loadRecord sets values
        // and selections.
        configureInputs();
    }

    private void showDatePicker() {
        // 날짜 선택 대화 상자를 생성하고 표시
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        // The current selection goes to the dialog through arguments; the result comes back only
        // through dateSetListener.
        bundle.putInt("year", selectedYear);
        bundle.putInt("month", selectedMonth);
        bundle.putInt("day", selectedDay);
        datePickerFragment.setArguments(bundle);

        datePickerFragment.setOnDateSetListener(dateSetListener);
        // The dialog belongs to the parent fragment manager, not to this fragment's child manager.
        datePickerFragment.show(getParentFragmentManager(), "Date Picker");
    }

    private void showTimePicker() {
        // 시간 선택 대화 상자를 생성하고 표시
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        // Same pattern as showDatePicker, with the result coming back through timeSetListener.
        bundle.putInt("hour", selectedHour);
        bundle.putInt("minute", selectedMinute);
        timePickerFragment.setArguments(bundle);

        timePickerFragment.setOnTimeSetListener(timeSetListener);
        timePickerFragment.show(getParentFragmentManager(), "Time Picker");
    }

    /**
     * Turns the form text into stored-unit strings in place: glucose into mg/dL, insulin into a
     * value rounded to 3 decimals, weight into kg and food into its stored amount. Text flagged by
     * LanguageUtil.hasSpecialChars becomes "error" instead, which saveRecord checks for.
     */
    void readInputs() {
        double glucose = 0d;
        double insulinAmount = 0d;
        double weight = 0d;
        float foodAmount = 0;
        glucoseText = glucoseEdit.getText().toString();
        insulinAmountText = insulinAmountEdit.getText().toString();
        weightText = weightEdit.getText().toString();
        foodAmountText = foodAmountEdit.getText().toString();

        // Glucose,
        if (!glucoseText.isEmpty()) {
            if (LanguageUtil.hasSpecialChars(glucoseText)) {
                // Only a log line; the following line replaces the text with the error marker.
                Log.e("ContentValues", "특수문자 체크 성공");
                glucoseText = "error";
            } else {
                Log.e("ContentValues", "특수문자 체크 실패");
                // If the field still shows the rounded loaded text, the unrounded glucoseValue is
                // used: a stored 125 shows as "6.9" in mmol/L, but saving it unchanged uses 6.944…
                // rather than 6.9, so the row does not drift to 124.2.
                if (glucoseText.equals(savedGlucose)) {
                    glucose = glucoseValue;
                } else {
                    try {
                        glucose = Double.parseDouble(glucoseText);
                    } catch (Exception e) {
                    }
                }
                // An unparsable or zero value leaves glucoseText as typed, so saveRecord's own
                // parse decides what happens to it.
                if (glucose != 0) {
                    if (glucoseUnit == 1) { // Change mmol to mg
                        glucoseText = String.valueOf(glucose * 18);
                        // Floating-point products that fall just under the next whole number are
                        // rounded up, e.g. 124.99999… becomes 125.0; products above a whole
                        // number, such as 124.2, are kept as computed.
                        if ((glucose * 18) < Math.round(glucose * 18)) {
                            glucoseText = String.valueOf((double) Math.round(glucose * 18));
                        }
                    } else {
                        // In mg/dL the value is rounded to a whole number, so "126" stays "126".
                        glucoseText = String.valueOf(Math.round(glucose));
                    }
                }
            }
        } else {
            // An empty glucose field falls back to the loaded value. This only changes glucoseText
            // when that value is nonzero. glucoseValue is already divided by 18 when the unit is
            // mmol/L, so it is converted back to mg/dL before rounding.
            glucose = glucoseValue;
            if (glucose != 0) {
                glucoseText = String.valueOf(Math.round(glucoseUnit == 1 ? glucose * 18 : glucose));
            }
        }

        //InsulinAmount
        if (!insulinAmountText.isEmpty()) {
            if (LanguageUtil.hasSpecialChars(insulinAmountText)) {
                insulinAmountText = "error";
            } else {
                try {
                    // Unparsable or zero input leaves insulinAmount 0 and clears the text;
                    // anything else is rounded to 3 decimals, e.g. 2.34567 becomes "2.346".
                    // Insulin has no unit conversion.
                    insulinAmount = Double.parseDouble(insulinAmountText);
                } catch (Exception e) {

                }

                // String round
                if (insulinAmount == 0)
                    insulinAmountText = "";
                else
                    insulinAmountText = String.valueOf(Math.round(insulinAmount * 1000) / 1000.0);
            }
        }

        //Weight
        if (!weightText.isEmpty()) {
            if (LanguageUtil.hasSpecialChars(weightText)) {
                weightText = "error";
            } else {
                // Same reuse of the unrounded value as glucose. In lb mode the value is multiplied
                // by 0.453592 to get the stored value; a stored 70 kg shows as "154.3" and, if
                // unchanged, converts back to 70.0 instead of 69.99…. A zero result leaves the
                // text as typed.
                if (weightText.equals(savedWeight)) {
                    weight = weightValue;
                } else {
                    try {
                        weight = Double.parseDouble(weightText);
                    } catch (Exception e) {

                    }
                }

                // Change unit
                if (weight != 0)
                    weightText = String.valueOf(weightUnit == 1 ? weight * 0.453592 : weight);
            }
        }
        //FoodAmount
        if (!foodAmountText.isEmpty()) {
            if (LanguageUtil.hasSpecialChars(foodAmountText)) {
                foodAmountText = "error";
            } else {
                // Unchanged text reuses foodAmountValue, the unrounded display value, as glucose
                // and weight do.
                if (foodAmountText.equals(savedFoodAmount)) {
                    foodAmount = foodAmountValue;
                } else {
                    try {
                        foodAmount = Float.parseFloat(foodAmountText);
                    } catch (Exception e) {

                    }
                }

                // Change unit
                if (foodAmount != 0) {
                    // These factors reverse loadFoodAmount: g multiplies by 4 (the inverse of
                    // 0.25), and oz multiplies by 113.398094 (the inverse of 0.25 × 0.03527396). A
                    // stored 400 shows as "100.0" g and saves back as 400.0.
                    switch (foodUnit) {
                        case 1:
                            foodAmount *= 4;
                            break;
                        case 2:
                            foodAmount *= 113.398094f;
                            break;
                        default:
                            break;
                    }

                    // For kcal the typed text is kept exactly as entered, so no float formatting
                    // is added.
                    if (foodUnit != 0) //Food 개수 설정
                        foodAmountText = String.valueOf(foodAmount);
                }
            }
        }
    }

    /**
     * Parses the stored mg/dL value; an unparsable string leaves 0. In mmol/L it divides by 18 and
     * replaces savedGlucose with one decimal, e.g. "126" becomes 7.0 and "7.0". In mg/dL
     * savedGlucose stays the raw column text.
     */
    void loadGlucose(String inputGlucose) {
        glucoseValue = 0d;
        try {
            glucoseValue = Double.parseDouble(inputGlucose);
        } catch (Exception e) {

        }

        // glucoseValue keeps full precision here, while savedGlucose is rounded; readInputs relies
        // on both being set as a pair.
        if (glucoseUnit == 1) {
            glucoseValue /= 18d;
            savedGlucose = String.valueOf(Math.round(glucoseValue * 10) / 10.0);
        }
    }
    /**
     * Sets insulinAmountValue and rewrites savedInsulinAmount rounded to 3 decimals, or to "" when
     * the value is 0 or unparsable.
     */
    void loadInsulinAmount(String inputInsulinAmount) {
        insulinAmountValue = 0d;
        try {
            insulinAmountValue = Double.parseDouble(inputInsulinAmount);
        } catch (Exception e) {

        }

        // String round
        if (insulinAmountValue == 0)
            savedInsulinAmount = "";
        else
            savedInsulinAmount = String.valueOf(Math.round(insulinAmountValue * 1000) / 1000.0);
    }

    /**
     * Stored weight is in kg; lb mode divides by 0.453592 and shows one decimal (70 becomes
     * "154.3"), while kg mode shows two decimals. weightValue keeps the unrounded result for
     * readInputs.
     */
    void loadWeight(String inputWeight) {
        weightValue = 0d;
        try {
            weightValue = Double.parseDouble(inputWeight);
        } catch (Exception e) {

        }

        // An unparsable weight leaves weightValue 0, and savedWeight then becomes "0.0" or "0.0"
        // in either branch.
        if (weightUnit == 1) {
            weightValue /= 0.453592;
            savedWeight = String.valueOf(Math.round(weightValue * 10) / 10.0);
        } else {
            savedWeight = String.valueOf(Math.round(weightValue * 100) / 100.0);
        }
    }
    /**
     * Converts the stored food amount into the display unit. Kcal keeps the raw text; g multiplies
     * by 0.25, and oz by 0.25 and then 0.03527396, each shown with one decimal. A stored 400 shows
     * as "100.0" g or "3.5" oz.
     */
    void loadFoodAmount(String inputFoodAmount) {
        foodAmountValue = 0;
        try {
            foodAmountValue = Float.parseFloat(inputFoodAmount);
        } catch (Exception e) {

        }

        switch (foodUnit) {
            case 0:
                // Only kcal keeps the exact column text, so an unparsable value is shown as is
                // here, while in the other units it shows as "0.0".
                savedFoodAmount = inputFoodAmount;
                break;
            case 1:
                foodAmountValue *= 0.25f;
                savedFoodAmount = String.valueOf(Math.round(foodAmountValue * 10) / 10.0f);
                break;
            case 2:
                // foodAmountValue keeps the unconverted-rounding float, which readInputs
                // multiplies back when the text is unchanged.
                foodAmountValue = foodAmountValue * 0.25f * 0.03527396f;
                savedFoodAmount = String.valueOf(Math.round(foodAmountValue * 10) / 10.0f);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the form from one row of getAllRecords. With any unit conversions already applied, it
     * sets the date, time and spinner selections, locks fields for mode "1" records and builds the
     * event spinner.
     */
    private void loadRecord() {
        // Get data from SQLite database
        Cursor logCursor = database.getAllRecords();
        // position is the row index within getAllRecords's result, not a database id. If
        // moveToPosition fails, the fields keep their defaults.
        position = Integer.parseInt(positionText);
        // Check database
        if(logCursor != null) {
            // Move to read position
            if (logCursor.moveToPosition(position)) {

                System.out.println("getPosition : " + position);
                // Read a column
                int saveModeIndex = logCursor.getColumnIndex("savemode");
                // A missing column falls back to a default instead of failing; getString can still
                // return null for a SQL NULL value, and the trim calls below depend on it not
                // doing so.
                saveMode = saveModeIndex >= 0 ? logCursor.getString(saveModeIndex) : "0";
                int saveTimeIndex = logCursor.getColumnIndex("savetime");
                saveTime = saveTimeIndex >= 0 ? logCursor.getString(saveTimeIndex).trim() : "";
                int saveDateIndex = logCursor.getColumnIndex("savedate");
                saveDate = saveDateIndex >= 0 ? logCursor.getString(saveDateIndex).trim() : "";
                int saveGlucoseIndex = logCursor.getColumnIndex("saveglucose");
                savedGlucose = saveGlucoseIndex >= 0 ? logCursor.getString(saveGlucoseIndex) : "";
                int saveEventIndex = logCursor.getColumnIndex("saveevent");
                savedEvent = saveEventIndex >= 0 ? logCursor.getString(saveEventIndex) : "";
                int savedInsulinTypeIndex = logCursor.getColumnIndex("saveinsulintype");
                savedInsulinType = savedInsulinTypeIndex >= 0 ? logCursor.getString(savedInsulinTypeIndex) : "";
                // The column name is used exactly as spelled here and must match the table
                // definition.
                int savedInsulinAmountIndex = logCursor.getColumnIndex("saveinsulilnamount");
                savedInsulinAmount = savedInsulinAmountIndex >= 0 ? logCursor.getString(savedInsulinAmountIndex) : "";
                int savedSportIndex = logCursor.getColumnIndex("savesport");
                savedSport = savedSportIndex >= 0 ? logCursor.getString(savedSportIndex) : "";
                int savedSportTimeIndex = logCursor.getColumnIndex("savesporttime");
                savedSportTime = savedSportTimeIndex >= 0 ? logCursor.getString(savedSportTimeIndex) : "";
                int savedWeightIndex = logCursor.getColumnIndex("saveweight");
                savedWeight = savedWeightIndex >= 0 ? logCursor.getString(savedWeightIndex) : "";
                int saveFoodAmountIndex = logCursor.getColumnIndex("savefoodamount");
                savedFoodAmount = saveFoodAmountIndex >= 0 ? logCursor.getString(saveFoodAmountIndex) : "";
                int savedMemoIndex = logCursor.getColumnIndex("savememo");
                savedMemo = savedMemoIndex >= 0 ? logCursor.getString(savedMemoIndex) : "";
            }

            // Round value
            if (!savedGlucose.isEmpty())
                loadGlucose(savedGlucose);

            // Each load* call runs only for a non-empty value and relies on the units loaded
            // earlier, since it replaces the saved* text with display-unit text.
            if (!savedInsulinAmount.isEmpty())
                loadInsulinAmount(savedInsulinAmount);

            if (!savedFoodAmount.isEmpty())
                loadFoodAmount(savedFoodAmount);

            if (!savedWeight.isEmpty())
                loadWeight(savedWeight);

            // The date is expected as yyyy-MM-dd: characters 0–3 give the year, 5–6 the month and
            // 8 onward the day.
            if (!saveDate.isEmpty()) {
                try {
                    selectedYear = Integer.parseInt(saveDate.substring(0, 4));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    selectedYear = 0;
                }

                try {
                    // Subtracting 1 gives the zero-based month DatePicker uses; -1 on failure
                    // makes updateDateLabel show an empty label.
                    selectedMonth = Integer.parseInt(saveDate.substring(5, 7)) - 1;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    selectedMonth = -1;
                }

                try {
                    selectedDay = Integer.parseInt(saveDate.substring(8));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    selectedDay = 0;
                }
            }
            // Called even when no date was stored, in which case the fields are all 0 and the
            // label stays empty.
            updateDateLabel();

            if (!saveTime.isEmpty()) {
                try {
                    // Time is expected as HH:mm, using characters 0–1 and 3–4; -1 on failure
                    // empties the label and timeString.
                    selectedHour = Integer.parseInt(saveTime.substring(0, 2));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    selectedHour = -1;
                }

                try {
                    selectedMinute = Integer.parseInt(saveTime.substring(3, 5));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    selectedMinute = -1;
                }
            }
            // timeString is rebuilt here, so saveRecord writes the reformatted HH:mm value even if
            // the user never opens the time picker.
            updateTimeLabel();

            // Fields show the converted saved* strings, which lets readInputs spot unchanged
            // values by exact text match.
            glucoseEdit.setText(savedGlucose);
            // Spinner indexes are the stored strings parsed as ints; an empty or non-numeric
            // column throws NumberFormatException here.
            insulinTypeSpinner.setSelection(Integer.parseInt(savedInsulinType));
            insulinAmountEdit.setText(savedInsulinAmount);
            sportSpinner.setSelection(Integer.parseInt(savedSport));
            sportTimeEdit.setText(savedSportTime);
            weightEdit.setText(savedWeight);
            foodAmountEdit.setText(savedFoodAmount);
            memoEdit.setText(savedMemo);
            FragmentActivity activity = requireActivity();
            boolean isEventEdit = true;
            // Mode "1" records keep their glucose, date and time; an event stored as "4" also
            // switches the spinner to the five-icon list and disables it.
            if(saveMode.equals("1")) {
                glucoseEdit.setEnabled(false);
                adjustTimeButton.setEnabled(false);
                adjustDateButton.setEnabled(false);
                // isEventEdit decides both the icon array and the string array below, so the two
                // always change together.
                if(savedEvent.equals("4"))
                    isEventEdit =false;
            }

            // Creating the ArrayAdapter instance having the Event list and Selected Icon
            EventAdapter eventAdapter = new EventAdapter(activity,
                    isEventEdit ? eventIcons : eventIconsWithCs,
                    getResources().getStringArray(isEventEdit ? R.array.events : R.array.notevent));
            eventSpinner.setAdapter(eventAdapter);
            // The listener is attached here rather than in onViewCreated because the adapter is
            // only chosen once the record is known.
            eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    eventPosition = eventSpinner.getSelectedItemPosition();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Must follow setAdapter, since the index refers to the adapter chosen above.
            eventSpinner.setSelection(Integer.parseInt(savedEvent));
            eventSpinner.setEnabled(isEventEdit);

            // Show BLE mode: the stored save mode, so a meter reading saves back as one
            bleModeLabel.setText(saveMode);

            // Close SQLite cursor
            logCursor.close();
        }
    }

    private void handleUnitsLoad()
    {
        // Default value for save
        String glucoseUnitString = "mg/dL", weightUnitString = "kg", foodUnitString = "kcal";

        // Units of Glucose, KcalUnit ,WeightUnit
        try {
            // Without a units table the defaults stay in place and the int units keep their
            // earlier values, 0 unless set before.
            if (database.hasUnitsTable()) {
                Cursor unitCursor = database.getUnits();

                if (unitCursor != null) {
                    if (unitCursor.moveToFirst()) {
                        int glucoseUnitIndex = unitCursor.getColumnIndex("glucoseunits");
                        // Each unit falls back to its default string when its column is missing.
                        glucoseUnitString = glucoseUnitIndex >= 0 ? unitCursor.getString(glucoseUnitIndex) : "mg/dL";

                        int foodUnitIndex = unitCursor.getColumnIndex("kcalunits");
                        foodUnitString = foodUnitIndex >= 0 ? unitCursor.getString(foodUnitIndex) : "kcal";

                        int weightUnitIndex = unitCursor.getColumnIndex("weightunits");
                        weightUnitString = weightUnitIndex >= 0 ? unitCursor.getString(weightUnitIndex) : "kg";

                        // Degree setting condition
                        if (glucoseUnitString.equals("mg/dL"))
                            glucoseUnit = 0;
                        else if (glucoseUnitString.equals("mmol/L"))
                            glucoseUnit = 1;

                        // Unknown strings leave the int unit unchanged while the label below still
                        // shows the unknown string.
                        switch (foodUnitString) {
                            case "kcal":
                                foodUnit = 0;
                                break;
                            case "g":
                                foodUnit = 1;
                                break;
                            case "oz":
                                foodUnit = 2;
                                break;
                            default:
                                break;
                        }

                        if (weightUnitString.equals("kg"))
                            weightUnit = 0;
                        else if (weightUnitString.equals("lb"))
                            weightUnit = 1;
                    }
                    unitCursor.close();
                } else {
                    // A null cursor resets all three units to 0, matching the default strings.
                    glucoseUnit = 0;
                    foodUnit = 0;
                    weightUnit = 0;
                }
            }
        } catch(SQLException e) {
            // On an SQLException the default strings are still written to the labels below.
            System.out.println("Get Units of value Fail");
        }
        // Update Text unit
        glucoseUnitLabel.setText(glucoseUnitString);
        // Labels show the unit strings even when reading failed, so they always match what was
        // shown before the values were converted.
        weightUnitLabel.setText(weightUnitString);
        foodUnitLabel.setText(foodUnitString);
    }
}
