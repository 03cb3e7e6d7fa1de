/*
 * Builds navigation drawer rows from a MenuItem array and tells headers from entries by getType,
 * not by class. isEnabled and getView rely on the same rule: a row reporting type 1 is cast to
 * NavigationEntry, so only that class may report 1. Entries are selectable only when built
 * enabled, while headers never are.
 */
package com.quanetro.pluto.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import res.ColorRes;
import res.ViewIds;

/**
 * Drawer rows: row i is items[i]. Headers show their title as a section row and cannot be
 * selected; entries show title, description and their icon in its tint.
 */
public class NavigationAdapter extends ArrayAdapter<MenuItem> {

    private final int rowLayout;

    public NavigationAdapter(Context context, int rowLayout, MenuItem[] items) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
    }

    /**
     * Returning false makes the list ask isEnabled for each position, so header rows and disabled
     * entries take no taps.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        MenuItem item = getItem(position);
        // The short-circuit keeps the cast from running on headers; an entry built with enabled
        // false is drawn but cannot be selected.
        return item.getType() == 1 && ((NavigationEntry) item).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so each row is inflated anew; as a result a header's
        // background and GONE views never carry over into an entry row.
        View row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        MenuItem item = getItem(position);
        TextView title = row.findViewById(ViewIds.row_title);
        TextView description = row.findViewById(ViewIds.row_description);
        ImageView icon = row.findViewById(ViewIds.row_icon);
        title.setText(item.getTitle());
        if (item.getType() == 1) {
            NavigationEntry entry = (NavigationEntry) item;
            description.setText(entry.getDescription());
            icon.setImageResource(entry.getDrawableRes());
            // The tint is applied as a colour filter over the drawable, so getTintColor must hold
            // a colour value rather than a resource id.
            icon.setColorFilter(entry.getTintColor());
        } else {
            // Header rows take the section colour and hide the description and icon, leaving only
            // the title.
            row.setBackgroundColor(getContext().getResources().getColor(ColorRes.navigation_section));
            description.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
        }
        return row;
    }
}
