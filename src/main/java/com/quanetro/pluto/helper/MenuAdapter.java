/*
 * Binds an array of MenuItem rows to a list through the stock ArrayAdapter, which fills each row's
 * TextView root with the item's toString, that is its title.
 */
package com.quanetro.pluto.helper;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Option and manual lists: every row is tappable and shows its item's title in the row layout,
 * whose root is a TextView.
 */
public class MenuAdapter extends ArrayAdapter<MenuItem> {

    public MenuAdapter(Context context, int rowLayout, MenuItem[] items) {
        super(context, rowLayout, items);
    }
}
