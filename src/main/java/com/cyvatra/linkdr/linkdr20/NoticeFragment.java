/*
 * Shows a static notice layout under a custom action bar. It registers as MainActivity's back
 * handler when attached, and on Up or back it clears that handler and pops the back stack.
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

public class NoticeFragment extends Fragment implements MainActivity.BackHandler {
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
     * Only sets up the action bar; the back handler is set once, in onAttach.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity act = (AppCompatActivity) requireActivity();
        ActionBar actionBar = act.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setCustomView(R.layout.custom_actionbar_settings_info_notice);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.setting_info_notice, container, false);
        return view;
    }

    /**
     * Any exception is caught and ignored, so this returns quietly when the fragment is detached.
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
     * Requires a MainActivity host; the cast throws otherwise.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).setBackHandler(this);
    }
}
