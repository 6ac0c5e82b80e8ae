package com.cyvatra.linkdr.linkdr20.common;

import android.content.Context;

/**
 * Spinner rows of a sport icon and name, built as EventAdapter builds them.
 */
public class SportAdapter extends EventAdapter {
    /**
     * Adds nothing to EventAdapter. icons must be at least as long as names.
     */
    public SportAdapter(Context context, int[] icons, String[] names) {
        super(context, icons, names);
    }
}
