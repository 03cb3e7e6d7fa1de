package com.quanetro.pluto.helper;

import android.app.Activity;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;

import com.quanetro.pluto.R;

/**
 * A listener which handles key press events on the keypad and
 * passes them on to the specified {@link Activity}
 * 
 */
public class ActivityKeyListener implements KeyboardView.OnKeyboardActionListener {
	
	private final Activity activity;

	/**
	 * Constructor
	 * @param activity The activity with which the listener is associated
	 */
	public ActivityKeyListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		long eventTime = System.currentTimeMillis();
		// Only an ACTION_DOWN event is built and dispatched; no matching ACTION_UP is sent.
		KeyEvent keyEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, primaryCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
		// Back moves focus to the toolbar and hides the keypad, then clears focus. The back
		// event is still dispatched afterwards.
		if (primaryCode == KeyEvent.KEYCODE_BACK) {
			activity.findViewById(R.id.toolbar).requestFocus();
			activity.findViewById(R.id.keyboard_layout).setVisibility(View.GONE);
			if (activity.getCurrentFocus() != null) {
				activity.getCurrentFocus().clearFocus();	
			}		
		}
		activity.dispatchKeyEvent(keyEvent);	
	}
	 
	@Override
	public void onPress(int primaryCode) {
		
	}

	@Override
	public void onRelease(int primaryCode) {
		
	}

	@Override
	public void onText(CharSequence text) {
		
	}

	@Override
	public void swipeDown() {
		
	}

	@Override
	public void swipeLeft() {
		
	}

	@Override
	public void swipeRight() {
		
	}

	@Override
	public void swipeUp() {
		
	}
}
