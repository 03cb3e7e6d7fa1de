/*
 * Builds settings rows from a MenuItem array, again using getType to tell headers from
 * NavigationEntry rows. Each row is inflated anew. The value view starts hidden and is shown only
 * for entries whose getKey is non-null; for those, the stored int picks a string from the entry's
 * options array. Values are read from the default SharedPreferences on every getView, so a list
 * refreshed after a preference change shows the new option.
 */
package com.quanetro.pluto.helper;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import res.ColorRes;
import res.ViewIds;

/**
 * Settings rows: headers as section rows that cannot be selected; entries with their title and
 * label, and LIST entries with the option now stored under their key.
 */
public class SettingsAdapter extends ArrayAdapter<MenuItem> {

    private final int rowLayout;

    public SettingsAdapter(Context context, int rowLayout, MenuItem[] items) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only type 1 rows are selectable; unlike in the drawer, entries here have no disabled
        // state.
        return getItem(position).getType() == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        MenuItem item = getItem(position);
        TextView title = row.findViewById(ViewIds.row_title);
        TextView description = row.findViewById(ViewIds.row_description);
        TextView value = row.findViewById(ViewIds.row_value);
        // The value view is hidden up front, so headers and keyless entries never show it; only
        // the key branch below makes it visible.
        value.setVisibility(View.GONE);
        if (item.getType() != 1) {
            title.setText(item.getTitle());
            row.setBackgroundColor(getContext().getResources().getColor(ColorRes.navigation_section));
            description.setVisibility(View.GONE);
            return row;
        }
        NavigationEntry entry = (NavigationEntry) item;
        // ACTION and SUBVIEW rows have an empty title: their label is the row's text.
        if (entry.getTitle().isEmpty()) {
            title.setText(entry.getDescription());
            description.setVisibility(View.GONE);
        } else {
            title.setText(entry.getTitle());
            description.setText(entry.getDescription());
        }
        if (entry.getKey() != null) {
            // A missing preference gives index 0, the first option. Example: shutterControlMode
            // stored as 2 shows the third string of the options array.
            int index = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(entry.getKey(), 0);
            value.setText(getContext().getResources().getStringArray(entry.getOptionsArrayId())[index]);
            value.setVisibility(View.VISIBLE);
        }
        return row;
    }
}
