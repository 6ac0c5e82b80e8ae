/*
 * Lets the user choose glucose, carb and weight units with three radio groups and stores them as a
 * single row through DatabaseHelper. A checked radio only changes the matching string field,
 * through onCheckedChanged. loadUnitSettings copies the stored row into those fields and checks
 * the matching radios, while saveUnits writes the fields back and then leaves through handleBack.
 * The helper must be opened in onCreateView before onViewCreated and onResume load settings, and
 * it is closed in onDestroyView.
 */
package com.cyvatra.linkdr.linkdr20;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvatra.linkdr.linkdr20.common.DatabaseHelper;

/**
 * Screen for picking the glucose, carb and weight units. It keeps them in DatabaseHelper and hands
 * back-press handling to MainActivity while attached.
 */
public class UnitSettingsFragment extends Fragment implements MainActivity.BackHandler, RadioGroup.OnCheckedChangeListener {

    private DatabaseHelper unitDatabase;

    /**
     * These are the defaults used when no row exists yet, and they are what the first load
     * inserts.
     */
    String glucoseUnit = "mg/dL";
    String weightUnit = "kg";
    String carbUnit = "kcal";

    RadioButton mmolRadio, mgRadio;
    RadioGroup glucoseGroup, weightGroup, carbsGroup;
    RadioButton ozRadio, gRadio, kcalRadio, kgRadio, lbRadio;

    Button resetButton ,cancelButton, saveButton;

