/*
 * A touch-driven ring control that holds an int from 0 to 100. Each touch becomes an angle around
 * the view centre, which maps to progress along a 270 degree arc running clockwise from lower left
 * to lower right. Every change, whether from touch or from setProgress, goes through
 * updateProgress, which clamps the value, drops changes that change nothing, tells the listener
 * and redraws. onDraw rebuilds all geometry from the current size on every draw, so nothing
 * depends on a size callback.
 */
package com.quanetro.pluto.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Circular seek control for 0..100. It is set by touching or dragging along an arc that opens at
 * the bottom. Like a SeekBar, it tells its listener of every change of progress, whether made by
 * the user or by setProgress.
 */
public class SeekArc extends View {
    private static final int MAX = 100;
    /**
     * Canvas angles run clockwise from three o'clock. 135 is therefore lower left, and 135 + 270 =
     * 405, that is 45, lower right; the 90 degrees left over form the gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int progress = 0;
    private OnSeekArcChangeListener listener;

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int newProgress, boolean fromUser) {
        // Clamping comes before the equality test, so the test compares the value that would
        // actually be stored; for example, setProgress(150) when already at 100 tells no one.
        newProgress = Math.max(0, Math.min(MAX, newProgress));
        if (newProgress == progress) {
            return;
        }
        progress = newProgress;
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture while the user drags along
                // the arc.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                updateOnTouch(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        // Every event is consumed, so after DOWN the view keeps receiving MOVE and UP.
        return true;
    }

    private void updateOnTouch(MotionEvent event) {
        // Degrees clockwise from the arc's start; a touch in the opening at the bottom is ignored.
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        // atan2 gives -180..180 with y pointing down, so angles run clockwise like the canvas, and
        // adding 720 before the modulo keeps the result non-negative. Example: a touch straight
        // above the centre gives -90, and (-90 - 135 + 720) % 360 = 135, so progress is round(135
        // / 270 * 100) = 50. A touch straight below gives 315, which is past 270 and is ignored.
        double fromStart = (angle - START_ANGLE + 720) % 360;
        if (fromStart <= SWEEP_ANGLE) {
            updateProgress((int) Math.round(fromStart / SWEEP_ANGLE * MAX), true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a twentieth of the short side. The radius leaves two strokes of margin, so
        // the thumb, whose radius is 1.5 strokes, stays inside the view.
        float stroke = size / 20f;
        float radius = size / 2f - 2f * stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(stroke);
        // The style is set again on every draw because the thumb below switches the shared paint
        // to FILL.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, paint);
        // Example: progress 50 gives a sweep of 135, so the fill ends at 270 degrees, straight up,
        // where the thumb is drawn.
        float sweep = SWEEP_ANGLE * progress / MAX;
        paint.setColor(Color.rgb(0x29, 0x79, 0xFF));
        canvas.drawArc(arcRect, START_ANGLE, sweep, false, paint);
        // thumb at the end of the filled part
        double thumbAngle = Math.toRadians(START_ANGLE + sweep);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx + (float) Math.cos(thumbAngle) * radius, cy + (float) Math.sin(thumbAngle) * radius, 1.5f * stroke, paint);
    }
}
