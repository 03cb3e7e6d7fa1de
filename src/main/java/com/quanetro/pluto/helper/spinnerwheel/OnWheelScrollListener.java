/*
 * Callbacks that bracket one user drag-and-settle gesture; selections made in code never call
 * them.
 */
package com.quanetro.pluto.helper.spinnerwheel;

/**
 * Told when the user starts turning a wheel and when the wheel has settled on an item.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
