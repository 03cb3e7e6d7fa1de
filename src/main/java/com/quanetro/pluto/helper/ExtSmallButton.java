/*
 * Draws a round button as an outline ring and a filled disc, with up to two expanding, fading
 * rings around them and the ImageView's own image on top. The disc switches to the active color
 * while the press timer runs. An ObjectAnimator moves animationProgress from 0 to 0.9 through its
 * setter, which redraws the view, and onDraw turns that progress into ring size and transparency.
 * setPressed starts one 900 ms sweep, and startPressTimer repeats the sweep once a second until
 * stopPressTimer cancels it. onSizeChanged supplies the center and radii, which stay 0 until it
 * runs.
 */
package com.quanetro.pluto.helper;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import res.ColorRes;

//extension of image view to provide support to a 'pulsating' trigger button
public class ExtSmallButton extends ImageView {

    CountDownTimer timer;

    boolean running = false;
    private int centerX, centerY;
    private int outerRadius, innerRadius;
    private int strokeWidth;
    private int ringWidth;

    private Paint fillPaint;
    private Paint pressedPaint;
    private Paint ringPaint;
    private Paint ringPaintAlt;
    private Paint strokePaint;


    private float animationProgress;
    private ObjectAnimator progressAnimator;

    public ExtSmallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        this.setClickable(true);
        // Initialize the paint used for the circles

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(ColorRes.buttonFill));

        //active colors
        pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pressedPaint.setStyle(Paint.Style.FILL);
        pressedPaint.setColor(getResources().getColor(ColorRes.buttonActive));

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getResources().getColor(ColorRes.buttonFill));
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        strokePaint.setStrokeWidth(strokeWidth);

        // Add paints for animation rings
        ringWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(getResources().getColor(ColorRes.buttonRing));
        ringPaint.setStrokeWidth(ringWidth);
        ringPaintAlt = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaintAlt.setStyle(Paint.Style.STROKE);
        ringPaintAlt.setColor(getResources().getColor(ColorRes.buttonRing));
        ringPaintAlt.setStrokeWidth(ringWidth);

        // Initialize the animator for the progress
        progressAnimator = ObjectAnimator.ofFloat(this, "animationProgress", 0f, 0f);
        // Each sweep lasts 900 ms, shorter than the timer's 1000 ms tick, so one sweep ends before
        // the next starts.
        progressAnimator.setDuration(900);

    }

    private void startAnimation() {
        // The animator is created with 0 to 0, so the real range is set here on each start, and
        // start() runs the sweep again from 0.
        progressAnimator.setFloatValues(0f,0.9f);
        progressAnimator.start();
    }

    public void startPressTimer() {

        running = true;
        // With Long.MAX_VALUE as the length, the countdown does not end in practice, which leaves
        // onFinish empty; it ticks every second until cancel().
        timer = new CountDownTimer(Long.MAX_VALUE, 1000L) {

            public void onTick(long millisUntilFinished) {
                startAnimation();
            }

            public void onFinish() {

            }
        }.start();

    }

    public void stopPressTimer() {
        // Clearing running puts back the normal fill color and ring paint on the next draw. A
        // sweep already under way carries on to its end.
        running = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        invalidate();
    }

    public float getAnimationProgress() {
        return animationProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline's radius is half a stroke past innerRadius, so its inner edge sits on
        // innerRadius. The disc stops a third of a stroke inside it, leaving a gap. Example: a 180
        // px square gives outerRadius 90 and innerRadius 50; a 12 px stroke gives an outline
        // radius of 56 and a disc radius of 46.
        canvas.drawCircle(centerX, centerY, innerRadius + strokeWidth / 2, strokePaint);
        canvas.drawCircle(centerX, centerY, innerRadius - strokeWidth / 3, running ? pressedPaint : fillPaint);

        // Draw the first advancing ring
        if (this.animationProgress > 0f && this.animationProgress < 0.6f) {
            // The ring fades from opaque at progress 0 to fully transparent at 0.5, and it is
            // still drawn up to 0.6. Example: at 0.25, alpha is 127, so the paint alpha is 128.
            // Its radius grows by innerRadius times the progress.
            int alpha = (int) (255 * this.animationProgress * 2);
            if (!running) {
                ringPaint.setAlpha(255 - (alpha > 255 ? 255 : alpha));
                canvas.drawCircle(centerX, centerY, innerRadius + strokeWidth + ringWidth / 2 + innerRadius * this.animationProgress,
                        ringPaint);

            }
            else {
                ringPaintAlt.setAlpha(255 - (alpha > 255 ? 255 : alpha));
                canvas.drawCircle(centerX, centerY, innerRadius + strokeWidth + ringWidth / 2 + innerRadius * this.animationProgress,
                        ringPaintAlt);
            }
        }

        // Draw the second advancing ring
        if (this.animationProgress > 0.3f && this.animationProgress < 0.9f) {
            // The second ring trails the first by 0.3, so both show between 0.3 and 0.6. This sum
            // is done in double because 0.3 is a double. At 0.8, alpha is 255, so the paint
            // becomes fully transparent.
            int alpha = (int) (255 * (this.animationProgress - 0.3) * 2);
            if (!running) {
                ringPaint.setAlpha(255 - (alpha > 255 ? 255 : alpha));
                canvas.drawCircle(centerX, centerY, innerRadius + strokeWidth + ringWidth / 2 + innerRadius * (this.animationProgress - 0.3f),
                        ringPaint);

            }
            else
            {
                ringPaintAlt.setAlpha(255 - (alpha > 255 ? 255 : alpha));
                canvas.drawCircle(centerX, centerY, innerRadius + strokeWidth + ringWidth / 2 + innerRadius * (this.animationProgress - 0.3f),
                        ringPaintAlt);
            }

        }

        // Draw the image on top of the circles
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // All sizes are in pixels and use integer division, so an odd width puts centerX half a
        // pixel left of the true middle.
        super.onSizeChanged(w, h, oldw, oldh);

        // Center of the view
        centerX = w / 2;
        centerY = h / 2;

        // Radius of the outer circle
        outerRadius = Math.min(w, h) / 2;

        // Set inner circle radius as a fraction of the outer circle
        innerRadius = (int) (outerRadius / 1.8f);
    }

    /**
     * The animator calls this setter by reflection, through the property name "animationProgress",
     * so the name and the float parameter must stay as they are.
     */
    public void setAnimationProgress(float progress) {
        this.animationProgress = progress;
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        // A press starts a single sweep. Release only redraws, so the sweep runs to its end.
        if (pressed) {
            startAnimation();
        } else {
            // Redraw if not pressed
            invalidate();
        }
    }
}
