/*
 * Shows a time as three vertical wheels for hours, minutes and seconds, and reports the selected
 * time to a registered listener. The constructor inflates the time_picker layout into this view;
 * onFinishInflate then finds the wheels, gives each a numeric adapter and attaches one shared
 * change listener and one shared scroll listener to all three. Both listeners read every wheel's
 * current item, so each report carries the full time, not just the value that moved.
 */
package com.quanetro.pluto.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quanetro.pluto.R;
import com.quanetro.pluto.helper.spinnerwheel.OnWheelChangedListener;
import com.quanetro.pluto.helper.spinnerwheel.OnWheelScrollListener;
import com.quanetro.pluto.helper.spinnerwheel.WheelVerticalView;
import com.quanetro.pluto.helper.spinnerwheel.WheelView;

import adapters.NumericWheelAdapter;
import adapters.WheelAdapter;

public class TimePickerView extends LinearLayout {
	
	/**
	 * Kept because onFinishInflate, which runs after the constructor, needs it to build the
	 * adapters.
	 */
	private final Context context;
	private WheelVerticalView hourWheel;
	private WheelVerticalView minuteWheel;
	private WheelVerticalView secondWheel;

	private TimeChangeListener listener;
	/**
	 * True from a wheel's scroll start until its scroll finish callback.
	 */
	private boolean scrolling;
	
	public TimePickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// Passing this as the root attaches the inflated wheels as children, so findViewById in
		// onFinishInflate can locate them.
		layoutInflater.inflate(R.layout.time_picker, this);
	}
	
	/**
	 * Set the time to be displayed in the custom time view
	 * @param h hour
	 * @param m minutes
	 * @param s seconds
	 */
	public void setTime(int h, int m, int s) {
		// The wheels are assigned only in onFinishInflate, so this needs inflation to have
		// finished. Each adapter starts at 0, so the item index equals the value: h = 5 selects
		// the item showing "5".
		hourWheel.setCurrentItem(h, false);
		minuteWheel.setCurrentItem(m, false);
		secondWheel.setCurrentItem(s, false);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// find components
		hourWheel = (WheelVerticalView) findViewById(R.id.hour_wheel);
		minuteWheel = (WheelVerticalView) findViewById(R.id.minute_wheel);
		secondWheel = (WheelVerticalView) findViewById(R.id.second_wheel);
		
		 // set adapters
		WheelAdapter hourAdapter = new NumericWheelAdapter(context, 0, 99, "%d");
		hourAdapter.setItemResource(R.layout.wheel_item);
		hourAdapter.setItemTextResource(R.id.wheel_item_text);	
		hourWheel.setViewAdapter(hourAdapter);
		
		WheelAdapter minuteAdapter = new NumericWheelAdapter(context, 0, 59, "%d");
		minuteAdapter.setItemResource(R.layout.wheel_item);
		minuteAdapter.setItemTextResource(R.id.wheel_item_text);
		minuteWheel.setViewAdapter(minuteAdapter);
		
		WheelAdapter secondAdapter = new NumericWheelAdapter(context, 0, 59, "%d");
		secondAdapter.setItemResource(R.layout.wheel_item);
		secondAdapter.setItemTextResource(R.id.wheel_item_text);
		secondWheel.setViewAdapter(secondAdapter);

		// add change and scroll listeners
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Equal old and new values are ignored. With no listener set, changes go
				// unreported.
				if (oldValue != newValue && listener != null) {
					listener.onTimeChanged(hourWheel.getCurrentItem(), minuteWheel.getCurrentItem(), secondWheel.getCurrentItem());
				}
			}
		};
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Reports the settled time once scrolling ends, even if a change report has
				// already carried the same values.
				scrolling = false;
				if (listener != null) {
					listener.onTimeChanged(hourWheel.getCurrentItem(), minuteWheel.getCurrentItem(), secondWheel.getCurrentItem());
				}		
			}
		};	
		
		// All three wheels share one listener instance, which ignores the wheel argument.
		hourWheel.addChangingListener(wheelListener);
		minuteWheel.addChangingListener(wheelListener);
		secondWheel.addChangingListener(wheelListener);
		 
		hourWheel.addScrollingListener(scrollListener);
		minuteWheel.addScrollingListener(scrollListener);
		secondWheel.addScrollingListener(scrollListener);
	}
	
	/**
	 * Set listener for notifying the activity of the time change
	 * @param listener the listener to set
	 */
	public void setHmsListener(TimeChangeListener listener) {
		this.listener = listener;
	}
	
	public interface TimeChangeListener {
		/**
		 * Callback for notifying the user of a time change event
		 * @param h hour
		 * @param m mins
		 * @param s secs
		 */
		void onTimeChanged(int h, int m, int s);
	}
}
