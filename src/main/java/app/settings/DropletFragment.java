/*
 * Runs a two-page droplet screen: a send page with per-drop delay and size inputs, a settings page
 * slid in beside it, and a shared stepping panel. Every button goes through one onClick that
 * branches on the view id. Clicking a parameter button sets currentKey, which then decides the
 * preference keys that the panel's confirm, decrease, increase and timer actions use.
 * sendDropletConfig reads nine stored parameters to build a text command for App.sendMessage. A
 * repeating CountDownTimer kept on App steps the value and resends on each tick; confirm, pause,
 * view creation and detach each cancel it.
 */
package app.settings;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ExtButton;
import com.quanetro.pluto.helper.ExtEditText;

import res.DrawableRes;
import res.ViewIds;
import res.LayoutIds;
import res.ActionCodes;
import res.PrefKeys;

public class DropletFragment extends Fragment implements View.OnClickListener
{
    /**
     * Supplies sound, message sending and the countDownTimer field, which outlives any single
     * view.
     */
    private App app;
    private MainActivity activity;
    private SharedPreferences prefs;
    private LinearLayout modeSlideLayout;
    private LinearLayout settingsLayout;
    private ExtButton mainButton;
    private ExtEditText flashDelayEdit;
    private ExtEditText drop2DelayEdit;
    private ExtEditText drop3DelayEdit;
    private ExtEditText drop4DelayEdit;
    private ExtEditText drop1SizeEdit;
    private ExtEditText drop2SizeEdit;
    private ExtEditText drop3SizeEdit;
    private ExtEditText drop4SizeEdit;
    /**
     * Stepping panel: a parameter button shows it with a fade-in, and confirm hides it again.
     */
    private View panel;
    private TextView labelText;
    private ExtEditText valueEdit;
    private ExtEditText stepEdit;
    private ExtEditText timerEdit;
    private ImageButton playButton;
    /**
     * Null until a parameter button is clicked; after that it holds one of eight names such as
     * "drop2_delay", which is spliced into keys like "droplet_drop2_delay_key" and
     * "droplet_drop2_delay_step_key".
     */
    private String currentKey;
    private ImageButton toggleButton;
    private ImageView leftIcon;
    private ImageView rightIcon;
    /**
     * 0 for the first page and 1 for the settings page; only the toggle button changes it.
     */
    private int pageIndex = 0;

    // Builds the "pm <program> <values...>" command from the stored settings and sends it
    private void sendDropletConfig() {
        this.app.playSound(ActionCodes.droplet_send);
        // Every value is followed by a space, so with activeProgram at ordinal 2 and no stored
        // parameters the command is "pm 2 2400 0 0 0 0 0 0 0 0 ", trailing space included.
        String command = String.format("pm %d ", this.app.activeProgram.ordinal())
                + this.prefs.getInt(getString(PrefKeys.pref_droplet_param_1), 2400) + " "
                + this.prefs.getInt(getString(PrefKeys.pref_droplet_param_2), 0) + " "
                + this.prefs.getInt(getString(PrefKeys.pref_droplet_param_3), 0) + " "
                + this.prefs.getInt(getString(PrefKeys.pref_droplet_param_4), 0) + " "
                + this.prefs.getInt(getString(PrefKeys.pref_droplet_param_5), 0) + " "
                + this.prefs.getInt(getString(PrefKeys.pref_droplet_param_6), 0) + " "
                + this.prefs.getInt(getString(PrefKeys.pref_droplet_param_7), 0) + " "
                + this.prefs.getInt(getString(PrefKeys.pref_droplet_param_8), 0) + " "
                + this.prefs.getInt(getString(PrefKeys.pref_droplet_param_9), 0) + " ";
        this.app.sendMessage(command);
    }

