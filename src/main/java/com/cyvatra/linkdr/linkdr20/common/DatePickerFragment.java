/*
 * Shows a date picker dialog built from the fragment's arguments and sends the chosen date to a
 * listener set beforehand.
 */
package com.cyvatra.linkdr.linkdr20.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A date picker on the arguments "year", "month" (0-based) and "day".
 */
public class DatePickerFragment extends DialogFragment {
    private DatePickerDialog.OnDateSetListener listener;

    /**
     * Call before the dialog is created; the dialog reads the listener only in onCreateDialog.
     */
    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // getInt yields 0 for an absent key. The 0-based month is the form DatePickerDialog
        // expects.
        return new DatePickerDialog(requireContext(), listener, args.getInt("year"), args.getInt("month"),
                args.getInt("day"));
    }
}
