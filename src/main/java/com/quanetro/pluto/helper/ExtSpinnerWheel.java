/*
 * Shows a wheel of labels from the entries array and keeps the chosen item of the values array in
 * a string preference, so the two arrays are matched by index. At construction it reads the saved
 * string, or the default if none is saved, and selects its position. Both onItemSelected and
 * onScrollingFinished write values[index] back, but only the end of a scroll notifies the
 * listener. In the layout editor, init is skipped and no preference is read.
 */
package com.quanetro.pluto.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.quanetro.pluto.helper.spinnerwheel.WheelView;

import res.ArrayIds;
import res.LayoutIds;
import res.Styleable;
import res.ViewIds;

import adapters.ArrayWheelAdapter;
import adapters.WheelAdapter;

import java.util.Arrays;

public class ExtSpinnerWheel extends WheelView {

    public interface OnSpinnerWheelDataChangeListener {
        void onDataChanged(String newValue);
    }
    private OnSpinnerWheelDataChangeListener listener;
    private String prefKey = "";
    private String[] entries;
    private String[] values;
    private String defaultValue = "";
    SharedPreferences prefs;



    public ExtSpinnerWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context, attrs, 0);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, Styleable.ExtSpinnerWheel, defStyle, 0);
        if(a.hasValue(Styleable.ExtSpinnerWheel_prefKey)) {
            this.prefKey = a.getString(Styleable.ExtSpinnerWheel_prefKey);
        }

        // If the XML gives no arrays, the default arrays are used. values must be at least as long
        // as entries, because every shown position is used as an index into values.
        this.entries = getResources().getStringArray(a.getResourceId(Styleable.ExtSpinnerWheel_entries, ArrayIds.defaultEntries));
        this.values = getResources().getStringArray(a.getResourceId(Styleable.ExtSpinnerWheel_values, ArrayIds.defaultValues));

        if (a.hasValue(Styleable.ExtSpinnerWheel_defaultValue)) {
            //set external value
            this.defaultValue = a.getString(Styleable.ExtSpinnerWheel_defaultValue);
        }

        a.recycle();

        // Get saved value, falling back to the default
        String currentValue = prefs.getString(prefKey, defaultValue);

        final WheelAdapter adapter =
                new ArrayWheelAdapter(context, entries);
        adapter.setItemResource(LayoutIds.wheel_item);
        adapter.setItemTextResource(ViewIds.wheel_item_text);
        this.setViewAdapter(adapter);

        // initialize selected item with loaded value
        int currentValueIndex = Arrays.asList(values).indexOf(currentValue);
        this.setCurrentItem(currentValueIndex);
    }
    @Override
    public void onItemSelected(int itemIndex, boolean animated) {
        // The preference is written before the superclass handles the selection.
        final String value = values[itemIndex];
        // Save user selection
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefKey, value);
        editor.apply();
        super.onItemSelected(itemIndex, animated);
    }

    public void setOnSpinnerWheelDataChangeListener(OnSpinnerWheelDataChangeListener listener) {
        this.listener = listener;
    }
    @Override
    protected void onScrollingFinished() {
        super.onScrollingFinished();

        // The item under the wheel when scrolling stops is saved even if it did not change. The
        // listener gets the stored value, not the shown label.
        int index = getCurrentItem();
        String value = values[index];
        // User scrolled to a new item, update preferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefKey, value);
        editor.apply();

        // Notify the listener that the value has changed
        if (listener != null) {
            listener.onDataChanged(value);
        }
    }
    @Override
    protected void onScrollingStarted() {
        this.requestFocus();

    }



}
