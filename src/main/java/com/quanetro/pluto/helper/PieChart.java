/*
 * Draws a camera-style exposure dial: a fixed upper arc of aperture values with ticks and dots,
 * over a filled inner disc of shutter speeds held in a child view. Sizes and colours come from
 * styled attributes in the constructor. onSizeChanged then works out the circle geometry and
 * places the child, and both onDraw methods depend on that geometry. Rotation goes through
 * setPieRotation, called directly or by an ObjectAnimator that finds the "PieRotation" property by
 * reflection. The child applies the angle as its own view rotation about its centre, so its
 * drawing code stays unrotated.
 */
package com.quanetro.pluto.helper;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import res.Styleable;

public class PieChart extends ViewGroup {

    /**
     * Nineteen labels, one for each 10-degree tick from -90 to 90 in DialView.onDraw, which
     * indexes this array in that order.
     */
    public static String shutterSpeeds[] = new String[]{ "8000", "4000", "2000", "1000", "500",
            "250", "125", "60", "30", "15", "8", "4", "2", "1\"", "2\"", "4\"", "8\"", "15\"", "30\""};

    private DialView dialView;
    private RectF dialBounds = new RectF();

    private float minDimension = 0;
    private float radius;
    private float tickRadius;
    private float outerRadius;
    private float scaleRadius;
    private float textSize = 0;
    /**
     * These defaults are replaced in the constructor by density-scaled pixel values.
     */
    private float margin = 20;
    private float labelInset = 10;
    private float scaleOffset = 5;
    private float tickOffset = 3;

    private float centerX;
    private float centerY;

    private Paint textPaint;
    private Paint ringTextPaint;
    private Paint labelPaint;
    private Paint arcStrokePaint;
    private Paint tickStrokePaint;
    private Paint fillPaint;

    private int angleOffset = 0;

    private int textColor;
    private int ringColor;
    private int scaleColor;
    private int fillColor;

    /**
     * Current dial angle in degrees; it is the property the rotation animator reads and writes.
     */
    private int pieRotation;

