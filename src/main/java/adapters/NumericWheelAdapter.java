/*
 * Generates wheel labels on demand from an inclusive integer range, so no label list is stored.
 */
package adapters;

import android.content.Context;

/**
 * Shows the numbers min to max, each formatted with format, so item i shows min + i.
 */
public class NumericWheelAdapter extends WheelAdapter {
    private final int min;
    private final int max;
    private final String format;

    public NumericWheelAdapter(Context context, int min, int max, String format) {
        super(context);
        this.min = min;
        this.max = max;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        // The range is inclusive, so min 1 and max 12 give 12 items.
        return max - min + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        // Formatting uses the default locale; with format "%02d" and min 0, index 5 shows "05".
        return String.format(format, min + index);
    }
}
