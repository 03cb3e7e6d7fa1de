/*
 * Depth-of-field calculator screen built around default shared preferences. recalculate() reads
 * focal length, f-number, distance, unit factor and circle of confusion from them, computes the
 * hyperfocal distance and the near and far limits of sharpness, fills the result text views and
 * passes the same numbers to the inner GraphView for drawing. Two button listeners open list
 * dialogs whose choices are written to preferences before recalculating, and the wheel and
 * text-input listeners recalculate too. onCreateView must assign preferences and create the graph
 * before its first recalculate(), because both are dereferenced there.
 */
package app.exposure;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ExtEditText;
import com.quanetro.pluto.helper.ExtSpinnerWheel;

import res.ArrayIds;
import res.ColorRes;
import res.DrawableRes;
import res.LayoutIds;
import res.PrefKeys;
import res.StyleRes;
import res.ViewIds;

public class CalculatorFragment extends Fragment {


    /**
     * Application object cached when the fragment is attached to its activity.
     */
    private App app;

    private TextView frontDepthText;
    private TextView backDepthText;
    private TextView totalDepthText;
    private TextView frontPercentText;
    private TextView extraResultText;
    private TextView backPercentText;
    /**
     * Package-visible so the nested dialog listeners can update its label after a choice.
     */
    Button typeButton;
    Button unitButton;
    /**
     * Set each time the circle-of-confusion dialog is opened; the item listener dismisses
     * whichever dialog is stored here.
     */
    AlertDialog typeDialog;
    AlertDialog unitDialog;
    /**
     * Created in onCreateView and fed by recalculate() through setValues.
     */
    private GraphView graph;

    private View sectionOne;
    private View sectionTwo;
    private View sectionThree;
    private View sectionFour;

