/*
 * Gives an image view a short "bang" effect: startBangAnimation scales the view to double size
 * about its centre and back, and at the same moment sweeps its tint colour. Both animations are
 * built once in the constructor and reused on each call. The colour animator calls back into
 * onAnimationUpdate, which applies each interpolated colour as the image's colour filter.
 */
package com.quanetro.pluto.helper;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import res.ColorRes;

public class ExtBangImageView extends ImageView implements ValueAnimator.AnimatorUpdateListener{
    private ScaleAnimation scaleAnimation;
    private ValueAnimator colorAnimator;

    public ExtBangImageView(Context context,AttributeSet attrs) {
        super(context,attrs);
        // In the layout editor no animations are built, so startBangAnimation is only meant to run
        // in a real app.
        if (!isInEditMode()) {
            setupAnimations(context, attrs, 0);
        }
    }

    private void setupAnimations(Context context, AttributeSet attrs, int defStyle){
        // Scale 1 to 2 on both axes, pivoting at half the view's width and height, so it grows
        // from its centre.
        scaleAnimation = new ScaleAnimation(1,2,1,2,ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(150);
        // One reverse repeat gives 150 ms growing and 150 ms shrinking, about 300 ms in all; the
        // colour animator uses the same timing so both finish together.
        scaleAnimation.setRepeatCount(1);
        scaleAnimation.setRepeatMode(Animation.REVERSE);

        colorAnimator=ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(ColorRes.button_highlight), getResources().getColor(ColorRes.button_primary));
        colorAnimator.setDuration(150);
        colorAnimator.addUpdateListener(this);
        colorAnimator.setRepeatCount(1);
        colorAnimator.setRepeatMode(Animation.REVERSE);
    }

    public void startBangAnimation(){
        startAnimation(scaleAnimation);
        colorAnimator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // ArgbEvaluator yields packed ARGB ints boxed as Integer, hence the cast.
        setColorFilter((Integer) animator.getAnimatedValue());
    }
}
