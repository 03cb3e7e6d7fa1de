package com.quanetro.pluto.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import res.PrefKeys;
import res.Styleable;

import java.util.Locale;

/**
 * Edit text bound to a SharedPreferences key. The editTextType attribute picks one of three modes.
 * "integer" and "decimal" values are filtered and saved on every edit. "hms" holds a count of
 * seconds, shown as hours, minutes and seconds.
 */
public class ExtEditText extends AppCompatEditText implements TimePickerView.TimeChangeListener {
    private String hint = "";
    private int defaultInt;
    private float defaultFloat;
    private String prefKey = "";
    private String editTextType = "";
    private int hour;
    private int minute;
    private int second;
    private int maxInt = 1000000;
    private float maxFloat = 1000000;
    private String unit = "";
    private int decimalPlaces = 1;
    private int minInt;
    private float minFloat;
    SharedPreferences prefs;

    public ExtEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context, attrs, 0);
        }
    }

    /**
     * Has an effect only in "integer" mode; the other modes ignore the call.
     */
    public void setNumber(int number){
        if( this.editTextType.equals("integer")){
            this.setText(""+number);
        }
    }

    public void setNumber(float number){
        if( this.editTextType.equals("decimal")){
            // Has an effect only in "decimal" mode. The text always gets one decimal place,
            // whatever decimalPlaces says.
            this.setText(String.format(Locale.US, "%.1f", number));
        }
    }
    private void init(Context context, AttributeSet attrs, int defStyle) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, Styleable.ExtEditText, defStyle, 0);

        if (a.hasValue(Styleable.ExtEditText_hint)) {
            //set hint value
            hint = a.getString(Styleable.ExtEditText_hint);
        }
        prefKey = a.getString(Styleable.ExtEditText_prefKey);

        // The editTextType attribute must be set, because the mode checks below call equals on
        // this value.
        editTextType = a.getString(Styleable.ExtEditText_editTextType);

        // Get default value if default value is defined
        // "hms": an integer time in seconds which will be converted to H:M:S for display and editing
        if (this.editTextType.equals("hms")) {
            if (a.hasValue(Styleable.ExtEditText_defaultValue)) {
                // The attribute is read as a float and cut to an int, e.g. 90.7 becomes 90.
                // Without the attribute, defaultInt stays 0.
                defaultInt = (int) a.getFloat(Styleable.ExtEditText_defaultValue, 100f);
            }
        } else {
            if (this.editTextType.equals("integer")) {
                if (a.hasValue(Styleable.ExtEditText_defaultValue)) {
                    defaultInt = (int) a.getFloat(Styleable.ExtEditText_defaultValue, 100f);
                }
                if (a.hasValue(Styleable.ExtEditText_maxValue)) {
                    maxInt = (int) a.getFloat(Styleable.ExtEditText_maxValue, 1000000);
                }
                if (a.hasValue(Styleable.ExtEditText_minValue)) {
                    minInt = (int) a.getFloat(Styleable.ExtEditText_minValue, 0);
                }
            } else {
                if (this.editTextType.equals("decimal")) {
                    if (a.hasValue(Styleable.ExtEditText_defaultValue)) {
                        defaultFloat = a.getFloat(Styleable.ExtEditText_defaultValue, 100f);
                    }
                    if (a.hasValue(Styleable.ExtEditText_maxValue)) {
                        maxFloat = a.getFloat(Styleable.ExtEditText_maxValue, 1000000f);
                    }
                    if (a.hasValue(Styleable.ExtEditText_minValue)) {
                        minFloat = a.getFloat(Styleable.ExtEditText_minValue, 0f);
                    }
                    if (a.hasValue(Styleable.ExtEditText_decimalPlaces)) {
                        decimalPlaces = a.getInt(Styleable.ExtEditText_decimalPlaces, 1);
                    }
                }
            }
        }

        if (a.hasValue(Styleable.ExtEditText_unit)) {
            //set external units
            unit = a.getString(Styleable.ExtEditText_unit);
        }

        // No attribute may be read after recycle, so every read must come before this line.
        a.recycle();

        TextWatcher tw = new TextWatcher() {
            private String lastText = "";

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (!sequence.toString().equals(lastText)) {
                    // Removing the watcher stops the setText below from calling this method again.
                    // It is added back once the text and caret are in place.
                    ExtEditText.this.removeTextChangedListener(this);
                    String updatedText = sequence.toString();

                    if (editTextType.equals("integer")) {
                        // Only digits are kept, so the unit suffix and any sign are stripped, e.g.
                        // "12kg" becomes "12". Empty text counts as 0. Parsed as a long, so a key
                        // that takes the digits past int range is refused as above maxInt.
                        updatedText = updatedText.replaceAll("[^0-9]", "");
                        long newVal = Long.parseLong(updatedText.equals("") ? "0" : updatedText);
                        // A value above maxInt puts back the stored value, which is the number
                        // shown before the edit, also on the first edit after loading.
                        if (newVal > maxInt) {
                            updatedText = "" + prefs.getInt(prefKey, defaultInt);
                        } else {
                            updatedText = String.format("%d", newVal);
                        }
                    } else if (editTextType.equals("decimal")) {
                        // Digits and the first dot are kept, so a second dot is dropped. Empty text
                        // or a lone dot counts as 0.
                        updatedText = updatedText.replaceAll("[^.\\d]", "");
                        int dot = updatedText.indexOf('.') + 1;
                        updatedText = updatedText.substring(0, dot) + updatedText.substring(dot).replace(".", "");
                        float newValF = Float.parseFloat(updatedText.replace(".", "").equals("") ? "0" : updatedText);
                        if (newValF > maxFloat) {
                            updatedText = "" + prefs.getFloat(prefKey, defaultFloat);
                        } else {
                            // Builds the format from decimalPlaces, e.g. 2 gives "%.2f", which
                            // turns 3.14159 into "3.14". Always with a dot, which the parse below reads.
                            updatedText = String.format(Locale.US, String.format("%%.%df", decimalPlaces), newValF);
                        }
                    }
                    lastText = updatedText;
                    final String html_format = "<b>" + updatedText + "</b><small><small><small>" + unit + "</small></small></small>";
                    ExtEditText.this.setText(Html.fromHtml(html_format));
                    // updatedText does not include the unit, so the caret lands after the number
                    // and before the unit.
                    ExtEditText.this.setSelection(updatedText.length());
                    ExtEditText.this.addTextChangedListener(this);

                    SharedPreferences.Editor editor = prefs.edit();

                    if (editTextType.equals("integer")) {
                        // The saved value is parsed from the formatted text, so the stored value
                        // matches what is shown.
                        editor.putInt(prefKey, Integer.parseInt(updatedText));
                    } else if (editTextType.equals("decimal")) {
                        editor.putFloat(prefKey, Float.parseFloat(updatedText));
                    }
                    editor.apply();
                }
            }
        };

        if (this.editTextType.equals("hms")) {
            // Get value from loaded value in prefs
            int totalSeconds = prefs.getInt(prefKey, defaultInt);
            // Splits the stored total into parts, e.g. 3725 gives 1 h, 2 min, 5 s. onTimeChanged
            // then writes the total back to prefs.
            this.onTimeChanged(totalSeconds / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60);
        } else if (this.editTextType.equals("integer")) {
            // Get value from loaded value in prefs
            final String editTextText = "" + prefs.getInt(prefKey, defaultInt);
            final String html_format = "<b>" + editTextText + "</b><small><small><small>" + unit + "</small></small></small>";
            this.setText(Html.fromHtml(html_format));
            // As after each edit, the caret goes after the number, before the unit.
            this.setSelection(editTextText.length());
            // The watcher is added after the first setText, so loading the stored value does not
            // trigger a save.
            this.addTextChangedListener(tw);
        } else if (this.editTextType.equals("decimal")) {
            // Get value from loaded value in prefs
            final String editTextText = "" + prefs.getFloat(prefKey, defaultFloat);
            final String html_format = "<b>" + editTextText + "</b><small><small><small>" + unit + "</small></small></small>";
            this.setText(Html.fromHtml(html_format));
            this.setSelection(editTextText.length());
            this.addTextChangedListener(tw);
        }
    }

    // Updates the time from the time picker, refreshes the text and persists the total seconds
    @Override
    public void onTimeChanged(int hour, int minute, int second) {
        // Hours show only when nonzero. Minutes show when hours or minutes are nonzero. Seconds
        // always show, so (0, 0, 7) shows only "7" with the seconds unit.
        this.hour = hour;
        this.minute = minute;
        this.second = second;

        String html_format = "";
        if (hour > 0) {
            html_format += "<b>" + hour + "</b><small><small><small>" + this.getContext().getString(PrefKeys.hoursUnit) + " </small></small></small>";
            html_format += minute + "<small><small><small>" + this.getContext().getString(PrefKeys.minutesUnit) + " </small></small></small>";
        } else if (minute > 0) {
            html_format += minute + "<small><small><small>" + this.getContext().getString(PrefKeys.minutesUnit) + " </small></small></small>";
        }
        html_format += second + "<small><small><small>" + this.getContext().getString(PrefKeys.secondsUnit) + " </small></small></small>";
        this.setText(Html.fromHtml(html_format));

        SharedPreferences.Editor editor = prefs.edit();
        // Stored as total seconds, e.g. (1, 2, 5) gives 3725.
        int seconds = hour * 3600 + minute * 60 + second;

        //save value to persistent
        editor.putInt(prefKey, seconds);
        editor.apply();
    }

    public String getEditTextType() {
        return this.editTextType;
    }

    public int getHour() { return hour;}

    public int getMinute() { return minute;}

    public int getSecond() { return second;}

    public void setUnit(String unit) { this.unit = unit;}
}
