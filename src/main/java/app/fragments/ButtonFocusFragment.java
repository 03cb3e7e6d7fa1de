/*
 * A screen with a confirm button and three focusable buttons, hosted by MainActivity. onAttach
 * caches the application, the host activity and the default shared preferences. onCreateView
 * inflates the layout, routes confirm clicks to this fragment's onClick and registers the three
 * buttons with the activity's focus-change listener. A click shows the serial number while the
 * activity reports it is not ready, and otherwise starts the program.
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

public class ButtonFocusFragment extends Fragment implements View.OnClickListener {
    private App app;
    private MainActivity activity;
    private SharedPreferences prefs;
    private ExtButton backButton;

    @Override
    public void onClick(final View v) {
        // The readiness check comes first, so startProgram is never reached from this screen while
        // the activity is not ready.
        if (!activity.isReady()) {
            activity.showSerialNo();
            return;
        }

        activity.startProgram();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.app = (App) activity.getApplication();
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        this.activity = (MainActivity) activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.buttonFocus, container, false);
        // The field named backButton holds the view with the confirmButton id.
        backButton = (ExtButton) root.findViewById(ViewIds.confirmButton);
        backButton.setOnClickListener(this);

        ((MainActivity)getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.firstFocusButton));
        ((MainActivity)getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.secondFocusButton));
        ((MainActivity)getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.thirdFocusButton));

        return root;
    }
}
