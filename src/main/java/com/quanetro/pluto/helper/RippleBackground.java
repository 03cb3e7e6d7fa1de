/*
 * Animates rings spreading out behind a RelativeLayout's children. startRippleAnimation runs an
 * endless ValueAnimator whose value, going from 0 to 1 every 3 s, becomes the shared phase, and
 * each update redraws the view. onDraw places RIPPLE_COUNT rings a third of a cycle apart; each
 * grows to half the shorter side while fading out. Starting twice keeps a single animator,
 * stopping when already stopped does nothing, and a null animator is what switches the drawing
 * off.
 */
package com.quanetro.pluto.helper;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that draws rings spreading out from its centre behind its children while a scan runs.
 */
public class RippleBackground extends RelativeLayout {
    private static final int RIPPLE_COUNT = 3;
    private static final long DURATION = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this call no ring would ever be drawn.
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF1E88E5);
    }

    public void startRippleAnimation() {
        if (animator != null) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRippleAnimation() {
        if (animator == null) return;
        animator.cancel();
        // Clearing the field allows a later restart and makes onDraw draw nothing, and invalidate
        // then erases the rings left on screen.
        animator = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) return;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            // Each ring is shifted by i/3 of a cycle and wrapped into 0..1. Example: phase 0.8
            // gives f = 0.8, 0.133 and 0.467, so the radii are 80%, 13% and 47% of maxRadius.
            float f = (phase + (float) i / RIPPLE_COUNT) % 1f;
            // Alpha falls linearly as a ring grows, so each ring fades out as it reaches the edge
            // and comes back at the centre.
            paint.setAlpha((int) (255 * (1f - f)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * f, paint);
        }
    }
}
