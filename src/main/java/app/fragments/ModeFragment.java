/*
 * Shows the mode screen and switches between two panels according to a stored selection
 * preference. onAttach caches the application, the hosting MainActivity and the default shared
 * preferences, so it must run before onCreateView, which reads them. The action button starts the
 * program through the activity. The four inputs get the activity's focus-change listener, and the
 * wheel's change callback re-applies the same panel choice that onCreateView makes at start.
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
import com.quanetro.pluto.helper.ExtSpinnerWheel;

import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class ModeFragment extends Fragment implements View.OnClickListener
{
    private App app;
    private MainActivity mainActivity;
    private SharedPreferences preferences;
    /**
     * Package-private, unlike the other fields, and assigned only in onCreateView.
     */
    ExtSpinnerWheel modeWheel;

    @Override
    public void onClick(View v)
    {
        // In this class only the action button registers this listener, so every click here starts
        // the program.
        mainActivity.startProgram();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.app = (App)(activity.getApplication());
        this.mainActivity = (MainActivity)activity;
        // Read in onCreateView and in the wheel callback, so both depend on onAttach having run
        // first.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutIds.fragmentMode, container, false);
        view.findViewById(ViewIds.actionButton).setOnClickListener(this);

        ((MainActivity)getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.modeFirstInput));
        ((MainActivity)getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.modeSecondInput));
        ((MainActivity)getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.modeThirdInput));
        ((MainActivity)getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.modeFourthInput));

        // A missing key yields the default "0", so a fresh install shows the default panel; any
        // other stored value shows the alternate panel.
        if ("0".equals(preferences.getString(getString(PrefKeys.modeSelectionKey), "0")))
        {
            view.findViewById(ViewIds.modeDefaultPanel).setVisibility(View.VISIBLE);
            view.findViewById(ViewIds.modeAlternatePanel).setVisibility(View.GONE);
        } else {
            view.findViewById(ViewIds.modeDefaultPanel).setVisibility(View.GONE);
            view.findViewById(ViewIds.modeAlternatePanel).setVisibility(View.VISIBLE);
        }

        modeWheel = view.findViewById(ViewIds.modeWheel);
        modeWheel.setOnSpinnerWheelDataChangeListener(new ExtSpinnerWheel.OnSpinnerWheelDataChangeListener(){
            @Override
            public void onDataChanged( String selectedValue)
            {
                // Ignores selectedValue and re-reads the stored preference, so the panel follows
                // the wheel only as far as the stored value has changed by the time this callback
                // runs.
                if ("0".equals(preferences.getString(getString(PrefKeys.modeSelectionKey), "0")))
                {
                    view.findViewById(ViewIds.modeDefaultPanel).setVisibility(View.VISIBLE);
                    view.findViewById(ViewIds.modeAlternatePanel).setVisibility(View.GONE);
                } else {
                    view.findViewById(ViewIds.modeDefaultPanel).setVisibility(View.GONE);
                    view.findViewById(ViewIds.modeAlternatePanel).setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }
}
