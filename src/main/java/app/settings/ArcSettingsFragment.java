/*
 * Shows an arc-shaped percentage control and a choice button, and keeps both settings in the
 * default shared preferences. onAttach has to run before onCreateView, because the view setup
 * reads prefs and casts the host to MainActivity. Each move of the SeekArc writes the percent and
 * a derived factor straight away. The choice button hands one shared editor to ChoiceDialogOpener,
 * whose ChoiceItemListener later writes the pick and updates selectButton and dialog on this
 * fragment. The send button only asks the activity to start its program.
 */
package app.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ArcProgress;
import com.quanetro.pluto.helper.SeekArc;

import res.ArrayIds;
import res.DrawableRes;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class ArcSettingsFragment extends Fragment implements View.OnClickListener
{
    private App app;
    private MainActivity activity;
    private SharedPreferences prefs;
    private ArcProgress arcProgress;
    private SeekArc seekArc;
    /**
     * Starts at 50, but onCreateView overwrites it from pref_arc_percent; after that it follows
     * the SeekArc.
     */
    private int progress = 50;
    private TextView percentText;
    private ImageView icon;
    /**
     * Package-private so that ChoiceDialogOpener can store the dialog it builds here and
     * ChoiceItemListener can relabel the button and dismiss that dialog.
     */
    Button selectButton;
    AlertDialog dialog;

    @Override
    public void onClick(View v)
    {
        // Bound to btn_droplet_send in this layout; the clicked view is not inspected.
        this.activity.startProgram();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The host must be MainActivity and its application must be App, or these casts throw
        // ClassCastException.
        this.app = (App) activity.getApplication();
        this.activity = (MainActivity) activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutIds.fragment_arc_settings, container, false);

        // Not applied here: this editor goes to ChoiceDialogOpener and is reused by every choice
        // made while this view lives.
        SharedPreferences.Editor editor = this.prefs.edit();

        view.findViewById(ViewIds.btn_droplet_send).setOnClickListener(this);
        
        this.arcProgress = (ArcProgress) view.findViewById(ViewIds.arc_progress);
        // ArcProgress text is set transparent; the visible number comes from percentText.
        this.arcProgress.setTextColor(this.getResources().getColor(android.R.color.transparent));
        this.icon = (ImageView) view.findViewById(ViewIds.img_arc_icon);
        this.icon.setImageResource(DrawableRes.ic_arc_icon);

        this.percentText = (TextView) view.findViewById(ViewIds.txt_arc_percent);
        this.percentText.setText(this.prefs.getInt(this.getString(PrefKeys.pref_arc_percent), 50) + "%");

        this.seekArc = (SeekArc) view.findViewById(ViewIds.seek_arc);
        // Both reads use the default 50, so with nothing stored the text and the arc both start at
        // 50.
        this.progress = this.prefs.getInt(this.getString(PrefKeys.pref_arc_percent), 50);
        // Called before the listener is attached, so this initial value writes nothing back to
        // prefs.
        this.seekArc.setProgress(this.progress);
        this.seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }
            
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                // fromUser is not checked, so any progress change reported to this listener
                // updates the text and both stored values.
                ArcSettingsFragment.this.progress = progress;
                ArcSettingsFragment.this.percentText.setText(ArcSettingsFragment.this.progress + "%");
                SharedPreferences.Editor editor = ArcSettingsFragment.this.prefs.edit();
                // The next line stores a factor of 50 / 100^((p-50)/50) cut to int: p=25 gives
                // 50/0.1 = 500, p=75 gives 50/10 = 5, and at p=100 the result 0.5 truncates to 0.
                editor.putInt(ArcSettingsFragment.this.getString(PrefKeys.pref_arc_percent), ArcSettingsFragment.this.progress);
                // 0% -> 5000, 50% -> 50, 100% -> 0 (exponential scale)
                editor.putInt(ArcSettingsFragment.this.getString(PrefKeys.pref_arc_factor), (int) (50.0 / Math.pow(100.0, (ArcSettingsFragment.this.progress - 50.0f) / 50.0f)));
                // apply() writes asynchronously, so frequent drag updates do not block the UI
                // thread.
                editor.apply();
            }
        });

        view.findViewById(ViewIds.arc_seek_container).setVisibility(android.view.View.VISIBLE);
        ((MainActivity) this.getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.arc_seek_container));
        this.selectButton = (Button) view.findViewById(ViewIds.btn_arc_choice);
        String[] choiceLabels = this.getResources().getStringArray(ArrayIds.arc_choice_labels);
        // The stored index must lie inside arc_choice_labels, or this lookup throws
        // ArrayIndexOutOfBoundsException; with nothing stored it shows the first label.
        this.selectButton.setText(choiceLabels[this.prefs.getInt(this.getString(PrefKeys.pref_arc_choice_index), 0)]);
        this.selectButton.setOnClickListener(new ChoiceDialogOpener(this, choiceLabels, editor));
        view.findViewById(ViewIds.arc_choice_container).setVisibility(android.view.View.VISIBLE);

        return view;
    }
}
