/*
 * Shows the preview screen, whose action button either opens the serial number display or starts
 * the program, depending on whether the hosting MainActivity reports itself ready. onAttach must
 * run first, because onClick uses the cached activity. The four preview inputs get the activity's
 * focus-change listener.
 */
package app.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ExtButton;

import res.LayoutIds;
import res.ViewIds;

public class PreviewFragment extends Fragment implements View.OnClickListener {
    private App app;
    private MainActivity mainActivity;
    private ExtButton shutterButton;
    private SharedPreferences preferences;
    private boolean ready = false;

    @Override
    public void onClick(View v) {
        // Readiness is decided by the activity; this fragment only picks which of its two actions
        // to call.
        if (!mainActivity.isReady()) {
            mainActivity.showSerialNo();
        } else {
            mainActivity.startProgram();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.app = (App) (activity.getApplication());
        mainActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.edit();
        View view = inflater.inflate(LayoutIds.fragmentPreview, container, false);
        // The cast assumes the layout's action button is an ExtButton; any other view type there
        // throws ClassCastException.
        shutterButton = (ExtButton) view.findViewById(ViewIds.actionButton);
        shutterButton.setOnClickListener(this);

        ((MainActivity)getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.previewFirstInput));
        ((MainActivity)getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.previewSecondInput));
        ((MainActivity)getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.previewThirdInput));
        ((MainActivity)getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.previewFourthInput));

        return view;
    }
}
