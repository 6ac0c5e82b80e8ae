/*
 * Shows the license agreement in a layout chosen by the language that LanguageUtil reports, under
 * its own custom action bar view. It registers as MainActivity's back handler on attach, and on Up
 * or back it clears that handler and pops the back stack.
 */
package com.cyvatra.linkdr.linkdr20;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvatra.linkdr.linkdr20.common.LanguageUtil;

public class LicenseAgreementFragment extends Fragment implements MainActivity.BackHandler {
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

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity act = (AppCompatActivity) requireActivity();
        ActionBar actionBar = act.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setCustomView(R.layout.custom_actionbar_settings_info_license);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // The codes "ko" and "es" pick their own layouts; any other code falls back to the default
        // layout.
        String language = LanguageUtil.getLanguage(requireContext());
        int layoutResId = R.layout.setting_info_licenseagreement;
        if (language.equals("ko"))
            layoutResId = R.layout.setting_info_licenseagreement_ko;
        else if (language.equals("es"))
            layoutResId = R.layout.setting_info_licenseagreement_es;

        ViewGroup view = (ViewGroup) inflater.inflate(layoutResId, container, false);
        return view;
    }

    /**
     * Clears the back handler before popping; exceptions are caught and ignored, so a call while
     * detached returns quietly.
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
     * The host must be a MainActivity; any other host makes this cast throw.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).setBackHandler(this);
    }
}
