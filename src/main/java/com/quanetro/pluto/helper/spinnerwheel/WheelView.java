/*
 * A vertical picker that draws adapter item views itself, with no child views. Its state is
 * currentItem plus scrollingOffset, and item i is drawn (i - currentItem) rows from the middle,
 * shifted by that offset. Touch moves go through scrollBy, which changes currentItem whenever the
 * offset passes half a row and then re-bases the offset. On release, a fling or settle is driven
 * by the animation runnable posted to a main-thread handler; it steps a Scroller every 16 ms and
 * at the end calls finishScrolling to zero the offset and tell the scrolling listeners.
 */
package com.quanetro.pluto.helper.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import adapters.WheelAdapter;
import res.ColorRes;

/**
 * Vertical wheel of adapter items with the current item in the middle row. A drag turns it, a
 * fling keeps it turning, and on release it settles on the nearest item. Only such a user scroll
 * calls the scrolling listeners and the onScrollingStarted/onScrollingFinished hooks; a selection
 * made in code only tells the changing listeners.
 */
public class WheelView extends View {
    /**
     * The number of rows shown; onMeasure makes the view this many item heights tall.
     */
    private static final int VISIBLE_ITEMS = 3;
    private static final int FRAME_DELAY = 16;
    /**
     * Milliseconds for the snap to the nearest item and for an animated setCurrentItem.
     */
    private static final int SETTLE_DURATION = 300;

    private WheelAdapter adapter;
    private int currentItem = 0;
    // Pixels the items are drawn below their rest position.
    private int scrollingOffset;
    /**
     * The largest measured item height and width, cached by getItemHeight; 0 means not measured
     * yet.
     */
    private int itemHeight;
    private int itemWidth;
    /**
     * A single item view reused for every item and handed back to the adapter as its convert view.
     */
    private View itemView;

    // True from the start of a user scroll until the wheel has settled.
    private boolean scrolling;
    /**
     * Set while the settle snap runs, so that its end finishes the scroll instead of starting
     * another settle.
     */
    private boolean settling;
    private float downY;
    private float lastTouchY;
    /**
     * The Scroller position at the last frame. The runnable applies only the difference, so this
     * must be reset to 0 before each startScroll or fling.
     */
    private int lastScrollY;
    private VelocityTracker velocityTracker;
    private final Scroller scroller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint selectionPaint = new Paint();

