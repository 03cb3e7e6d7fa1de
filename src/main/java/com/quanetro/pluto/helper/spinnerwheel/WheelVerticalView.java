/*
 * Adds nothing to WheelView and only gives layouts another class name for the same vertical wheel.
 */
package com.quanetro.pluto.helper.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The vertical wheel used by the time picker.
 */
public class WheelVerticalView extends WheelView {
    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
