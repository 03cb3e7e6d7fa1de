/*
 * Callback that receives the wheel and its previous and new current item indexes on every change.
 */
package com.quanetro.pluto.helper.spinnerwheel;

/**
 * Told each time a wheel's current item changes, during a drag as well as in code.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