    /**
     * Both listener lists are copied before each loop, so a listener may add listeners during its
     * callback without a ConcurrentModificationException.
     */
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            // One animation frame. During a user scroll, the delta goes through scrollBy so the
            // current item changes as rows pass the middle; during an animated setCurrentItem,
            // where scrolling is false, only the offset moves, because currentItem is already set.
            boolean running = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (scrolling) {
                scrollBy(delta);
            } else {
                scrollingOffset += delta;
                invalidate();
            }
            // The runnable re-posts itself until the Scroller ends. After that, a user fling that
            // stopped between rows is followed by a settle, a finished settle or an exact stop
            // ends the scroll, and an animation started from code just zeroes the offset.
            if (running && !scroller.isFinished()) {
                handler.postDelayed(this, FRAME_DELAY);
            } else if (scrolling) {
                if (scrollingOffset != 0 && !settling) {
                    settle();
                } else {
                    finishScrolling();
                }
            } else {
                scrollingOffset = 0;
                invalidate();
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        selectionPaint.setColor(getResources().getColor(ColorRes.wheelSelection));
        selectionPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setViewAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // A new adapter drops the cached view and sizes so items are measured again, and restarts
        // at item 0 without telling any listener.
        itemView = null;
        itemHeight = 0;
        itemWidth = 0;
        currentItem = 0;
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An index outside the adapter's items is ignored.
     */
    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * The new item is current at once; animated only turns the drawing over to it.
     */
    public void setCurrentItem(int index, boolean animated) {
        // An unchanged index returns early, so listeners are never told of a change that did not
        // happen.
        if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) {
            return;
        }
        int oldItem = currentItem;
        // While the user is scrolling, the offset and the running animation are left alone, and
        // only currentItem changes.
        if (!scrolling) {
            handler.removeCallbacks(animation);
            scroller.forceFinished(true);
            if (animated) {
                // Shifts the items so the old item stays where it was drawn, then animates the
                // offset back to 0. Example: going from item 2 to item 4 with 40 px rows makes the
                // offset +80, which keeps item 2 in the middle and item 4 two rows below it.
                scrollingOffset += (index - oldItem) * getItemHeight();
                lastScrollY = 0;
                // The scroll distance is -scrollingOffset, so the runnable's summed deltas bring
                // the offset to exactly 0.
                scroller.startScroll(0, 0, 0, -scrollingOffset, SETTLE_DURATION);
                handler.post(animation);
            } else {
                scrollingOffset = 0;
            }
        }
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, oldItem, index);
        }
        invalidate();
    }

    /**
     * Selects an item from code.
     */
    public void onItemSelected(int index, boolean animated) {
        setCurrentItem(index, animated);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Called when the user starts turning the wheel.
     */
    protected void onScrollingStarted() {
    }

    /**
     * Called once the wheel has settled after a user scroll; getCurrentItem is final by then.
     */
    protected void onScrollingFinished() {
    }

    private void startScrolling() {
        // The flag is set before the callbacks run, so a listener that calls setCurrentItem takes
        // the user-scroll branch.
        scrolling = true;
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingStarted(this);
        }
        onScrollingStarted();
    }

    private void finishScrolling() {
        // Flags and offset are reset before the listeners run, so they see a settled wheel and may
        // start new selections.
        scrolling = false;
        settling = false;
        scrollingOffset = 0;
        invalidate();
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
        onScrollingFinished();
    }

    private void settle() {
        settling = true;
        lastScrollY = 0;
        // Snaps the remaining offset back to 0 over SETTLE_DURATION; lastScrollY is reset because
        // the Scroller starts again at 0.
        scroller.startScroll(0, 0, 0, -scrollingOffset, SETTLE_DURATION);
        handler.post(animation);
    }

    /**
     * Moves the items by delta pixels. Whenever another item comes nearer the middle row than the
     * current one, it becomes current; past the first or last item the wheel stops half a row on.
     */
    private void scrollBy(int delta) {
        int height = getItemHeight();
        scrollingOffset += delta;
        // The number of rows passed, rounded. Example: with 40 px rows, an offset of +25 rounds to
        // 1, so the item above becomes current.
        int newItem = currentItem - Math.round((float) scrollingOffset / height);
        int last = adapter.getItemsCount() - 1;
        if (newItem < 0) {
            newItem = 0;
        } else if (newItem > last) {
            newItem = last;
        }
        // The offset is re-based onto the new item so the drawing does not jump; in the example it
        // becomes 25 - 40 = -15.
        scrollingOffset -= (currentItem - newItem) * height;
        // Past the first or last item, where newItem was clamped, the offset is capped at half a
        // row and any running fling is stopped.
        if (scrollingOffset > height / 2 || scrollingOffset < -height / 2) {
            scrollingOffset = scrollingOffset > 0 ? height / 2 : -height / 2;
            scroller.forceFinished(true);
        }
        if (newItem != currentItem) {
            int oldItem = currentItem;
            currentItem = newItem;
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, oldItem, newItem);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are still consumed when the wheel is disabled or empty, so they do not reach the
        // views behind it.
        if (!isEnabled() || adapter == null || adapter.getItemsCount() == 0) {
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A touch down stops any fling or settle where it is. scrolling stays as it was,
                // so a drag from here continues the same user scroll without a second
                // onScrollingStarted.
                handler.removeCallbacks(animation);
                scroller.forceFinished(true);
                settling = false;
                downY = lastTouchY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // A scroll starts only after the finger moves more than the touch slop, so small
                // jitters remain taps.
                if (!scrolling && Math.abs(event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    startScrolling();
                }
                if (scrolling) {
                    // The delta is truncated to whole pixels, and lastTouchY advances only by the
                    // part applied, so the fractions carry over into the next move.
                    int delta = (int) (event.getY() - lastTouchY);
                    lastTouchY += delta;
                    scrollBy(delta);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second; the tracker is recycled at the end of every
                // gesture.
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (scrolling) {
                    lastScrollY = 0;
                    if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                        // An unbounded vertical fling starting at 0; scrollBy stops it at the ends
                        // by forcing the Scroller to finish.
                        scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
                        handler.post(animation);
                    } else {
                        settle();
                    }
                } else {
                    // A tap without a drag clears the offset, and on UP, though not on CANCEL,
                    // calls performClick so click listeners and accessibility see it.
                    scrollingOffset = 0;
                    invalidate();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // A wheel taken off the screen mid-turn settles nowhere, so no listener runs for a page that is gone.
        handler.removeCallbacks(animation);
        scroller.forceFinished(true);
        super.onDetachedFromWindow();
    }

    private View getItemView(int index) {
        // The adapter may refill the view passed in, and whatever it returns replaces the cached
        // one.
        itemView = adapter.getItem(index, itemView, null);
        // Drawn without a parent, the item view still needs layout params to take new text.
        if (itemView.getLayoutParams() == null) {
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return itemView;
    }

    private int getItemHeight() {
        // Every item is measured once, without constraints, so all rows are as tall and the view
        // as wide as the largest item.
        if (itemHeight == 0 && adapter != null && adapter.getItemsCount() > 0) {
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < adapter.getItemsCount(); i++) {
                View view = getItemView(i);
                view.measure(unspecified, unspecified);
                itemHeight = Math.max(itemHeight, view.getMeasuredHeight());
                itemWidth = Math.max(itemWidth, view.getMeasuredWidth());
            }
        }
        // Returns 1 instead of 0 when nothing has been measured, so the divisions in scrollBy and
        // onDraw never divide by zero.
        return itemHeight > 0 ? itemHeight : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 40 px items with 8 px padding above and below give 3 × 40 + 16 = 136 px,
        // subject to the parent's measure spec.
        int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        int width = itemWidth + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int height = getItemHeight();
        int width = getWidth();
        // The top of the middle row; the selection lines are drawn along its top and bottom edges.
        int top = getHeight() / 2 - height / 2;
        // How many rows on either side might be visible, widened by the offset. Example: a view
        // 136 px high with 40 px rows and an offset of 15 gives (68 + 15) / 40 + 1 = 3.
        int reach = (getHeight() / 2 + Math.abs(scrollingOffset)) / height + 1;
        int first = Math.max(0, currentItem - reach);
        int last = Math.min(adapter.getItemsCount() - 1, currentItem + reach);
        for (int i = first; i <= last; i++) {
            int y = top + (i - currentItem) * height + scrollingOffset;
            // Rows wholly off screen are skipped, so item views are bound only for rows that show.
            if (y + height < 0 || y > getHeight()) {
                continue;
            }
            View view = getItemView(i);
            // The item view has no parent to lay it out, so it is measured to the wheel's width
            // and the row height exactly, laid out, and drawn translated down to its row.
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
            canvas.save();
            canvas.translate(0, y);
            view.draw(canvas);
            canvas.restore();
        }
        canvas.drawLine(0, top, width, top, selectionPaint);
        canvas.drawLine(0, top + height, width, top + height, selectionPaint);
    }
}
