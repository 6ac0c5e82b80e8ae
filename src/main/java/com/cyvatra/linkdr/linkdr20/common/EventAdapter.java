/*
 * Adapts parallel arrays of icons and names into padded TextView rows. Each row puts its icon to
 * the left of its name.
 */
package com.cyvatra.linkdr.linkdr20.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Spinner rows of an icon (none for 0) and a name.
 */
public class EventAdapter extends BaseAdapter {
    private final Context context;
    private final int[] icons;
    private final String[] names;

    public EventAdapter(Context context, int[] icons, String[] names) {
        this.context = context;
        this.icons = icons;
        this.names = names;
    }

    @Override
    public int getCount() {
        // The count comes from names, so icons must hold at least as many entries.
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView; otherwise a new one is made.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // 8 dp turned into pixels; for example, density 2.0 gives 16 px.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setCompoundDrawablePadding(padding);
        // A resource id of 0 sets no left drawable, so that row shows text only.
        row.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
        row.setText(names[position]);
        return row;
    }
}
