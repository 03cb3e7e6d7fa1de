/*
 * Keeps a checked state in an int preference as 1 or 0 and draws itself as a circle with an icon:
 * a filled circle with onIcon when checked, an outlined circle with offIcon otherwise. init reads
 * the saved state before it adds the listener, so loading does not write back; each later change
 * stores 1 or 0 and redraws. onMeasure works out the center, radius and icon box from the measure
 * specs and the screen density, and onDraw draws only from those fields.
 */
package com.quanetro.pluto.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import res.ColorRes;
import res.Styleable;

public class ExtToggleButton extends ToggleButton {

    private String prefKey = "";
    private int defaultState;
    private String description = "";
    private String label = "";
    SharedPreferences prefs;

    private Paint onPaint;
    private Paint offPaint;
    private Drawable onIcon;
    private Drawable offIcon;
    float centerX;
    float centerY;
    float radius;
    int iconTop;
    int iconLeft;
    int iconRight;
    int iconBottom;
    private int strokeScale = 1;

    public ExtToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, Styleable.ExtToggleButton, defStyle, 0);

        // load attributes
        prefKey = a.getString(Styleable.ExtToggleButton_prefKey);
        description = a.getString(Styleable.ExtToggleButton_description);
        label = a.getString(Styleable.ExtToggleButton_label);
        // The saved int counts as checked only when it equals 1; any other number shows as off.
        defaultState = a.getInt(Styleable.ExtToggleButton_defaultState, 0);
        offIcon = a.getDrawable(Styleable.ExtToggleButton_offIcon);
        onIcon = a.getDrawable(Styleable.ExtToggleButton_onIcon);
        a.recycle();
        // clear text
        setTextOff("");
        setTextOn("");
        // load value for state from pref using state key (prefKey)
        this.setChecked(prefs.getInt(prefKey, defaultState) == 1);

        // add listener for state change
        this.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newState) {
                // Save user selection
                SharedPreferences.Editor editor = prefs.edit();
                // Checked is stored as 1 and unchecked as 0, matching the == 1 test used when
                // loading.
                editor.putInt(prefKey, isChecked() ? 1 : 0);
                editor.apply();

                // update view to new internal state
                ExtToggleButton.this.invalidate();
            }
        });

        // get reference to draw toggle button
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        offPaint.setStyle(Paint.Style.STROKE);
        offPaint.setColor(getResources().getColor(ColorRes.buttonActive));
        // Both paints use a stroke of strokeScale dp, so at density 3 the line is 3 px wide.
        offPaint.setStrokeWidth(strokeScale*metrics.density);

        onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        onPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        onPaint.setColor(getResources().getColor(ColorRes.buttonActive));
        onPaint.setStrokeWidth(strokeScale*metrics.density);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // onDraw does not call super, so only the circle and icon appear. Both icon attributes
        // must be set, since the drawable from the one in use is drawn without a null check.
        if (this.isChecked()) {
            canvas.drawCircle(centerX, centerY, radius, onPaint);
            onIcon.setBounds(iconLeft,iconTop,iconRight,iconBottom);
            // The tint is applied again on every draw, using MULTIPLY with the resource color.
            onIcon.setColorFilter(getResources().getColor(ColorRes.iconChecked),
                    PorterDuff.Mode.MULTIPLY);
            onIcon.draw(canvas);
        }
        else {
            canvas.drawCircle(centerX, centerY, radius, offPaint);
            offIcon.setBounds(iconLeft,iconTop,iconRight,iconBottom);
            offIcon.setColorFilter(getResources().getColor(ColorRes.buttonFill),
                    PorterDuff.Mode.MULTIPLY);
            offIcon.draw(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // getDefaultSize takes the spec's size when it is AT_MOST or EXACTLY, and the suggested
        // minimum when it is UNSPECIFIED.
        int height = View.getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        centerX = width / 2;
        centerY = height / 2;
        // The circle's radius is 20 dp, and the icon sits in a 24 dp square centered on the view.
        // Example: width 120, height 100 and density 2 give center (60, 50), radius 40, and icon
        // bounds left 36, top 26, right 84, bottom 74.
        radius = (float) 10*2*metrics.density;
        iconTop = (int) (centerY-24*metrics.density/2);
        iconLeft = (int) (centerX-24*metrics.density/2);
        iconRight = (int) (centerX+24*metrics.density/2);
        iconBottom = (int) (centerY+24*metrics.density/2);

        // super sets the measured size, while the geometry above comes from the spec sizes worked
        // out before this call.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
