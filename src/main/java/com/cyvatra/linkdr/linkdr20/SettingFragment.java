/*
 * Shows the settings menu: it inflates a layout of six buttons, and each one asks the hosting
 * MainActivity to show a different settings fragment through showFragment, with the same last
 * three arguments every time. While the fragment is started, the support action bar shows a
 * settings custom view with no up arrow. On attach it clears MainActivity's back handler, and
 * handleBack clears it again. The host must be a MainActivity, because onAttach and every click
 * handler cast to it.
 */
package com.cyvatra.linkdr.linkdr20;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class SettingFragment extends Fragment implements MainActivity.BackHandler{

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }
    @Override
    public void onStart() {
        super.onStart();
        // requireActivity throws IllegalStateException when the fragment is not attached, and the
        // cast assumes an AppCompatActivity host.
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            // setDisplayOptions with a single flag replaces every display option, so only the
            // custom view shows and the title and up arrow stay hidden, whatever the two calls
            // above set.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.custom_actionbar_settings);
        }
    }
    @Override
    public void handleBack() {
        try{
            // This only clears the back handler and does not pop the back stack itself.
            MainActivity activity = (MainActivity) requireActivity();
            activity.setBackHandler(null);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is MainActivity, and passing null
        // replaces whatever handler was registered before.
        MainActivity activity = (MainActivity) context;

        activity.setBackHandler(null);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.include_setting,
                container,
                false);
        // Each listener builds a new fragment per click, so repeated taps create fresh screens.
        Button settingPersonalButton = rootView.findViewById(R.id.btn_setting_personal);
        settingPersonalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).showFragment(new PersonalSettingsFragment(),false, "settingMain",3);
            }
        });

        Button settingGlucoseButton = rootView.findViewById(R.id.btn_setting_glucose);
        settingGlucoseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).showFragment(new GoalSettingFragment(),false, "settingMain",3);
            }
        });
        Button settingUnitButton = rootView.findViewById(R.id.btn_setting_unit);
        settingUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).showFragment(new UnitSettingsFragment(),false, "settingMain",3);
            }
        });
        Button settingInstructionButton = rootView.findViewById(R.id.btn_setting_instructions);
        settingInstructionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).showFragment(new InstructionsFragment(),false, "settingMain",3);
            }
        });

        Button settingInsulinButton = rootView.findViewById(R.id.btn_setting_insulin);
        settingInsulinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).showFragment(new InsulinSettingFragment(),false, "settingMain",3);
            }
        });
        Button settingInfoButton = rootView.findViewById(R.id.btn_setting_info);
        settingInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).showFragment(new InfoSettingFragment(),false, "settingMain",3);
            }
        });
        return rootView;
    }

}
