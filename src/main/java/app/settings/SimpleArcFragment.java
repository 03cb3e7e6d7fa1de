/*
 * Shows a preview-only screen built from the shared settings layout. The arc has transparent text
 * and no threshold triangle, and the captions, percent text, seek arc and choice row are hidden,
 * so no value can be edited here. The close button is the only control and calls
 * MainActivity.startProgram.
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

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ArcProgress;

import res.DrawableRes;
import res.LayoutIds;
import res.ViewIds;

public class SimpleArcFragment extends Fragment implements View.OnClickListener {
    private ArcProgress arcProgress;
    private ImageView previewImage;
    private App app;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (App) activity.getApplication();
        this.activity = (MainActivity) activity;
        // Throws ClassCastException unless the host is MainActivity and its application is App.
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
        // This screen turns off the threshold triangle that the editable setting screens leave as
        // it is.
        arcProgress.setShowThresholdTriangle(false);
        // Set up preview image
        previewImage = (ImageView) view.findViewById(ViewIds.preview_image);
        previewImage.setImageResource(DrawableRes.simple_arc_preview);

        // GONE rather than INVISIBLE, so the hidden views give up their space in the shared
        // layout.
        view.findViewById(ViewIds.setting_caption).setVisibility(View.GONE);
        view.findViewById(ViewIds.percent_caption).setVisibility(View.GONE);
        view.findViewById(ViewIds.percent_text).setVisibility(View.GONE);
        view.findViewById(ViewIds.seek_arc).setVisibility(View.GONE);
        view.findViewById(ViewIds.choice_row).setVisibility(View.GONE);

        return view;
    }


    @Override
    public void onDestroy() {
        // Adds nothing beyond the base Fragment teardown.
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Only the close button is given this listener. Starting the program puts the progress panel
        // over this screen.
        activity.startProgram();
    }
}