    /**
     * Assigned in onCreateView; recalculate() and GraphView.onDraw both read it, so neither may
     * run before that.
     */
    private SharedPreferences preferences;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the hosting activity's application to be an App.
        app = (App) activity.getApplication();
    }

    /**
     * Opens the circle-of-confusion picker: a list of labels whose positions must line up with the
     * circleOfConfusionValues array read when an item is picked.
     */
    class ListDialogClickListener implements View.OnClickListener {


        CalculatorFragment fragment;
        String[] items;
        /**
         * Editor shared with the unit picker, since both come from the one created in
         * onCreateView.
         */
        SharedPreferences.Editor editor;

        ListDialogClickListener(CalculatorFragment fragment, String[] items, SharedPreferences.Editor editor) {
            this.fragment = fragment;
            this.items = items;
            this.editor = editor;
        }

        @Override
        public void onClick(View v) {
            // A new list and dialog are built on every click, so no state carries over between
            // openings.
            ListView listView = new ListView(fragment.getActivity());
            listView.setAdapter(new ArrayAdapter<String>(fragment.getActivity(), LayoutIds.listItem, ViewIds.listItemText, items));

            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), StyleRes.dialogTheme);
            builder.setView(listView);
            TextView titleView = new TextView(fragment.getActivity());
            titleView.setText(fragment.getString(PrefKeys.circleOfConfusionTitle));
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(fragment.getResources().getColor(ColorRes.accent));
            titleView.setTextSize(20);
            titleView.setAllCaps(true);
            builder.setCustomTitle(titleView);
            // A null listener means OK just closes the dialog without changing the stored choice.
            builder.setPositiveButton(PrefKeys.dialogButtonText,null);
            listView.setOnItemClickListener(new ListItemClickListener(this));

            // Stored on the fragment so the item listener can dismiss this exact dialog.
            fragment.typeDialog = builder.create();
            fragment.typeDialog.show();
            // The button exists only after show(), hence the styling comes after it and is
            // null-checked.
            Button okButton = fragment.typeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (okButton != null) {
                okButton.setBackgroundColor(fragment.getResources().getColor(ColorRes.buttonBackground));
                okButton.setTextColor(fragment.getResources().getColor(ColorRes.accent));
                okButton.setTextSize(20);
            }

            DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
            // The window is resized after show() to 320 by 480 dp, scaled by screen density into
            // pixels.
            fragment.typeDialog.getWindow().setLayout((int) (320 * metrics.density), (int) (480 * metrics.density));


        }

        class ListItemClickListener implements AdapterView.OnItemClickListener {

            ListDialogClickListener listDialog;

            ListItemClickListener(ListDialogClickListener listDialog) {
                this.listDialog = listDialog;
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Label and value arrays are matched by index: the clicked position selects the
                // numeric value to store, and the position itself is saved so the label can be
                // restored on the next onCreateView.
                String[] values = listDialog.fragment.getResources().getStringArray(ArrayIds.circleOfConfusionValues);
                listDialog.editor.putString(listDialog.fragment.getString(PrefKeys.circleOfConfusionKey), values[position]);
                listDialog.editor.putInt(listDialog.fragment.getString(PrefKeys.circleOfConfusionIndexKey), position);
                // apply() writes preferences asynchronously but updates the in-memory copy at
                // once, so recalculate() below already sees the new value.
                listDialog.editor.apply();

                listDialog.fragment.typeButton.setText(listDialog.items[position]);
                listDialog.fragment.recalculate();
                listDialog.fragment.typeDialog.dismiss();
            }
        }
    }

    /**
     * Unit picker, built the same way as the circle-of-confusion picker but with its own title,
     * size and the unitFactors array.
     */
    class AltListDialogClickListener implements View.OnClickListener {


        CalculatorFragment fragment;
        String[] items;
        SharedPreferences.Editor editor;

        AltListDialogClickListener(CalculatorFragment fragment, String[] items, SharedPreferences.Editor editor) {
            this.fragment = fragment;
            this.items = items;
            this.editor = editor;
        }

        @Override
        public void onClick(View v) {
            ListView listView = new ListView(fragment.getActivity());
            listView.setAdapter(new ArrayAdapter<String>(fragment.getActivity(), LayoutIds.listItem, ViewIds.listItemText, items));

            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), StyleRes.dialogTheme);
            builder.setView(listView);
            TextView titleView = new TextView(fragment.getActivity());
            titleView.setText(fragment.getString(PrefKeys.unitTitle));
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(fragment.getResources().getColor(ColorRes.accent));
            titleView.setTextSize(20);
            titleView.setAllCaps(true);
            builder.setCustomTitle(titleView);
            builder.setPositiveButton(PrefKeys.dialogButtonText,null);
            listView.setOnItemClickListener(new AltListItemClickListener(this));

            fragment.unitDialog = builder.create();
            fragment.unitDialog.show();
            Button okButton = fragment.unitDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (okButton != null) {
                okButton.setBackgroundColor(fragment.getResources().getColor(ColorRes.buttonBackground));
                okButton.setTextColor(fragment.getResources().getColor(ColorRes.accent));
                okButton.setTextSize(20);
            }

            DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
            // Smaller window, 260 by 290 dp.
            fragment.unitDialog.getWindow().setLayout((int) (260 * metrics.density), (int) (290 * metrics.density));


        }

        class AltListItemClickListener implements AdapterView.OnItemClickListener {

            AltListDialogClickListener altDialog;

            AltListItemClickListener(AltListDialogClickListener altDialog) {
                this.altDialog = altDialog;
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The chosen factor multiplies the stored distance in recalculate(); the saved
                // index also decides display units there, where any index above 1 selects feet.
                String[] values = altDialog.fragment.getResources().getStringArray(ArrayIds.unitFactors);
                altDialog.editor.putString(altDialog.fragment.getString(PrefKeys.unitFactorKey), values[position]);
                altDialog.editor.putInt(altDialog.fragment.getString(PrefKeys.unitIndexKey), position);
                altDialog.editor.apply();

                altDialog.fragment.unitButton.setText(altDialog.items[position]);
                altDialog.fragment.recalculate();
                altDialog.fragment.unitDialog.dismiss();
            }
        }
    }


    // shortens the value to a few digits without rounding
    private String formatValue(double value)
    {
        // Values of 100 or more lose their fraction (123.45 gives "123"), values not starting with
        // '0' keep four characters (12.3456 gives "12.3"), others keep five (0.012345 gives
        // "0.012"). Text in exponent form, or without a '.', is returned whole.
        String number = String.valueOf(value);
        int index = number.indexOf('.');
        if (index >= 0 && number.indexOf('E') < 0) {
            if (index >= 3)
                number = number.substring(0, index);
            else if (number.charAt(0) != '0' && number.length() > 4)
                number = number.substring(0, 4);
            else if (number.length() > 5)
                number = number.substring(0, 5);
        }
        return number;
    }


    /**
     * Reads every input from preferences rather than from the calling widget, so all triggers
     * produce the same result for the same stored state.
     */
    final void recalculate()
    {
        // Indexes 0 and 1 display metres, higher indexes feet; the maths itself always runs in
        // metres.
        boolean imperial = preferences.getInt(getString(PrefKeys.unitIndexKey), 0) > 1;
        double focalLength = Double.parseDouble(preferences.getString(getString(PrefKeys.focalLengthKey), "10")) ;
        double fNumber = Double.parseDouble(preferences.getString(getString(PrefKeys.fNumberKey), "10"));
        // Distance is a stored integer scaled by the selected unit factor; defaults are 10 and 1.
        double distance = preferences.getInt(getString(PrefKeys.distanceKey), 10) * Double.parseDouble(preferences.getString(getString(PrefKeys.unitFactorKey), "1"));
        // Out-of-range distances only log an error and return, leaving the previous texts and
        // graph on screen.
        if (distance < 0.01 || distance > 9999)
            Log.e("Error", "Distance must be between 0.01m and 9999m");
        else {
            // Circle of confusion and focal length are kept in millimetres and divided by 1000
            // here so every length is in metres.
            double circleOfConfusion = Double.parseDouble(preferences.getString(getString(PrefKeys.circleOfConfusionKey), "0.03")) / 1000;
            focalLength /= 1000;
            // hyperfocal distance in metres
            double hyperfocal = (focalLength * focalLength / (fNumber * circleOfConfusion) + focalLength);
            // With that hyperfocal and a 5 m distance: 10.417 × 5 / (10.467 + 5 − 0.1), about
            // 3.389 m.
            double nearLimit = (hyperfocal - focalLength) * distance / (hyperfocal + distance - 2 * focalLength);
            // focused at or beyond the hyperfocal distance: the far limit is infinite
            boolean inf = hyperfocal - distance < 0.00000001;
            // Same example: 52.08 / (10.467 − 5), about 9.527 m; at or past the hyperfocal
            // distance this denominator is zero or negative, which is why inf is checked before
            // the value is shown.
            double farLimit = (hyperfocal - focalLength) * distance / (hyperfocal - distance);
            double frontDepth = distance - nearLimit;
            double totalDepth = farLimit - nearLimit;
            // Example: front depth 1.611 m over total 6.138 m is about 26.2%, and the back share
            // about 73.8%.
            double frontPercent = frontDepth / totalDepth * 100;
            double backPercent = (farLimit - distance) / totalDepth * 100;

            if (inf) {
                backDepthText.setText("∞");
                totalDepthText.setText("∞");
                // Feet are obtained by dividing metres by 0.3048.
                frontPercentText.setText(formatValue(imperial ? frontDepth / 0.3048 : frontDepth) + getString(imperial ? PrefKeys.feetSuffix : PrefKeys.metreSuffix));
                backPercentText.setText("∞");
            } else {
                backDepthText.setText(formatValue(imperial ? (farLimit - distance) / 0.3048 : farLimit - distance) + getString(imperial ? PrefKeys.feetSuffix : PrefKeys.metreSuffix));
                totalDepthText.setText(formatValue(imperial ? totalDepth / 0.3048 : totalDepth) + getString(imperial ? PrefKeys.feetSuffix : PrefKeys.metreSuffix));
                frontPercentText.setText(formatValue(frontPercent) + "%");
                backPercentText.setText(formatValue(backPercent) + "%");
            }
            // Front depth is finite in both branches, so it is set once after them.
            frontDepthText.setText(formatValue(imperial ? frontDepth / 0.3048 : frontDepth) + getString(imperial ? PrefKeys.feetSuffix : PrefKeys.metreSuffix));

            // The graph is refreshed only on this valid-distance path.
            graph.setValues(inf, distance, hyperfocal, nearLimit, farLimit);

        }
    }

    /**
     * Draws the depth-of-field zone between near and far limits on a horizontal axis, with markers
     * and labels for focus and hyperfocal distances. It reads preferences from the enclosing
     * fragment to choose units.
     */
    private class GraphView extends View
    {



        RectF plotRect;
        private boolean infinite;
        private double distance;
        private double hyperfocal;
        private double nearLimit;
        private double farLimit;
        /**
         * Interpolation factor for label and shading heights; 1 places labels at the top and fills
         * the zone to the top edge.
         */
        private float progress = 1;
        private Paint axisPaint;
        private Paint dashPaint;
        private Paint fillPaint;
        private Paint textPaint;
        private Paint accentTextPaint;
        private Paint iconPaint;
        private float labelHeight;
        public GraphView(Context context) {
            super(context);

            Resources recources = this.getContext().getResources();
            DisplayMetrics metrics = recources.getDisplayMetrics();

            axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            axisPaint.setColor(getResources().getColor(ColorRes.graphForeground));
            axisPaint.setStyle(Paint.Style.STROKE);
            axisPaint.setStrokeWidth(1f);


            PathEffect effects = new DashPathEffect(new float[]{20, 10}, 0);
            dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dashPaint.setPathEffect(effects);
            dashPaint.setColor(getResources().getColor(ColorRes.graphForeground));
            dashPaint.setStrokeWidth(2f);
            dashPaint.setStyle(Paint.Style.STROKE);

            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(0x35999999);
            fillPaint.setStyle(Paint.Style.FILL);

            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(getResources().getColor(ColorRes.graphForeground));
            // 14 dp text size converted to pixels, with 0.5 added before any rounding.
            textPaint.setTextSize(14 * metrics.density + 0.5f);
            textPaint.setTextAlign(Paint.Align.CENTER);

            accentTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            accentTextPaint.setColor(getResources().getColor(ColorRes.accent));
            accentTextPaint.setTextSize(14 * metrics.density + 0.5f);
            accentTextPaint.setTextAlign(Paint.Align.CENTER);

            iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            iconPaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(ColorRes.accent), PorterDuff.Mode.SRC_ATOP));

            Rect bounds = new Rect();
            textPaint.getTextBounds("F", 0, 1, bounds);
            // Height of a capital letter plus 2 dp; it sizes the strip below the axis and spaces
            // the two stacked labels.
            labelHeight = bounds.height() + 2 * metrics.density + 0.5f;

        }

        // shortens the value to a few digits without rounding
        private String formatValue(double value)
        {
            // Same truncation rules as the fragment's formatValue, kept local to this view.
            String number = String.valueOf(value);
            int index = number.indexOf('.');
            if (index >= 0 && number.indexOf('E') < 0) {
                if (index >= 3)
                    number = number.substring(0, index);
                else if (number.charAt(0) != '0' && number.length() > 4)
                    number = number.substring(0, 4);
                else if (number.length() > 5)
                    number = number.substring(0, 5);
            }
            return number;
        }

        private float centerX, centerY;
        /**
         * Called from recalculate() as (inf, distance, hyperfocal, nearLimit, farLimit).
         */
        public void setValues(boolean inf, double distance, double hyperfocal, double nearLimit, double farLimit)
        {
            infinite = inf;
            this.distance = distance;
            this.hyperfocal = hyperfocal;
            this.nearLimit = nearLimit;
            this.farLimit = farLimit;
            progress = 1.0f;
            invalidate();
        }

        /**
         * Positions are fractions of the width: the near limit sits at 4/15, and the hyperfocal
         * marker is capped at 12/15 so it stays on screen when it lies far beyond the plotted
         * zone.
         */
        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // Same unit rule as recalculate(): an index above 1 means feet.
            boolean imperial = preferences.getInt(getString(PrefKeys.unitIndexKey), 0) > 1;
            Resources recources = this.getContext().getResources();
            DisplayMetrics metrics = recources.getDisplayMetrics();

            int width = this.getWidth();
            int height = this.getHeight();


            float top = 0;
            // Leaves one label height under the axis for the near and far values.
            float bottom = height - labelHeight;

            // Bitmaps are decoded from resources on each draw.
            Bitmap distanceIsLeft = BitmapFactory.decodeResource(getResources(), DrawableRes.leftImage);
            canvas.drawBitmap(distanceIsLeft, 0, bottom - 32 * metrics.density - 0.5f, null);

            Bitmap distanceIsRight = BitmapFactory.decodeResource(getResources(), DrawableRes.rightImage);
            canvas.drawBitmap(distanceIsRight, width - 90 * metrics.density - 0.5f, bottom - 100 * metrics.density - 0.5f, null);

            float x;
            float icon1;
            float icon2;
            float icon1End;
            if (infinite)
            {
                // Integer arithmetic on width; 600 px gives x = 160.
                x = width * 4 / 15;
                float x2 = width * 8 / 15;
                // In the infinite case the focus distance is drawn at 8/15, and the hyperfocal
                // marker is scaled on the near-to-focus span instead of the infinite near-to-far
                // span.
                icon1 = (float) (x + (x2 - x) * (hyperfocal - nearLimit) / (distance - nearLimit));
                icon1 = icon1 > width * 12 / 15 ? width * 12 / 15 : icon1;
                icon2 = x2;
                // The shaded zone runs to the right edge, where ∞ replaces the far-limit value.
                icon1End = width;

                canvas.drawText("∞", icon1End - labelHeight / 2, bottom + labelHeight, textPaint);



            }
            else
            {
                x = width * 4 / 15;
                float x2 = width * 11 / 15;
                // Example at 600 px, near 3.389, far 9.527, hyperfocal 10.467: 160 + 280 × 7.078 /
                // 6.138 is about 483, clamped to 480.
                icon1 = (float) (x + (x2 - x) * (hyperfocal - nearLimit) / (farLimit - nearLimit));
                icon1 = icon1 > width * 12 / 15 ? width * 12 / 15 : icon1;
                // Same example: 160 + 280 × 1.611 / 6.138, about 233.5 px for the focus marker.
                icon2 = (float) (x + (x2 - x) * (distance - nearLimit) / (farLimit - nearLimit));
                icon1End = x2;
                canvas.drawText(formatValue(imperial ? farLimit / 0.3048 : farLimit) + getString(imperial ? PrefKeys.feetSuffix : PrefKeys.metreSuffix), icon1End, bottom + labelHeight, textPaint);

            }
            float icon2Top = bottom - (48 * metrics.density + 0.5f);
            float icon1Top = bottom - (65 * metrics.density + 0.5f);
            // The hyperfocal label ends two label heights from the top; the distance label sits
            // two more below it, so the two never overlap.
            float labelTop = labelHeight * 2 + top;
            // labels move from the markers towards the top as progress grows
            float icon1Position = icon1Top + (labelTop - icon1Top) * progress;
            canvas.drawLine(0,bottom, width, bottom, axisPaint);
            // At progress 1 this is the top of the view, so the shading and dashed edges span the
            // full plot height.
            float lineBottomPosition = (bottom + (top - bottom) * progress);
            float icon2Position = icon2Top + (labelHeight * 2 + labelTop - icon2Top) * progress;
            canvas.drawRect(x, lineBottomPosition, icon1End, bottom, fillPaint);
            Path path = new Path();
            path.moveTo(x, bottom);
            path.lineTo(x, lineBottomPosition);
            path.moveTo(icon1End, bottom);
            path.lineTo(icon1End, lineBottomPosition);
            canvas.drawPath(path, dashPaint);

            Bitmap infinityIcon = BitmapFactory.decodeResource(getResources(), DrawableRes.hyperfocalIcon);
            canvas.drawBitmap(infinityIcon, icon1 - 15 * metrics.density - 0.5f, icon1Top, iconPaint);
            Bitmap focusIcon = BitmapFactory.decodeResource(getResources(), DrawableRes.focusIcon);
            canvas.drawBitmap(focusIcon, icon2 - 8 * metrics.density - 0.5f, icon2Top, iconPaint);
            canvas.drawText(formatValue(imperial ? nearLimit / 0.3048 : nearLimit) + getString(imperial ? PrefKeys.feetSuffix : PrefKeys.metreSuffix), x, bottom + labelHeight, textPaint);
            // Connector lines run from each marker up to just below its label, offset by 6 dp.
            canvas.drawLine(icon2, icon2Top, icon2, icon2Position + 6 * metrics.density, accentTextPaint);
            canvas.drawLine(icon1, icon1Top, icon1, icon1Position + 6 * metrics.density, accentTextPaint);
            canvas.drawText(getString(PrefKeys.distanceLabel) + ":" + formatValue(imperial ? distance / 0.3048 : distance) + getString(imperial ? PrefKeys.feetSuffix : PrefKeys.metreSuffix), icon2, icon2Position, textPaint);
            canvas.drawText(getString(PrefKeys.hyperfocalLabel) + ":" + formatValue(imperial ? hyperfocal / 0.3048 : hyperfocal) + getString(imperial ? PrefKeys.feetSuffix : PrefKeys.metreSuffix), icon1, icon1Position, textPaint);


        }

        @Override
        protected void onSizeChanged (int w, int h, int oldw, int oldh) {
            // Recomputed on every size change; centerY is deliberately set equal to centerX, half
            // the width.
            plotRect = new RectF(0, 0, w, h);
            centerX = w / 2.0f;
            centerY = centerX;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        SharedPreferences.Editor editor = (preferences = PreferenceManager.getDefaultSharedPreferences(getActivity())).edit();
        View view = inflater.inflate(LayoutIds.calculatorFragment, container, false);
        frontDepthText = view.findViewById(ViewIds.frontDepthText);
        backDepthText = view.findViewById(ViewIds.backDepthText);
        totalDepthText = view.findViewById(ViewIds.totalDepthText);
        frontPercentText = view.findViewById(ViewIds.frontPercentText);
        extraResultText = view.findViewById(ViewIds.extraResultText);
        backPercentText = view.findViewById(ViewIds.backPercentText);
        typeButton = view.findViewById(ViewIds.circleOfConfusionButton);
        String[] items = getResources().getStringArray(ArrayIds.circleOfConfusionLabels);
        // The stored index, default 0, restores the previously chosen label; it must stay within
        // the labels array.
        typeButton.setText(items[preferences.getInt(getString(PrefKeys.circleOfConfusionIndexKey), 0)]);
        typeButton.setOnClickListener(new ListDialogClickListener(this, items, editor));



        ExtSpinnerWheel distanceWheel = view.findViewById(ViewIds.distanceWheel);
        // The wheel value passed in is ignored; recalculate() reads its inputs from preferences.
        distanceWheel.setOnSpinnerWheelDataChangeListener(new ExtSpinnerWheel.OnSpinnerWheelDataChangeListener() {
            @Override
            public void onDataChanged(String values) {
                recalculate();
            }
        });
        ExtSpinnerWheel apertureWheel = view.findViewById(ViewIds.apertureWheel);
        apertureWheel.setOnSpinnerWheelDataChangeListener(new ExtSpinnerWheel.OnSpinnerWheelDataChangeListener() {
            @Override
            public void onDataChanged(String values) {
                recalculate();
            }
        });

        unitButton = view.findViewById(ViewIds.unitButton);
        items = getResources().getStringArray(ArrayIds.unitLabels);
        unitButton.setText(items[preferences.getInt(getString(PrefKeys.unitIndexKey), 0)]);
        unitButton.setOnClickListener(new AltListDialogClickListener(this, items, editor));
        ((ExtEditText) view.findViewById(ViewIds.valueInput)).addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recalculates after every edit to the value field.
                recalculate();
            }
        });

        ((MainActivity)getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.valueInput));

        sectionOne = view.findViewById(ViewIds.sectionOne);
        sectionTwo = view.findViewById(ViewIds.sectionTwo);
        sectionThree = view.findViewById(ViewIds.sectionThree);
        sectionFour = view.findViewById(ViewIds.sectionFour);




        // The graph must exist before the recalculate() below, which calls setValues on it.
        graph = new GraphView(getActivity());
        FrameLayout graphLayout = view.findViewById(ViewIds.graphContainer);
        graphLayout.addView(graph);


        // Fills the container in both directions.
        graph.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 1));

        // Fills the results and graph from stored preferences before the view is shown.
        recalculate();
        return view;
    }

    @Override
    public void onPause() {
        // Only delegates to the superclass; no preferences are written here.
        super.onPause();
    }


}
