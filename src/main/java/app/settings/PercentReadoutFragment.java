/*
 * Shows a percent readout setting built from the shared settings layout. The seek arc and percent
 * text start from the stored readout percent. Each arc change updates the text and writes both the
 * percent and an exponentially scaled copy to the default shared preferences. The choice row is
 * hidden and the readout panel shown instead, so this screen has no choice dialog. Its close
 * button calls MainActivity.startProgram.
 */
package app.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ArcProgress;
import com.quanetro.pluto.helper.SeekArc;

import res.DrawableRes;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class PercentReadoutFragment extends Fragment implements View.OnClickListener {
    private ArcProgress arcProgress;
    private SeekArc seekArc;
    private ImageView previewImage;
    private App app;
    private MainActivity activity;
    private SharedPreferences prefs;
    private TextView percentText;
    /**
     * Tracks the stored readout percent; 50 matches the default used by the preference reads.
     */
    private int percent = 50;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (App) activity.getApplication();
        // The host must be MainActivity, with App as its application, or these casts throw.
        this.activity = (MainActivity) activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.settings_fragment, container, false);

        // close button
        view.findViewById(ViewIds.close_button).setOnClickListener(this);
        // ArcProgress
        arcProgress = (ArcProgress) view.findViewById(ViewIds.arc_progress);
        arcProgress.setTextColor(getResources().getColor(android.R.color.transparent));
        // Set up preview image
        previewImage = (ImageView) view.findViewById(ViewIds.preview_image);
        previewImage.setImageResource(DrawableRes.percent_readout_preview);
        // text telling percent
        percentText = (TextView) view.findViewById(ViewIds.percent_text);
        // Same key and default as the seek arc, so both show the same starting value, e.g. 50%.
        percentText.setText(prefs.getInt(getString(PrefKeys.pref_percent_readout), 50) + "%");
        // SeekArc
        seekArc = (SeekArc) view.findViewById(ViewIds.seek_arc);
        // Set before the listener exists, so loading does not trigger a preference write.
        seekArc.setProgress(percent = prefs.getInt(getString(PrefKeys.pref_percent_readout), 50));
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
                percent = progress;
                percentText.setText(percent + "%");
                // The scaled copy is 50 / 100^((percent - 50) / 50), cut to int: 60 gives 50 /
                // 2.51, about 19.9, stored as 19, and 40 gives about 125.
                SharedPreferences.Editor editor = prefs.edit();
                // put percent value
                editor.putInt(getString(PrefKeys.pref_percent_readout), percent);
                // put exponentially scaled value
                editor.putInt(
                        getString(PrefKeys.pref_percent_readout_scaled),
                        (int) (50.0 / Math.pow(100.0, (percent - 50.0F) / 50.0F))
                );
                editor.apply();
            }
        });

        // GONE removes the choice row from layout entirely, so it takes no space beside the
        // readout panel.
        view.findViewById(ViewIds.choice_row).setVisibility(View.GONE);
        view.findViewById(ViewIds.readout_panel).setVisibility(View.VISIBLE);

        return view;
    }


    @Override
    public void onClick(View view) {
        // Fired only by the close button; it calls MainActivity.startProgram.
        activity.startProgram();
    }
}
