/*
 * Shows an information settings screen whose five buttons each open a different sub-screen
 * fragment through MainActivity.showFragment, all with the same extra arguments. The fragment
 * registers itself as MainActivity's back handler on attach and again on every resume. Up or back
 * closes it by clearing that handler and popping the back stack.
 */
package com.cyvatra.linkdr.linkdr20;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class InfoSettingFragment extends Fragment implements MainActivity.BackHandler {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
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
     * Registers again on each resume because a sub-screen such as LicenseAgreementFragment or
     * NoticeFragment sets itself as handler on attach and clears the handler when it closes,
     * leaving none once this screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Sets the custom action bar view for this screen each time it resumes.
        MainActivity act = (MainActivity) requireActivity();
        act.setBackHandler(this);
        ActionBar actionBar = act.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setCustomView(R.layout.custom_actionbar_settings_info);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.setting_info, container, false);

        // Each click creates a new fragment instance; the arguments false, "settingInfo" and 3 are
        // the same for every button.
        Button licenseAgreementButton = view.findViewById(R.id.button_licenseAgreement);
        licenseAgreementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity act = (MainActivity) requireActivity();
                act.showFragment(new LicenseAgreementFragment(), false,
                        "settingInfo", 3);
            }
        });

        Button privacyButton = view.findViewById(R.id.button_InfoPrivacy);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity act = (MainActivity) requireActivity();
                act.showFragment(new SettingInfoPrivacyFragment(), false,
                        "settingInfo", 3);
            }
        });

        Button openLicenseButton = view.findViewById(R.id.button_InfoOpenlicense);
        openLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity act = (MainActivity) requireActivity();
                act.showFragment(new SettingInfoOpenLicenseFragment(), false,
                        "settingInfo", 3);
            }
        });

        Button noticeButton = view.findViewById(R.id.button_InfoNotice);
        noticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity act = (MainActivity) requireActivity();
                act.showFragment(new NoticeFragment(), false,
                        "settingInfo", 3);
            }
        });

        Button versionButton = view.findViewById(R.id.button_InfoVersion);
        versionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity act = (MainActivity) requireActivity();
                act.showFragment(new VersionInfoFragment(), false,
                        "settingInfo", 3);
            }
        });

        return view;
    }

    /**
     * Clears the back handler before popping the back stack; any exception, for example when no
     * activity is attached, is caught and ignored.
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
        }catch (Exception e) {
        }
    }

    /**
     * The host must be a MainActivity, or this cast throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).setBackHandler(this);
    }
}
