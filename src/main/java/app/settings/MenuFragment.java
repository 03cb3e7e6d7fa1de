/*
 * Shows the menu page. It wires the send button to the activity's startProgram and passes the two
 * command inputs to the activity's focus-change handling. onAttach caches the App, the
 * MainActivity host and the default shared preferences before the view is built.
 */
package app.settings;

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

import res.ViewIds;
import res.LayoutIds;

/**
 * Menu page with command inputs. Its send button calls the activity's startProgram, not the droplet
 * configuration send.
 */
public class MenuFragment extends Fragment implements View.OnClickListener {
    private App app;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Override
    public void onClick(View view)
    {
        // Any click routed here starts the program; the view argument is not inspected.
        this.activity.startProgram();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // These casts need a MainActivity host whose application is App; otherwise attaching
        // throws ClassCastException.
        this.app = (App) activity.getApplication();
        this.activity = (MainActivity) activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false; the fragment framework adds the returned view to
        // container itself.
        View view = inflater.inflate(LayoutIds.fragment_menu, container, false);

        this.prefs.edit();

        // This layout reuses the btn_droplet_send id. A click here only calls startProgram.
        view.findViewById(ViewIds.btn_droplet_send).setOnClickListener(this);

        ((MainActivity) this.getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.input_command));
        ((MainActivity) this.getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.input_command_timer));

        return view;
    }
}