    /**
     * Reads the first row of the units table, copying each column it finds and an empty string for
     * a missing one. If the table is empty, it stores the current fields as the row instead. It
     * then checks the radio that matches each field: a stored row of mmol/L, g and lb checks
     * mmolRadio, gRadio and lbRadio. A value that matches none, such as the empty string, checks
     * nothing in that group, and the field keeps that value.
     */
    private void loadUnitSettings(){
        if(unitDatabase.isOpen()){
            if (unitDatabase.getUnitsCount() != 0) {

                Cursor cursor = unitDatabase.getUnits();

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int glucoseIndex = cursor.getColumnIndex("glucoseunits");
                        glucoseUnit = glucoseIndex >= 0 ? cursor.getString(glucoseIndex) : "";

                        int carbIndex = cursor.getColumnIndex("kcalunits");
                        carbUnit = carbIndex >= 0 ? cursor.getString(carbIndex) : "";

                        int weightIndex = cursor.getColumnIndex("weightunits");
                        weightUnit = weightIndex >= 0 ? cursor.getString(weightIndex) : "";
                    }
                    cursor.close();
                }
            }else if (unitDatabase.getUnitsCount() == 0) {
                unitDatabase.insertUnits(glucoseUnit, carbUnit, weightUnit);
            }
            if (glucoseUnit.equals("mg/dL")) {
                glucoseUnit = "mg/dL";
                mgRadio.setChecked(true);
            }else if (glucoseUnit.equals("mmol/L")) {
                glucoseUnit = "mmol/L";
                mmolRadio.setChecked(true);
            }
            if (carbUnit.equals("kcal")){
                carbUnit = "kcal";
                kcalRadio.setChecked(true);
            }else if(carbUnit.equals("g")){
                carbUnit = "g" ;
                gRadio.setChecked(true);
            }else if (carbUnit.equals("oz")){
                carbUnit = "oz";
                ozRadio.setChecked(true);
            }
            if (weightUnit.equals("kg")){
                weightUnit = "kg";
                kgRadio.setChecked(true);
            }else if(weightUnit.equals("lb")){
                weightUnit = "lb";
                lbRadio.setChecked(true);
            }
        }else{
            // With the database closed, the default radios are checked. The group listener then
            // sets a field only where that check changes the group's selection.
            mgRadio.setChecked(true);
            kgRadio.setChecked(true);
            kcalRadio.setChecked(true);
        }
        System.out.println("stringGlu : " + glucoseUnit + " stringCarb : " + carbUnit + " stringWeight : " + weightUnit);
    }

    /**
     * Changes only the fields and radios; nothing is stored until Save is pressed.
     */
    private void resetToDefaults(){
        glucoseUnit = "mg/dL";
        weightUnit = "kg";
        carbUnit = "kcal";
        mgRadio.setChecked(true);
        kgRadio.setChecked(true);
        kcalRadio.setChecked(true);
    }

    private void saveUnits(){

        // Row id passed to updateUnits when a units row already exists.
        long id = 1;

        // Both branches run the same insert-or-update, so the result does not depend on isOpen().
        if (unitDatabase.isOpen()){
            if (unitDatabase.getUnitsCount() == 0){
                if(unitDatabase.getUnitsCount() == 0){
                    unitDatabase.insertUnits(glucoseUnit,carbUnit,weightUnit);
                }
            }else{
                unitDatabase.updateUnits(id, glucoseUnit,carbUnit,weightUnit);
            }
        }else {
            if (unitDatabase.getUnitsCount() == 0) {
                if (unitDatabase.getUnitsCount() == 0) {
                    unitDatabase.insertUnits(glucoseUnit, carbUnit, weightUnit);
                }
            } else {
                unitDatabase.updateUnits(id,glucoseUnit, carbUnit, weightUnit);
            }
        }
        Toast.makeText(requireActivity(), R.string.save_unit, Toast.LENGTH_SHORT).show();

        // Leaving after a save pops this screen, so the stored values are what the next visit
        // loads.
        handleBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled in onResume. It leaves the same way as Cancel,
        // without saving.
        if (item.getItemId() == android.R.id.home) {
            handleBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        // Loading again on resume replaces any unsaved radio choices with the stored values, for
        // example when the app returns from the background.
        loadUnitSettings();

        super.onResume();

        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Because DISPLAY_SHOW_TITLE is left out of these flags, only the custom view and the
            // Up arrow show.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setCustomView(R.layout.custom_actionbar_settings_unit);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadUnitSettings();
    }

    @Override
    public void handleBack() {
        // Clears the activity's back handler first, so later back presses are no longer routed
        // here, then pops this screen only if the back stack has an entry. requireActivity throws
        // IllegalStateException when the fragment is detached; that exception and a failed cast to
        // MainActivity are both caught and printed.
        try {
            MainActivity activity = (MainActivity) requireActivity();

            activity.setBackHandler(null);

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {

                fragmentManager.popBackStack();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // One listener serves all three groups. Each radio id belongs to one group, so a check
        // changes only that group's field, and an id not listed leaves every field as it was.
        switch (checkedId){
            case R.id.radio_mg:
                glucoseUnit = "mg/dL";
                break;
            case R.id.radio_mmol:
                glucoseUnit = "mmol/L";
                break;
            case R.id.radio_Kcal:
                carbUnit = "kcal";
                break;
            case R.id.radio_g:
                carbUnit = "g";
                break;
            case R.id.radio_oz:
                carbUnit = "oz";
                break;
            case R.id.radio_kg:
                weightUnit = "kg";
                break;
            case R.id.radio_lb:
                weightUnit = "lb";
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        // Registers this fragment as MainActivity's back handler as soon as it is attached, and
        // the cast fails if another activity hosts it. handleBack undoes the registration.
        super.onAttach(context);
        ((MainActivity)context).setBackHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for options-menu callbacks, so the Up button reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.setting_units, container, false);

        // The database is opened each time the view is created and closed in onDestroyView. This
        // must run before onResume or onViewCreated call loadUnitSettings.
        unitDatabase = new DatabaseHelper(requireActivity());
        unitDatabase.open();
        // Tables are created each time the view is created, before any read or write on this
        // screen.
        unitDatabase.createTables();

        glucoseGroup = (RadioGroup) view.findViewById(R.id.radiogroup_glucose);
        mmolRadio = (RadioButton) view.findViewById(R.id.radio_mmol);
        mgRadio = (RadioButton) view.findViewById(R.id.radio_mg);
        // Listeners are attached before loadUnitSettings runs, so its setChecked calls also pass
        // through onCheckedChanged.
        glucoseGroup.setOnCheckedChangeListener(this);

        weightGroup = (RadioGroup) view.findViewById(R.id.radiogroup_weight);
        kgRadio = (RadioButton) view.findViewById(R.id.radio_kg);
        lbRadio = (RadioButton) view.findViewById(R.id.radio_lb);
        weightGroup.setOnCheckedChangeListener(this);

        carbsGroup = (RadioGroup) view.findViewById(R.id.radiogroup_carbs) ;
        kcalRadio = (RadioButton) view.findViewById(R.id.radio_Kcal);
        gRadio = (RadioButton) view.findViewById(R.id.radio_g);
        ozRadio = (RadioButton) view.findViewById(R.id.radio_oz);
        carbsGroup.setOnCheckedChangeListener(this);

        resetButton = view.findViewById(R.id.button_unit_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetToDefaults();
            }
        });

        cancelButton = view.findViewById(R.id.button_unit_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        saveButton = view.findViewById(R.id.button_unit_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUnits();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the helper opened in onCreateView; the next view creation opens a new one.
        unitDatabase.close();
    }
}