    DisplayMetrics displayMetrics;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                Styleable.PieChart,
                0, 0);

        try {
            minDimension = a.getDimension(Styleable.PieChart_minDimension, 0);
            textSize = a.getDimension(Styleable.PieChart_textSize, 0);
            textColor = a.getColor(Styleable.PieChart_textColor, Color.BLACK);
            scaleColor = a.getColor(Styleable.PieChart_scaleColor, Color.BLACK);
            ringColor = a.getColor(Styleable.PieChart_ringColor, Color.BLACK);
            fillColor = a.getColor(Styleable.PieChart_fillColor, Color.RED);
            pieRotation = a.getInt(Styleable.PieChart_pieRotation, 0);

            final float scale = getContext().getResources().getDisplayMetrics().density;

            // Converts dp to whole pixels, rounding to nearest; at density 2.0, 12 dp gives
            // (int)(24.5) = 24.
            margin = (int) (12 * scale + 0.5f);
            labelInset = (int) (6 * scale + 0.5f);
            scaleOffset = (int) (12 * scale + 0.5f);
            tickOffset = (int) (6 * scale + 0.5f);

        } finally {
            a.recycle();
        }

        // Runs after the attributes are read, because the paints copy textColor, textSize and the
        // other colours.
        initPaints();
    }

    private void initPaints() {

        // Uses a software layer outside the layout editor; in edit mode the layer type is left
        // unchanged.
        setLayerToSW(this);

        displayMetrics = getContext().getResources().getDisplayMetrics();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        // With no textSize attribute, takes the Paint default instead of 0, so the label offsets
        // and dialBounds top margin get a real size.
        if (textSize == 0) {
            textSize = textPaint.getTextSize();
        } else {
            textPaint.setTextSize(textSize);
        }

        arcStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcStrokePaint.setColor(ringColor);
        arcStrokePaint.setStyle(Paint.Style.STROKE);
        arcStrokePaint.setStrokeWidth(4.0f);

        ringTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringTextPaint.setColor(ringColor);
        ringTextPaint.setTextSize(textSize);
        ringTextPaint.setTextAlign(Paint.Align.CENTER);

        tickStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickStrokePaint.setColor(scaleColor);
        tickStrokePaint.setStyle(Paint.Style.STROKE);
        tickStrokePaint.setStrokeWidth(4.0f);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(scaleColor);
        labelPaint.setTextSize(textSize);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);

        dialView = new DialView(getContext());
        addView(dialView);

        // A single end value means each start begins from whatever getPieRotation returns at that
        // moment.
        rotationAnimator = ObjectAnimator.ofInt(this, "PieRotation", 0);

        if (isInEditMode()) {
            getResources();
        }
    }

    private void setLayerToHW(View v) {
        if (!v.isInEditMode()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    private void setLayerToSW(View v) {
        if (!v.isInEditMode()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public int getPieRotation() {
        return pieRotation;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return (int) minDimension;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // Asks for a width twice the minimum height; the cast applies to minDimension before the
        // multiply.
        return (int) minDimension * 2;
    }

    /**
     * Animates from the current angle to newRotation over 250 ms, calling setPieRotation on each
     * frame.
     */
    public void animateRotation(int newRotation) {
        rotationAnimator.setIntValues(newRotation);
        rotationAnimator.setDuration(250).start();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Android angles run clockwise from 3 o'clock, so 230 to 310 is the arc from 40 degrees
        // left of top to 40 degrees right of it.
        canvas.drawArc(dialBounds, 230, 80, false, arcStrokePaint);
        int rotateVal = -40;

        String[] apertures = {"1.4", "2", "2.8", "4", "5.6", "8", "11", "16", "22"};
        int index = 0;
        // i is measured clockwise from top (x uses sin, y uses minus cos); -40 to 40 in steps of
        // 10 gives nine ticks, one per aperture entry.
        for (int i = rotateVal; i <= -1 * rotateVal; i += 10) {
            canvas.drawLine((float) (centerX + (radius * Math.sin(Math.toRadians(i)))),
                    (float) (centerY - (radius * Math.cos(Math.toRadians(i)))),
                    (float) (centerX + (outerRadius * Math.sin(Math.toRadians(i)))),
                    (float) (centerY - (outerRadius * Math.cos(Math.toRadians(i)))),
                    arcStrokePaint);

            Path arcPath = new Path();

            float shiftPath = 4 * displayMetrics.density;

            // The text path is a 10-degree arc centred on the tick (270 + i - 5), on a circle
            // margin plus 4 dp outside the dial, so the label sits above its tick.
            arcPath.addArc(new RectF(dialBounds.left - margin - shiftPath,
                    dialBounds.top - margin - shiftPath,
                    dialBounds.right + margin + shiftPath,
                    dialBounds.bottom + margin + shiftPath),
                    270 + i - 5, 10);

            canvas.drawTextOnPath(apertures[index++], arcPath, 0, 0, ringTextPaint);
        }

        // Angles 0 to 24 times 3.333 span -40 to 40; multiples of 3 fall on ticks and are skipped,
        // leaving two dots in each 10-degree gap.
        for (float i = 0; i < 25; i += 1) {
            if (i % 3 == 0) {
                continue;
            }

            canvas.drawCircle((float) (centerX + ((radius + labelInset) * Math.sin(Math.toRadians((float) ((i * 3.333) + rotateVal))))),
                    (float) (centerY - ((radius + labelInset) * Math.cos(Math.toRadians((float) ((i * 3.333) + rotateVal))))),
                    1.5f * displayMetrics.density,
                    ringTextPaint);
        }
    }

    /**
     * The only child is laid out in onSizeChanged, so this does nothing.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Width is the larger of the spec size and the padded minimum width.
        int d = Math.max(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
                MeasureSpec.getSize(widthMeasureSpec));

        int h = d - getPaddingBottom() + getPaddingTop();

        // Height starts from the width and is capped by the spec size, so at most the upper part
        // of the circle shows.
        h = Math.min(MeasureSpec.getSize(heightMeasureSpec), h);

        setMeasuredDimension(d, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float xpad = (float) (getPaddingLeft() + getPaddingRight());
        float ypad = (float) (getPaddingTop() + getPaddingBottom());

        float ww = (float) w - xpad;
        // The circle is 1.3 times the content width, so it overflows both sides; with w 400 and no
        // padding, diameter 520 and left edge -60.
        float diameter = ww * 1.3f;       // Actual Diameter of Circle

        radius = diameter / 2;
        dialBounds = new RectF(0.0f, 0.0f, diameter, diameter);
        // Centred horizontally, and pushed down by textSize plus margin to leave room for the
        // aperture labels above the arc.
        dialBounds.offsetTo(((float) w - diameter) / 2, (float) getPaddingTop() + textSize + margin);

        centerX = dialBounds.centerX();
        centerY = dialBounds.centerY();
        outerRadius = radius + margin;
        scaleRadius = radius - scaleOffset;

        // The disc is inset 2 dp on every side so it sits just inside the outer arc stroke.
        dialView.layout((int) (dialBounds.left + displayMetrics.density * 2),
                (int) (dialBounds.top + displayMetrics.density * 2),
                (int) (dialBounds.right - displayMetrics.density * 2),
                (int) (dialBounds.bottom - displayMetrics.density * 2));

        // Equals the child's own radius, so DialView ticks start at its edge.
        tickRadius = radius - 2 * displayMetrics.density;
        // Pivot at the child's local centre, half of the inset size, so setRotation turns it about
        // the dial centre.
        dialView.setPivot(dialBounds.width() / 2.0f - 2 * displayMetrics.density, dialBounds.height() / 2.0f - 2 * displayMetrics.density);
    }

    private ObjectAnimator rotationAnimator;

    public void setPieRotation(int rotationAngle) {
        pieRotation = rotationAngle;
        dialView.rotateTo(rotationAngle);
    }

    /**
     * Fills the inner disc and draws shutter speed ticks, labels and dots around its centre, using
     * the outer view's radii and paints.
     */
    private class DialView extends View {

        private float centerX;
        private float centerY;
        private float rotationAngle = 0.0f;
        private Matrix matrix = new Matrix();
        RectF bounds;
        private PointF pivot = new PointF();

        public DialView(Context context) {
            super(context);
        }


        /**
         * Rotation is a view property, so onDraw always draws at angle zero and the framework
         * turns the result.
         */
        public void rotateTo(float degrees) {
            rotationAngle = degrees;

            setRotation(degrees);
        }

        public void setPivot(float px, float py) {
            pivot.x = px;
            pivot.y = py;

            setPivotX(px);
            setPivotY(py);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawArc(bounds, 0, 360, false, fillPaint);

            int rotateVal = -90;
            int index = 0;
            // From -90 to 90 in steps of 10 gives 19 ticks, matching shutterSpeeds length.
            for (int i = rotateVal; i <= -1 * rotateVal; i += 10) {
                canvas.drawLine((float) (centerX + (tickRadius * Math.sin(Math.toRadians(i)))),
                        (float) (centerY - (tickRadius * Math.cos(Math.toRadians(i)))),
                        (float) (centerX + (scaleRadius * Math.sin(Math.toRadians(i)))),
                        (float) (centerY - (scaleRadius * Math.cos(Math.toRadians(i)))),
                        tickStrokePaint);

                canvas.save();

                // Labels sit one text height inside the tick ends and 2 degrees anticlockwise of
                // the tick.
                float start = scaleRadius - textSize;
                // Turns the text by i + 90 about its anchor so it runs along the radius; save and
                // restore undo this before the next label.
                canvas.rotate(i + 90, (float) (centerX + (start * Math.sin(Math.toRadians(i - 2)))),
                        (float) (centerY - (start * Math.cos(Math.toRadians(i - 2)))));

                canvas.drawText(shutterSpeeds[index++], (float) (centerX + (start * Math.sin(Math.toRadians(i - 2)))),
                        (float) (centerY - (start * Math.cos(Math.toRadians(i - 2)))),
                        labelPaint);

                canvas.restore();
            }

            // Angles i times 3.333 minus 90, up to about 86.6 for i of 53; skipping multiples of 3
            // leaves 36 dots between ticks.
            for (float i = 0; i < 54; i += 1) {

                if (i % 3 == 0) {
                    continue;
                }

                canvas.drawCircle((float) (centerX + ((tickRadius - tickOffset) * Math.sin(Math.toRadians((float) ((i * 3.333) + rotateVal))))),
                        (float) (centerY - ((tickRadius - tickOffset) * Math.cos(Math.toRadians((float) ((i * 3.333) + rotateVal))))),
                        1.5f * displayMetrics.density,
                        labelPaint);
            }

        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Stores the bounds and centre that onDraw uses; they follow the size set by the outer
            // layout call.
            bounds = new RectF(0.0f, 0.0f, w, h);
            centerX = (float) w / 2;
            centerY = (float) h / 2;
        }

    }
}