    @Override
    public void onClick(View view) {
        // A new editor is made on each click; the play branch captures this same editor and reuses
        // it on every tick.
        SharedPreferences.Editor editor = this.prefs.edit();
        // Dispatches by id: send, the eight parameter pickers, then the panel's confirm, decrease,
        // increase and play/pause buttons.
        if (view.getId() == ViewIds.btn_droplet_send) {
            sendDropletConfig();
        } else if (view.getId() == ViewIds.btn_droplet_flash_delay || view.getId() == ViewIds.btn_droplet_2_delay || view.getId() == ViewIds.btn_droplet_3_delay || view.getId() == ViewIds.btn_droplet_4_delay || view.getId() == ViewIds.btn_droplet_1_size || view.getId() == ViewIds.btn_droplet_2_size || view.getId() == ViewIds.btn_droplet_3_size || view.getId() == ViewIds.btn_droplet_4_size) {
            // Each picker sets currentKey and the panel label; these key names must match the
            // strings tested in the confirm branch.
            if (view.getId() == ViewIds.btn_droplet_flash_delay) {
                this.currentKey = "flash_delay";
                this.labelText.setText(getString(PrefKeys.lbl_droplet_flash_delay));
            } else if (view.getId() == ViewIds.btn_droplet_2_delay) {
                this.currentKey = "drop2_delay";
                this.labelText.setText(getString(PrefKeys.lbl_droplet_2_delay));
            } else if (view.getId() == ViewIds.btn_droplet_3_delay) {
                this.currentKey = "drop3_delay";
                this.labelText.setText(getString(PrefKeys.lbl_droplet_3_delay));
            } else if (view.getId() == ViewIds.btn_droplet_4_delay) {
                this.currentKey = "drop4_delay";
                this.labelText.setText(getString(PrefKeys.lbl_droplet_4_delay));
            } else if (view.getId() == ViewIds.btn_droplet_1_size) {
                this.currentKey = "drop1_size";
                this.labelText.setText(getString(PrefKeys.lbl_droplet_drop1_size));
            } else if (view.getId() == ViewIds.btn_droplet_2_size) {
                this.currentKey = "drop2_size";
                this.labelText.setText(getString(PrefKeys.lbl_droplet_drop2_size));
            } else if (view.getId() == ViewIds.btn_droplet_3_size) {
                this.currentKey = "drop3_size";
                this.labelText.setText(getString(PrefKeys.lbl_droplet_drop3_size));
            } else if (view.getId() == ViewIds.btn_droplet_4_size) {
                this.currentKey = "drop4_size";
                this.labelText.setText(getString(PrefKeys.lbl_droplet_drop4_size));
            }
            // Loads the panel from this parameter's own entries (defaults 100 and 5) and from the
            // timer setting shared by all parameters (default 5).
            this.valueEdit.setNumber(this.prefs.getInt("droplet_" + this.currentKey + "_key", 100));
            this.stepEdit.setNumber(this.prefs.getInt("droplet_" + this.currentKey + "_step_key", 5));
            this.timerEdit.setNumber(this.prefs.getInt(getString(PrefKeys.pref_droplet_timer), 5));
            // Made visible before alpha is faded from 0 to 1 over 250 ms, so the fade can be seen.
            this.panel.setVisibility(View.VISIBLE);
            ObjectAnimator opacityAnim = ObjectAnimator.ofFloat(this.panel, "alpha", 0.0f, 1.0f);
            opacityAnim.setDuration(250L);
            opacityAnim.start();
        } else if (view.getId() == ViewIds.btn_droplet_confirm) {
            // confirmEdit stays null when currentKey matches none of the eight names, for example
            // before any picker was used, and then no row input is updated.
            ExtEditText confirmEdit = null;
            SharedPreferences sharedPref = null;
            String key = null;
            // Every branch reads pref_droplet_value with default 5 into the matching row's input;
            // only the target input differs.
            if ("flash_delay".equals(this.currentKey)) {
                confirmEdit = this.flashDelayEdit;
                sharedPref = this.prefs;
                key = getString(PrefKeys.pref_droplet_value);
            } else if ("drop2_delay".equals(this.currentKey)) {
                confirmEdit = this.drop2DelayEdit;
                sharedPref = this.prefs;
                key = getString(PrefKeys.pref_droplet_value);
            } else if ("drop3_delay".equals(this.currentKey)) {
                confirmEdit = this.drop3DelayEdit;
                sharedPref = this.prefs;
                key = getString(PrefKeys.pref_droplet_value);
            } else if ("drop4_delay".equals(this.currentKey)) {
                confirmEdit = this.drop4DelayEdit;
                sharedPref = this.prefs;
                key = getString(PrefKeys.pref_droplet_value);
            } else if ("drop1_size".equals(this.currentKey)) {
                confirmEdit = this.drop1SizeEdit;
                sharedPref = this.prefs;
                key = getString(PrefKeys.pref_droplet_value);
            } else if ("drop2_size".equals(this.currentKey)) {
                confirmEdit = this.drop2SizeEdit;
                sharedPref = this.prefs;
                key = getString(PrefKeys.pref_droplet_value);
            } else if ("drop3_size".equals(this.currentKey)) {
                confirmEdit = this.drop3SizeEdit;
                sharedPref = this.prefs;
                key = getString(PrefKeys.pref_droplet_value);
            } else if ("drop4_size".equals(this.currentKey)) {
                confirmEdit = this.drop4SizeEdit;
                sharedPref = this.prefs;
                key = getString(PrefKeys.pref_droplet_value);
            }
            if (confirmEdit != null) {
                confirmEdit.setNumber(sharedPref.getInt(key, 5));
            }
            // Copies the step setting shared by all parameters into this parameter's own step
            // entry.
            editor.putInt("droplet_" + this.currentKey + "_step_key", this.prefs.getInt(getString(PrefKeys.pref_droplet_step), 5));
            editor.apply();
            // Confirming also stops stepping: the icon goes back to play and any running timer is
            // cancelled and cleared.
            this.panel.setVisibility(View.INVISIBLE);
            this.playButton.setImageResource(DrawableRes.ic_button_play);
            if (this.app.countDownTimer != null) {
                this.app.countDownTimer.cancel();
                this.app.countDownTimer = null;
            }
        } else if (view.getId() == ViewIds.btn_droplet_decrease) {
            // Reads the shared value (default 400) and step (default 5) and stores the result
            // under the current parameter's key, floored at zero: 400-5 gives 395, while 3-5 gives
            // -2, which is clamped to 0.
            int currentValue = this.prefs.getInt(getString(PrefKeys.pref_droplet_value), 400);
            int stepValue = this.prefs.getInt(getString(PrefKeys.pref_droplet_step), 5);
            int newValue = currentValue - stepValue;
            if (newValue < 0) {
                newValue = 0;
            }
            this.valueEdit.setNumber(newValue);
            editor.putInt("droplet_" + this.currentKey + "_key", newValue);
            editor.apply();
        } else if (view.getId() == ViewIds.btn_droplet_increase) {
            int currentValue = this.prefs.getInt(getString(PrefKeys.pref_droplet_value), 400);
            int stepValue = this.prefs.getInt(getString(PrefKeys.pref_droplet_step), 5);
            // Same as decrease but with no floor or ceiling: 400+5 gives 405.
            int newValue = currentValue + stepValue;
            this.valueEdit.setNumber(newValue);
            editor.putInt("droplet_" + this.currentKey + "_key", newValue);
            editor.apply();
        } else if (view.getId() == ViewIds.btn_droplet_play_pause) {
            // A null app.countDownTimer means stopped. The timer lives on App, so it can outlast this
            // fragment's view.
            if (this.app.countDownTimer == null) {
                // The icon shows pause while the timer runs.
                this.playButton.setImageResource(DrawableRes.ic_button_pause);
                // timerSeconds*1000 is computed in int arithmetic; the default 5 gives a 5000 ms
                // tick interval.
                int timerSeconds = this.prefs.getInt(getString(PrefKeys.pref_droplet_timer), 5);
                // Steps the value and resends the configuration every timerSeconds until cancelled
                this.app.countDownTimer = new CountDownTimer(Long.MAX_VALUE, timerSeconds * 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                        // Value and step are read again from prefs on every tick, so changes made
                        // while the timer runs take effect on the next tick.
                        int currentValue = DropletFragment.this.prefs.getInt(DropletFragment.this.getString(PrefKeys.pref_droplet_value), 400);
                        int stepValue = DropletFragment.this.prefs.getInt(DropletFragment.this.getString(PrefKeys.pref_droplet_step), 5);
                        // A step of zero or less skips the increment, but the configuration is
                        // still sent.
                        if (stepValue > 0) {
                            int newValue = currentValue + stepValue;
                            DropletFragment.this.valueEdit.setNumber(newValue);
                            editor.putInt("droplet_" + DropletFragment.this.currentKey + "_key", newValue);
                            editor.apply();
                        }

                        // Sends on every tick, whether or not the value was stepped.
                        DropletFragment.this.sendDropletConfig();
                    }

                    @Override
                    public void onFinish() {
                    }
                };
                this.app.countDownTimer.start();
            } else {
                // A second press pauses: the icon returns to play and the timer is cancelled and
                // cleared, so the next press builds a fresh timer with the current timer setting.
                this.playButton.setImageResource(DrawableRes.ic_button_play);
                this.app.countDownTimer.cancel();
                this.app.countDownTimer = null;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity with an App application; prefs has to be set here because
        // onCreateView and every click branch read it.
        this.app = (App) activity.getApplication();
        this.activity = (MainActivity) activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.prefs.edit();
        final View root = inflater.inflate(LayoutIds.fragment_droplet, container, false);
        this.modeSlideLayout = (LinearLayout) root.findViewById(ViewIds.mode_slide_layout);
        this.settingsLayout = (LinearLayout) root.findViewById(ViewIds.settings_layout);
        this.mainButton = (ExtButton) root.findViewById(ViewIds.btn_droplet_send);
        // The send button reaches sendDropletConfig through onClick.
        this.mainButton.setOnClickListener(this);
        ((MainActivity) getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.input_droplet_1_size));
        ((MainActivity) getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.input_droplet_flash_delay));
        ((MainActivity) getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.input_droplet_2_size));
        ((MainActivity) getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.input_droplet_2_delay));
        ((MainActivity) getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.input_droplet_3_size));
        ((MainActivity) getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.input_droplet_3_delay));
        ((MainActivity) getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.input_droplet_4_size));
        ((MainActivity) getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.input_droplet_4_delay));
        ((MainActivity) getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.input_droplet_droplet_value));
        ((MainActivity) getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.input_droplet_droplet_step));
        ((MainActivity) getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.input_droplet_droplet_timer));
        // These twelve buttons share this fragment as their listener; onClick tells them apart by
        // id.
        root.findViewById(ViewIds.btn_droplet_flash_delay).setOnClickListener(this);
        root.findViewById(ViewIds.btn_droplet_2_delay).setOnClickListener(this);
        root.findViewById(ViewIds.btn_droplet_3_delay).setOnClickListener(this);
        root.findViewById(ViewIds.btn_droplet_4_delay).setOnClickListener(this);
        root.findViewById(ViewIds.btn_droplet_1_size).setOnClickListener(this);
        root.findViewById(ViewIds.btn_droplet_2_size).setOnClickListener(this);
        root.findViewById(ViewIds.btn_droplet_3_size).setOnClickListener(this);
        root.findViewById(ViewIds.btn_droplet_4_size).setOnClickListener(this);
        root.findViewById(ViewIds.btn_droplet_confirm).setOnClickListener(this);
        root.findViewById(ViewIds.btn_droplet_decrease).setOnClickListener(this);
        root.findViewById(ViewIds.btn_droplet_increase).setOnClickListener(this);
        root.findViewById(ViewIds.btn_droplet_play_pause).setOnClickListener(this);
        this.flashDelayEdit = (ExtEditText) root.findViewById(ViewIds.input_droplet_flash_delay);
        this.drop2DelayEdit = (ExtEditText) root.findViewById(ViewIds.input_droplet_2_delay);
        this.drop3DelayEdit = (ExtEditText) root.findViewById(ViewIds.input_droplet_3_delay);
        this.drop4DelayEdit = (ExtEditText) root.findViewById(ViewIds.input_droplet_4_delay);
        this.drop1SizeEdit = (ExtEditText) root.findViewById(ViewIds.input_droplet_1_size);
        this.drop2SizeEdit = (ExtEditText) root.findViewById(ViewIds.input_droplet_2_size);
        this.drop3SizeEdit = (ExtEditText) root.findViewById(ViewIds.input_droplet_3_size);
        this.drop4SizeEdit = (ExtEditText) root.findViewById(ViewIds.input_droplet_4_size);
        // panel, labelText and the three step inputs belong to the stepping panel that the
        // parameter buttons open.
        this.panel = root.findViewById(ViewIds.panel_droplet_steps);
        this.labelText = (TextView) root.findViewById(ViewIds.lbl_droplet_label);
        this.valueEdit = (ExtEditText) root.findViewById(ViewIds.input_droplet_droplet_value);
        this.stepEdit = (ExtEditText) root.findViewById(ViewIds.input_droplet_droplet_step);
        this.timerEdit = (ExtEditText) root.findViewById(ViewIds.input_droplet_droplet_timer);
        this.playButton = (ImageButton) root.findViewById(ViewIds.btn_droplet_play_pause);
        // The settings page starts gone; the first toggle makes it visible before sliding it in.
        this.settingsLayout.setVisibility(View.GONE);
        this.leftIcon = (ImageView) root.findViewById(ViewIds.droplet_page_indicator_left);
        this.rightIcon = (ImageView) root.findViewById(ViewIds.droplet_page_indicator_right);
        this.toggleButton = (ImageButton) root.findViewById(ViewIds.btn_droplet_toggle_page);
        this.toggleButton.setImageResource(DrawableRes.ic_toggle_right);
        this.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectAnimator modeAnimation;
                ObjectAnimator settingsAnimation;
                // From page 0: show settings, mark page 1, swap the indicator icons, then slide
                // both layouts by the pager width; with a width of 1080 the mode layout moves from
                // 0 to -1080 and settings moves from 1080 to 0.
                if (DropletFragment.this.pageIndex == 0) {
                    DropletFragment.this.settingsLayout.setVisibility(View.VISIBLE);
                    DropletFragment.this.pageIndex = 1;
                    DropletFragment.this.leftIcon.setImageResource(DrawableRes.ic_page_location_sel);
                    DropletFragment.this.rightIcon.setImageResource(DrawableRes.ic_page_location);
                    DropletFragment.this.toggleButton.setImageResource(DrawableRes.ic_toggle_left);
                    // The width is read at click time, so it follows the current layout size.
                    int slideDistance = root.findViewById(ViewIds.pager_root_layout).getWidth();
                    modeAnimation = ObjectAnimator.ofFloat(DropletFragment.this.modeSlideLayout, "translationX", 0.0f, -slideDistance);
                    modeAnimation.setDuration(200L);
                    settingsAnimation = ObjectAnimator.ofFloat(DropletFragment.this.settingsLayout, "translationX", slideDistance, 0.0f);
                } else {
                    // Back to page 0: the same two 200 ms slides run in reverse, and the settings
                    // layout stays VISIBLE but ends one width to the right.
                    DropletFragment.this.pageIndex = 0;
                    DropletFragment.this.leftIcon.setImageResource(DrawableRes.ic_page_location);
                    DropletFragment.this.rightIcon.setImageResource(DrawableRes.ic_page_location_sel);
                    DropletFragment.this.toggleButton.setImageResource(DrawableRes.ic_toggle_right);
                    int slideDistance = root.findViewById(ViewIds.pager_root_layout).getWidth();
                    modeAnimation = ObjectAnimator.ofFloat(DropletFragment.this.modeSlideLayout, "translationX", -slideDistance, 0.0f);
                    modeAnimation.setDuration(200L);
                    settingsAnimation = ObjectAnimator.ofFloat(DropletFragment.this.settingsLayout, "translationX", 0.0f, slideDistance);
                }
                settingsAnimation.setDuration(200L);
                // Both animations start together, so the two pages move side by side.
                modeAnimation.start();
                settingsAnimation.start();
            }
        });
        // Any timer still held on App is cancelled, so a newly built view starts with no stepping
        // running.
        if (this.app.countDownTimer != null) {
            this.app.countDownTimer.cancel();
            this.app.countDownTimer = null;
        }
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The stepping timer lives on App, so it is stopped once this page goes away.
        if (this.app.countDownTimer != null) {
            this.app.countDownTimer.cancel();
            this.app.countDownTimer = null;
        }
    }
}
