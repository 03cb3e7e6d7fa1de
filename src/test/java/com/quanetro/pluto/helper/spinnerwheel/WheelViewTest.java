/*
 * Checks WheelVerticalView's selection and turning on a numeric adapter of items 0 to 9. setUp
 * lays the wheel out in an activity and then records changing events and scrolling events, in
 * order, in one list. Selection made in code is checked with setCurrentItem and onItemSelected.
 * Turns by a user are simulated with turn(), which drags by a number of rows, holds still and lets
 * go, then waits for the wheel to settle. The tests compare the recorded events with the expected
 * sequence.
 */
package com.quanetro.pluto.helper.spinnerwheel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quanetro.pluto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adapters.NumericWheelAdapter;
import adapters.WheelAdapter;

/** The wheel rules the pages rest on: what a selection in code tells, and what a user turn tells. */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {
    private WheelVerticalView wheel;
    /**
     * Changing events are stored as "old>new" and scrolling events as "start" and "end@item", in
     * the order they happen.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wheel = new WheelVerticalView(activity, null);
        WheelAdapter adapter = new NumericWheelAdapter(activity, 0, 9, "%d");
        adapter.setItemResource(R.layout.wheel_item);
        adapter.setItemTextResource(R.id.wheel_item_text);
        wheel.setViewAdapter(adapter);
        activity.setContentView(wheel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Runs the layout pass so the wheel has a size before turn() uses it; the listeners are
        // added afterwards, so events holds only what a test does.
        shadowOf(Looper.getMainLooper()).idle();
        wheel.addChangingListener((w, oldValue, newValue) -> events.add(oldValue + ">" + newValue));
        wheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView w) {
                events.add("start");
            }

            @Override
            public void onScrollingFinished(WheelView w) {
                events.add("end@" + w.getCurrentItem());
            }
        });
    }

    /** Drags the wheel by the given number of rows (positive moves towards later items) and lets go without a fling. */
    public static void turn(View wheel, double rows) {
        // A third of the wheel's height is taken as one row.
        int rowHeight = wheel.getHeight() / 3;
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        // The finger moves up (y falls) for positive rows, which turns the wheel towards later
        // items.
        long time = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves per row, 50 ms apart, so 2.3 rows gives ceil(9.2) = 10 moves over 500 ms.
        int steps = (int) Math.ceil(Math.abs(rows) * 4);
        for (int i = 1; i <= steps; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 50L * i, MotionEvent.ACTION_MOVE, x, (float) (y - rows * rowHeight * i / steps), 0));
        }
        long end = time + 50L * steps;
        // Four more moves at the final spot, 100 ms apart, and the release 500 ms later keep the
        // finger still, so the release carries no speed for a fling.
        for (int i = 1; i <= 4; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(time, end + 100L * i, MotionEvent.ACTION_MOVE, x, (float) (y - rows * rowHeight), 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, end + 500, MotionEvent.ACTION_UP, x, (float) (y - rows * rowHeight), 0));
        // Half a second for the wheel to glide to the nearest row and report the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void selectionInCodeTellsOnlyTheChangingListenersAndIgnoresUnknownItems() {
        // Both lie outside 0 to 9 and must change nothing and tell no listener.
        wheel.setCurrentItem(-1);
        wheel.setCurrentItem(10);
        wheel.onItemSelected(7, true);
        // The item is current at once, before the turn is drawn.
        assertEquals(7, wheel.getCurrentItem());
        // Selecting the item that is already current must add no event.
        wheel.setCurrentItem(7, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(7, wheel.getCurrentItem());
        // One changing event and no "start" or "end": selection in code must not reach the
        // scrolling listeners.
        assertEquals(List.of("0>7"), events);
    }

    @Test
    public void userTurnSettlesOnTheNearestItemAndStopsAtTheLast() {
        // 2.3 rows settles on the nearer row, 2, with one changing event for each item passed.
        turn(wheel, 2.3);
        assertEquals(List.of("start", "0>1", "1>2", "end@2"), events);

        events.clear();
        // 20 rows from item 2 would pass the end, so the wheel must stop at the last item, 9.
        turn(wheel, 20);
        assertEquals(9, wheel.getCurrentItem());
        assertEquals("end@9", events.get(events.size() - 1));

        events.clear();
        // −1.6 rows back from 9 rounds to 2 rows, ending on 7.
        turn(wheel, -1.6);
        assertEquals(List.of("start", "9>8", "8>7", "end@7"), events);
    }
}
