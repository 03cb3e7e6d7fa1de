/*
 * Shows a threshold setting screen built from the shared settings layout. The seek arc starts from
 * the stored threshold, and every change writes the raw threshold and an exponentially scaled copy
 * to the default shared preferences. A dialog list picks a second setting, saving the chosen value
 * string and its index and relabelling the button. onAttach must come before onCreateView, because
 * it caches the preferences and the MainActivity host that the setup and the close button need.
 */
package app.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ArcProgress;
import com.quanetro.pluto.helper.SeekArc;

import res.ArrayIds;
import res.ColorRes;
import res.DrawableRes;
import res.LayoutIds;
import res.PrefKeys;
import res.StyleRes;
import res.ViewIds;

/**
 * The fragment's own onClick handles only the close button; the choice button uses
 * ChoiceDialogListener.
 */
public class ThresholdSettingFragment extends Fragment implements View.OnClickListener {
    private ArcProgress arcProgress;
    private SeekArc seekArc;
    private ImageView previewImage;
    private App app;
    private MainActivity activity;
    private SharedPreferences prefs;
    /**
     * Holds the threshold last loaded or set from the arc; 50 is also the default for the
     * preference read.
     */
    private int threshold = 50;
    // choice dialog and button
    Button choiceButton;
    /**
     * Package-visible so the inner listeners can store the dialog they open and later dismiss it.
     */
    AlertDialog choiceDialog;

    @Override
    public void onAttach(Activity activity) {
        // The casts below require a MainActivity host whose application is App.
        super.onAttach(activity);
        app = (App) activity.getApplication();
        this.activity = (MainActivity) activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.settings_fragment, container, false);
        // Not used by the seek arc, which makes its own editors; it is passed to
        // ChoiceDialogListener and reused on every pick.
        SharedPreferences.Editor editor = prefs.edit();

        // close button
        view.findViewById(ViewIds.close_button).setOnClickListener(this);
        // ArcProgress
        arcProgress = (ArcProgress) view.findViewById(ViewIds.arc_progress);
        // Turns the arc's text colour transparent so its text is not seen.
        arcProgress.setTextColor(getResources().getColor(android.R.color.transparent));
        // Set up preview image
        previewImage = (ImageView) view.findViewById(ViewIds.preview_image);
        previewImage.setImageResource(DrawableRes.threshold_preview);
        // SeekArc
        seekArc = (SeekArc) view.findViewById(ViewIds.seek_arc);
        // Loads the stored threshold into both the field and the arc before the listener is
        // attached, so this initial value is not written back.
        seekArc.setProgress(threshold = prefs.getInt(getString(PrefKeys.pref_threshold), 50));
        // SeekArc listener
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                threshold = progress;
                // Scaled as 50 / 100^((threshold - 50) / 50), truncated to int. A threshold of 40
                // gives 50 / 0.398, about 125.6, stored as 125; 50 gives 50; 100 gives 0.5, stored
                // as 0.
                SharedPreferences.Editor editor = prefs.edit();
                // put threshold value
                editor.putInt(getString(PrefKeys.pref_threshold), threshold);
                // put exponentially scaled value
                editor.putInt(
                        getString(PrefKeys.pref_threshold_scaled),
                        (int) (50.0 / Math.pow(100.0, (threshold - 50.0F) / 50.0F))
                );
                // apply() updates memory immediately and writes to disk in the background, so
                // saving on every progress step does not block.
                editor.apply();
            }
        });

        // show the view and register it with MainActivity
        view.findViewById(ViewIds.threshold_ext_focus_view).setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.threshold_ext_focus_view));

        // button that opens a choice dialog
        choiceButton = (Button) view.findViewById(ViewIds.choice_button);
        final String[] items = getResources().getStringArray(ArrayIds.choice_labels);
        // Label comes from the saved index, defaulting to 0, which must be within the labels
        // array.
        choiceButton.setText(items[prefs.getInt(getString(PrefKeys.pref_threshold_choice_index), 0)]);
        // open the choice dialog on click
        choiceButton.setOnClickListener(new ChoiceDialogListener(this, items, editor));
        // Shows the choice panel that belongs to this screen.
        view.findViewById(ViewIds.threshold_choice_panel).setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Holds the fragment, labels and editor because each click builds a new dialog and item
     * listener from them.
     */
    class ChoiceDialogListener implements View.OnClickListener {
        final ThresholdSettingFragment fragment;
        final String[] items;
        final SharedPreferences.Editor editor;

        ChoiceDialogListener(ThresholdSettingFragment fragment, String[] items, SharedPreferences.Editor editor) {
            this.fragment = fragment;
            this.items = items;
            this.editor = editor;
        }

        @Override
        public void onClick(View view) {
            ListView list_view = new ListView(fragment.getActivity());
            // Rows use the choice list item layout, with each label placed in choice_item_text.
            list_view.setAdapter(new ArrayAdapter(fragment.getActivity(), LayoutIds.choice_list_item, ViewIds.choice_item_text, items));

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(
                    fragment.getActivity(),
                    StyleRes.choice_dialog_theme);
            builder.setView(list_view);
            TextView title = new TextView(fragment.getActivity());
            title.setText(fragment.getString(PrefKeys.choice_dialog_title));
            title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            title.setTextColor(fragment.getResources().getColor(ColorRes.dialog_title_text));
            // Interpreted as 20 sp, the unit of TextView.setTextSize(float).
            title.setTextSize(20);
            builder.setCustomTitle(title);

            list_view.setOnItemClickListener(new ChoiceItemListener(this));
            // Kept on the fragment so the item listener can dismiss the dialog after a selection.
            fragment.choiceDialog = builder.create();
            fragment.choiceDialog.show();
            DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
            Window dialogWindow = fragment.choiceDialog.getWindow();
            // Resizes the window after show() to 200 by 180 dp; at density 1.5 that is 300 by 270
            // pixels.
            dialogWindow.setLayout(
                    (int) (200 * metrics.density),
                    (int) (180 * metrics.density)
            );
        }

        class ChoiceItemListener implements AdapterView.OnItemClickListener {

            final ChoiceDialogListener dialogListener;

            ChoiceItemListener(ChoiceDialogListener dialogListener) {
                this.dialogListener = dialogListener;
            }

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Labels and values share the position index, so the values array needs at least
                // as many entries as the labels.
                final String[] values = dialogListener.fragment.getResources().getStringArray(ArrayIds.choice_values);
                dialogListener.editor.putString(dialogListener.fragment.getString(PrefKeys.pref_threshold_choice_value), values[position]);
                dialogListener.editor.putInt(dialogListener.fragment.getString(PrefKeys.pref_threshold_choice_index), position);
                // Saves the value string and the index together; the index restores the button
                // label in onCreateView.
                dialogListener.editor.apply();
                dialogListener.fragment.choiceButton.setText(dialogListener.items[position]);
                // Closes the dialog held by the fragment, which is the one most recently shown.
                dialogListener.fragment.choiceDialog.dismiss();
            }
        }
    }


    @Override
    public void onClick(View view) {
        // Only the close button calls this; it hands control to MainActivity.startProgram.
        activity.startProgram();
    }
}
