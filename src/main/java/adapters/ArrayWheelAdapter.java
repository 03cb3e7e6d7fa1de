/*
 * Maps a fixed string array onto the wheel. The count is the array length and index i shows
 * items[i], so an index outside the array throws ArrayIndexOutOfBoundsException.
 */
package adapters;

import android.content.Context;

/**
 * Shows the strings of an array, item i showing items[i].
 */
public class ArrayWheelAdapter extends WheelAdapter {
    private final String[] items;

    public ArrayWheelAdapter(Context context, String[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return items[index];
    }
}
