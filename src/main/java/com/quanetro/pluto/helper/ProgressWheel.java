/*
 * Draws a circular progress ring. onSizeChanged fits a square arc box inside the view, and each
 * draw paints the full rim and then a bar of progress degrees starting at the top. setProgress
 * stores the value and requests a redraw, and the enabled state only changes how the rim and bar
 * are drawn.
 */
package com.quanetro.pluto.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import res.ColorRes;

/**
 * Ring whose arc is filled clockwise from the top by the progress, given in degrees (0 to 360).
 */
public class ProgressWheel extends View {
    private int progress;
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 6 dp converted to pixels through the display density; both paints use it,
        // so the bar covers the rim exactly.
        float width = 6 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(getResources().getColor(ColorRes.progressWheelRim));
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setColor(getResources().getColor(ColorRes.progressWheelBar));
    }

    public void setProgress(int degrees) {
        progress = degrees;
        invalidate();
    }

    /**
     * Redraws the wheel, for example after the program it shows has changed.
     */
    public void refresh() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The box is inset by half the stroke because strokes are centred on their path; without
        // the inset, the outer half of the ring would be clipped. Example: a 200x100 view with a 6
        // px stroke gives size 100 and bounds (53, 3, 147, 97).
        float inset = rimPaint.getStrokeWidth() / 2;
        float size = Math.min(w, h);
        bounds.set((w - size) / 2 + inset, (h - size) / 2 + inset, (w + size) / 2 - inset, (h + size) / 2 - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A disabled wheel keeps only a faint rim.
        rimPaint.setAlpha(isEnabled() ? 255 : 80);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        if (isEnabled()) {
            // Canvas angles run clockwise from three o'clock, so -90 starts the bar at the top; a
            // sweep of 360 or more draws the whole ring.
            canvas.drawArc(bounds, -90, progress, false, barPaint);
        }
    }
}
