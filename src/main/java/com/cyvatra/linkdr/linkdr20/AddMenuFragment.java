/*
 * Shows two buttons that replace this menu, through MainActivity.showFragment, with either the
 * manual-entry fragment or the Bluetooth scan fragment; both calls pass the tag "addMain" and 2.
 * On attach it clears the activity's back handler, and on resume it sets a custom action bar
 * without the up arrow.
 */
package com.cyvatra.linkdr.linkdr20;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class AddMenuFragment extends Fragment implements MainActivity.BackHandler {

    public static AddMenuFragment newInstance() {
        return  new AddMenuFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Up is disabled here, unlike the child screens, which turn it on in their own onResume.
        ActionBar actionbar = ((AppCompatActivity)requireActivity()).getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(false);
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionbar.setCustomView(R.layout.custom_actionbar_add);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Listeners are attached while the view is inflated; each click creates a new fragment
        // instance.
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.include_add, container, false);
        Button addManual = (Button)view.findViewById(R.id.btn_add_manual);
        addManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)requireActivity()).showFragment(AddManualFragment.newInstance(), false, "addMain", 2);
            }
        });
        Button addBluetooth = (Button)view.findViewById(R.id.btn_add_bluetooth);
        addBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)requireActivity()).showFragment(AddBluetoothFragment2.newInstance(), false, "addMain", 2);
            }
        });
        return view;
    }

    /**
     * Passing null leaves back presses to the activity's own handling while this menu is shown;
     * the context must be a MainActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ((MainActivity)context).setBackHandler(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only clears the back handler and does not pop the back stack; failures are printed.
     */
    @Override
    public void handleBack() {
        try {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.setBackHandler(null);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
