/*
 * Shows a 24-hour time picker from the fragment's arguments and sends the chosen time to a
 * listener set beforehand.
 */
package com.cyvatra.linkdr.linkdr20.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A 24-hour time picker on the arguments "hour" and "minute".
 */
public class TimePickerFragment extends DialogFragment {
    private TimePickerDialog.OnTimeSetListener listener;

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // An absent key reads as 0, so missing arguments open at 00:00. The final true selects
        // 24-hour mode.
        return new TimePickerDialog(requireContext(), listener, args.getInt("hour"), args.getInt("minute"), true);
    }
}
