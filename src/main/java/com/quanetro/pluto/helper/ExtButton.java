/*
 * Draws a circular button: a thin ring around an inner circle, filled while pressed or activated,
 * with the icon drawn last on top. A pulse is two expanding, fading rings driven by
 * animationProgress, which an ObjectAnimator moves from 0 to 0.9 over 900 ms through the
 * setAnimationProgress setter. A press starts one pulse, while activate starts a CountDownTimer
 * that restarts the pulse every second until deactivate cancels it. onSizeChanged must supply the
 * centre and radii before anything meaningful is drawn.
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
import res.DrawableRes;

public class ExtButton extends ImageView {
    /**
     * Non-null only between activate and deactivate.
     */
    CountDownTimer countDownTimer;

    /**
     * Radius of the filled circle, derived from the view size in onSizeChanged.
     */
    private int innerRadius;
    private int radius;

    private int centerX, centerY;

    private int rippleWidth;

    private Paint strokePaint; // for the frame around the button
    private Paint fillPaint, activeFillPaint; //for the fill Paints of both the button
    private Paint rippleInactivePaint, rippleActivePaint; //for the ripple animation

    private ObjectAnimator progressAnimator;
    /**
     * Pulse position from 0 to 0.9; both ring ranges in onDraw are open at their ends, so 0 and
     * 0.9 draw no ring.
     */
    private float animationProgress;

    /**
     * Chooses the highlight or the primary paints for the fill, the icon and the rings.
     */
    boolean activated = false;


    public ExtButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButton(context, attrs);
    }

    private void startProgressAnimation() {
        // The start and end values set here replace the placeholder 0,0 given when the animator
        // was created.
        progressAnimator.setFloatValues(0, 0.9f);
        progressAnimator.start();
    }

    private void initButton(Context context, AttributeSet attrs) {
        this.setClickable(true);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(ColorRes.button_pressed));

        activeFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activeFillPaint.setStyle(Paint.Style.FILL);
        activeFillPaint.setColor(getResources().getColor(ColorRes.button_primary));


        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getResources().getColor(ColorRes.button_primary));
        // A 1 dp ring converted to pixels, truncated to an int; for example 2 px at density 2.
        strokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        strokePaint.setStrokeWidth(strokeWidth);

        // Ring thickness of 6 dp, also used to push the pulse rings just outside the frame.
        rippleWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());

        rippleInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rippleInactivePaint.setStyle(Paint.Style.STROKE);
        rippleInactivePaint.setColor(getResources().getColor(ColorRes.button_primary));
        rippleInactivePaint.setStrokeWidth(rippleWidth);

        rippleActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rippleActivePaint.setStyle(Paint.Style.STROKE);
        rippleActivePaint.setColor(getResources().getColor(ColorRes.button_highlight));
        rippleActivePaint.setStrokeWidth(rippleWidth);

        // The animator finds setAnimationProgress by this property name, so renaming the setter or
        // the string stops the pulse.
        progressAnimator = ObjectAnimator.ofFloat(this, "animationProgress", 0, 0);
        progressAnimator.setDuration(900);

        // Starts in the idle look; deactivate restores exactly these values.
        setImageResource(DrawableRes.ic_button_idle);
        setColorFilter(getResources().getColor(ColorRes.button_primary));
    }

    public void activate() {
        activated = true;
        strokePaint.setColor(getResources().getColor(ColorRes.button_highlight));
        setImageResource(DrawableRes.ic_button_active);
        setColorFilter(getResources().getColor(ColorRes.button_icon_active));

        // A tick every 1000 ms against a 900 ms pulse leaves about 100 ms idle between pulses.
        // A timer from an earlier activate is stopped first, so that deactivate stops the only one running.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // With an effectively endless duration the timer only stops when cancelled, and each tick
        // starts a new 900 ms pulse.
        countDownTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                startProgressAnimation();
            }

            @Override
            public void onFinish() {

            }
        }.start();

    }
    public void deactivate() {
        activated = false;
        if(countDownTimer != null) {
            // Cleared after cancelling so a later activate starts from no timer.
            countDownTimer.cancel();
            countDownTimer = null;
        }
        strokePaint.setColor(getResources().getColor(ColorRes.button_primary));
        setImageResource(DrawableRes.ic_button_idle);
        setColorFilter(getResources().getColor(ColorRes.button_primary));

        // Redraw needed because the active fill and the ring colour come from onDraw.
        invalidate();
    }
    public float getAnimationProgress(){
        return animationProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on innerRadius plus half its width, so its inner edge meets the
        // fill; with a 2 px stroke it is drawn at radius innerRadius + 1.
        canvas.drawCircle(centerX, centerY, innerRadius + strokeWidth / 2, strokePaint);
        if (isPressed()) {
            canvas.drawCircle(centerX, centerY, innerRadius, fillPaint);
        }

        // Drawn after the pressed fill, so while activated this colour covers it.
        if(activated){
            canvas.drawCircle(centerX, centerY, innerRadius, activeFillPaint);
        }

        // 0.0 => x < 0.6
        if(animationProgress > 0 && animationProgress < 0.6f){
            // Fades twice as fast as the progress: at 0.25 the alpha is 255 - 127 = 128, and from
            // 0.5 on it is clamped to 0, so the ring vanishes before 0.6.
            int rippleAlpha = (int)(animationProgress * 255 * 2f);
            if (!activated) {
                rippleInactivePaint.setAlpha(255 - (rippleAlpha > 255 ? 255 : rippleAlpha));
                // The ring starts just outside the frame and its radius grows by innerRadius times
                // the progress.
                canvas.drawCircle(centerX, centerY, strokeWidth + innerRadius + rippleWidth / 2 + innerRadius * animationProgress, rippleInactivePaint);
            } else {
                rippleActivePaint.setAlpha(255 - (rippleAlpha > 255 ? 255 : rippleAlpha));
                canvas.drawCircle(centerX, centerY, strokeWidth + innerRadius + rippleWidth / 2 + innerRadius * animationProgress, rippleActivePaint);
            }
        }
        // 0.3 => x < 0.9
        if(animationProgress > 0.3f && animationProgress < 0.9f){
            // A second ring using the same fade and growth as the first but lagging 0.3 behind; at
            // 0.55 its alpha is 255 - 127 = 128.
            int rippleAlpha = (int)((animationProgress - 0.3) * 255 * 2f);
            if (!activated) {
                rippleInactivePaint.setAlpha(255 - (rippleAlpha > 255 ? 255 : rippleAlpha));
                canvas.drawCircle(centerX, centerY, strokeWidth + innerRadius + rippleWidth / 2 + innerRadius * (animationProgress - 0.3f), rippleInactivePaint);
            } else {
                rippleActivePaint.setAlpha(255 - (rippleAlpha > 255 ? 255 : rippleAlpha));
                canvas.drawCircle(centerX, centerY, strokeWidth + innerRadius + rippleWidth / 2 + innerRadius * (animationProgress - 0.3f), rippleActivePaint);
            }
        }

        // Called last so the icon is painted over the circles.
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w/2;
        centerY = h/2;
        // The smaller side sets the size: a 200 by 120 view gives radius 60 and innerRadius
        // (int)(60 / 1.8) = 33, centred at 100, 60.
        radius = (int)(Math.min(w, h)/2f);
        innerRadius = (int)(radius/1.8f);
    }

    public void setAnimationProgress(float animationProgress){
        // Called on every animator frame; invalidate turns each new value into a redraw.
        this.animationProgress = animationProgress;
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if(pressed){
            // Each press restarts the pulse from 0, even if one is already running.
            startProgressAnimation();
        } else {
            // On release only a redraw is needed to drop the pressed fill; a running pulse
            // continues.
            invalidate();
        }
    }

    /**
     * Set in initButton and read in onDraw for the frame and ring radii.
     */
    private int strokeWidth;
}
