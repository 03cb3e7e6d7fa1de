/*
 * Draws a progress bar as a ring gauge. ProgressBar keeps the progress and max, and onDraw paints
 * everything itself from them on each pass. onDraw draws a grey track, then the orange filled
 * part, then an optional red marker at the top, then the progress number in the centre. All sizes
 * scale from the smaller content side, so the gauge fits any view size.
 */
package com.quanetro.pluto.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Level display drawn as an open arc that fills with progress (0..max, max 100 unless set). Its
 * own number is drawn in the text colour, and a triangle marks the threshold at half of max.
 */
public class ArcProgress extends ProgressBar {
    // The arc opens at the bottom: it starts at 135 degrees and sweeps 270 degrees clockwise.
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final Path triangle = new Path();
    /**
     * The marker is shown by default; setShowThresholdTriangle(false) hides it.
     */
    private boolean showThresholdTriangle = true;

    public ArcProgress(Context context, AttributeSet attrs) {
        // The horizontal style makes the bar determinate, so setProgress takes effect.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        // This fixes determinate mode whatever the XML attributes ask for.
        setIndeterminate(false);
        setMax(100);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setShowThresholdTriangle(boolean show) {
        showThresholdTriangle = show;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The smaller padded side sets every size, so the gauge stays round in a rectangle.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // A side of 120 gives a stroke of 10.
        float stroke = size / 12f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The 1.5-stroke margin leaves half a stroke for the ring's own width and one stroke for
        // the marker outside it. With size 120, the radius is 45, the ring's outer edge is at 50
        // and the marker's base at 60, which is the edge of the square.
        float radius = size / 2f - 1.5f * stroke;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        arcPaint.setStrokeWidth(stroke);

        // The full track is drawn first, so the filled part painted over it covers only the
        // completed share.
        arcPaint.setColor(Color.DKGRAY);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        arcPaint.setColor(Color.rgb(0xFF, 0x8F, 0x00));
        // The sweep is proportional: progress 50 of 100 fills 135 of the 270 degrees.
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * getProgress() / getMax(), false, arcPaint);

        if (showThresholdTriangle) {
            // Points at the middle of the arc, just outside it, from where max / 2 is reached.
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE / 2f);
            // The tip sits on the ring's outer edge, at radius plus half a stroke.
            float tipX = cx + (float) Math.cos(angle) * (radius + stroke / 2f);
            float tipY = cy + (float) Math.sin(angle) * (radius + stroke / 2f);
            triangle.reset();
            triangle.moveTo(tipX, tipY);
            // The base lies one stroke farther out, so the triangle points in toward the ring.
            triangle.lineTo(tipX - stroke / 2f, tipY - stroke);
            triangle.lineTo(tipX + stroke / 2f, tipY - stroke);
            triangle.close();
            // arcPaint is shared, so it is switched to FILL for the marker and back to STROKE, or
            // the next frame's arcs would draw filled.
            arcPaint.setStyle(Paint.Style.FILL);
            arcPaint.setColor(Color.RED);
            canvas.drawPath(triangle, arcPaint);
            arcPaint.setStyle(Paint.Style.STROKE);
        }

        // The number is a quarter of the gauge size, 30 px for a 120 px gauge.
        textPaint.setTextSize(size / 4f);
        // Moving the baseline down by half of ascent plus descent centres the digits on cy, since
        // ascent is negative.
        canvas.drawText(String.valueOf(getProgress()), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
    }
}
