/*
 * Hosts a navigation list inside a DrawerLayout and reports taps back to the host activity, which
 * must implement NavigationDrawerCallbacks. The fragment runs in this order: onAttach casts the
 * activity to the callback, onCreate restores the last checked position, and onCreateView builds
 * the fixed item table and checks that position. The host must then call setUp, which wires the
 * DrawerLayout and the toolbar toggle; closeDrawer, onConfigurationChanged and drawer-driven menu
 * refreshes rely on it. A tap goes through selectItem, which records the position, checks the row,
 * closes the drawer and forwards the position and the item's framework id to the host.
 */
package com.quanetro.pluto;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.quanetro.pluto.helper.NavigationAdapter;
import com.quanetro.pluto.helper.NavigationEntry;
import com.quanetro.pluto.helper.NavigationHeader;

import drawer.DrawerToggle;
import res.ColorRes;
import res.DrawableRes;
import res.LayoutIds;
import res.ViewIds;
import res.PrefKeys;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Created in setUp and handed out by getActionBarDrawerToggle, so the host sees null before
     * setUp.
     */
    private DrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * The drawer panel located in setUp; every open, close and query on mDrawerLayout targets this
     * view.
     */
    private View mFragmentContainerView;

    /**
     * Index into mItems of the checked row; saved in onSaveInstanceState and restored in onCreate,
     * 0 when there is no saved state.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * True only when onCreate found saved state; setUp reads it with mUserLearnedDrawer.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer = true;

    /**
     * Backing array for the list adapter; a row's list position is used directly as an index into
     * it.
     */
    com.quanetro.pluto.helper.MenuItem[] mItems;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the callback interface fails here at attach time
            // rather than later, at the first tap.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets selectItem skip the callback once the host is gone.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same key is read back in onCreate, so the two strings must stay identical.
        outState.putInt("selected_navigation_drawer_position", mCurrentSelectedPosition);
    }

    public void closeDrawer() {
        // Requires setUp to have run, since both mDrawerLayout and mFragmentContainerView are
        // assigned there.
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle(){
        return mDrawerToggle;
    }

    public boolean isDrawerOpen() {
        // Reports false before setUp instead of failing, because it checks mDrawerLayout for null
        // first.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Looks the view up in the activity, so fragmentId must be the id of this fragment's
        // container in the activity layout.
        mFragmentContainerView = getActivity().findViewById(fragmentId);

        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(DrawableRes.drawer_shadow, Gravity.START); //sets the drawer shadow
        // A transparent scrim leaves the content behind an open drawer undimmed.
        mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent)); //sets the scrim

        // The toggle links the drawer to the toolbar navigation button; the two string resources
        // are its accessibility descriptions for the open and closed states.
        mDrawerToggle = new DrawerToggle(getActivity(), mDrawerLayout, toolbar,
                PrefKeys.navigation_drawer_open,
                PrefKeys.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Drawer events can arrive after the fragment has been removed; without this
                // guard, getActivity would be used while the fragment is not attached.
                if (!isAdded()) {
                    return;
                }

                // Makes the activity rebuild its options menu, so menu items can depend on whether
                // the drawer is open.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu();
            }
        };

        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.

        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // syncState sets the toggle's indicator to match whether the drawer is open, so it
                // runs once the DrawerLayout has settled its state.
                mDrawerToggle.syncState();
            }
        });

        // Registering the toggle as listener is what makes the open and close overrides above, and
        // the indicator animation, receive drawer events.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment take part in building the activity's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // setUp must have been called before any configuration change reaches here, since the
        // toggle is only created there.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore the last selected position, if any.
        if(savedInstanceState != null){
                // Only the position survives recreation; mItems is rebuilt from resources in
                // onCreateView.
                mCurrentSelectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
                mFromSavedInstanceState = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout root is expected to be the ListView itself, hence the cast on the inflated
        // view.
        mDrawerListView = (ListView)inflater.inflate(LayoutIds.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes mItems directly, so the adapter must show the items
                // one-to-one in array order, headers included.
                selectItem(position, mItems[position].getFrameworkId());
            }
        });

        Resources res = getActivity().getResources();

        // Order defines list positions: headers sit at indices 0, 7, 16 and 23, so for example
        // index 8 is the first entry of the second section. Of the 29 rows, 25 are entries.
        // Reordering items changes the positions the host receives and which saved position is
        // restored.
        mItems = new com.quanetro.pluto.helper.MenuItem[]{
                new NavigationHeader(ViewIds.navigation_header, getString(PrefKeys.navigation_section_first)),

                new NavigationEntry(ViewIds.navigation_entry_angle, getString(PrefKeys.angle_title), getString(PrefKeys.angle_description), DrawableRes.ic_angle, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_phase, getString(PrefKeys.phase_title), getString(PrefKeys.phase_description), DrawableRes.ic_phase, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_amplitude, getString(PrefKeys.amplitude_title), getString(PrefKeys.amplitude_description), DrawableRes.ic_amplitude, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_velocity, getString(PrefKeys.velocity_title), getString(PrefKeys.velocity_description), DrawableRes.ic_velocity, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_position, getString(PrefKeys.position_title), getString(PrefKeys.position_description), DrawableRes.ic_position, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_coherence, getString(PrefKeys.coherence_title), getString(PrefKeys.coherence_description), DrawableRes.ic_coherence, res.getColor(ColorRes.navigation_icon_tint), true),

                new NavigationHeader(ViewIds.navigation_header, getString(PrefKeys.navigation_section_second)),

                new NavigationEntry(ViewIds.navigation_entry_classify_mulit, getString(PrefKeys.classify_multi_title), getString(PrefKeys.classify_multi_description), DrawableRes.ic_classify_multi, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_directional_command, getString(PrefKeys.directional_command_title), getString(PrefKeys.directional_command_description), DrawableRes.ic_directional_command, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_fixed_duration_midd, getString(PrefKeys.fixed_duration_title), getString(PrefKeys.fixed_duration_midd_description), DrawableRes.ic_fixed_duration, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_stim_history_leng, getString(PrefKeys.stim_history_title), getString(PrefKeys.stim_history_description), DrawableRes.ic_stim_history, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_autoregress_obs, getString(PrefKeys.autoregress_title), getString(PrefKeys.autoregress_description), DrawableRes.ic_autoregress, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_interactive_mode, getString(PrefKeys.interactive_mode_title), getString(PrefKeys.interactive_mode_description), DrawableRes.ic_interactive_mode, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_oscillatory_feat, getString(PrefKeys.oscillatory_title), getString(PrefKeys.oscillatory_description), DrawableRes.ic_oscillatory, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_relative_change, getString(PrefKeys.relative_change_title), getString(PrefKeys.relative_change_description), DrawableRes.ic_relative_change, res.getColor(ColorRes.navigation_icon_tint), true),

                new NavigationHeader(ViewIds.navigation_header, getString(PrefKeys.navigation_section_third)),

                new NavigationEntry(ViewIds.navigation_entry_uniform_sp_flat, getString(PrefKeys.uniform_sp_flat_title), getString(PrefKeys.uniform_sp_flat_description), DrawableRes.ic_uniform_sp_flat, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_fixed_duration_band, getString(PrefKeys.fixed_duration_title), getString(PrefKeys.fixed_duration_band_description), DrawableRes.ic_fixed_duration, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_coherent_epoch_mer, getString(PrefKeys.coherent_epoch_title), getString(PrefKeys.coherent_epoch_description), DrawableRes.ic_coherent_epoch, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_relative_switchin, getString(PrefKeys.relative_switching_title), getString(PrefKeys.relative_switching_description), DrawableRes.ic_relative_switching, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_go_no_go_fixed_dur, getString(PrefKeys.go_no_go_title), getString(PrefKeys.go_no_go_description), DrawableRes.ic_go_no_go, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_classify_multi_var, getString(PrefKeys.classify_multi_var_title), getString(PrefKeys.classify_multi_var_description), DrawableRes.ic_classify_multi_var, res.getColor(ColorRes.navigation_icon_tint), true),

                new NavigationHeader(ViewIds.navigation_header, getString(PrefKeys.navigation_section_fourth)),

                new NavigationEntry(ViewIds.navigation_entry_ar_move_blink_stan, getString(PrefKeys.ar_move_blink_title), getString(PrefKeys.ar_move_blink_description), DrawableRes.ic_ar_move_blink, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_phase_arr_top_map_new, getString(PrefKeys.phase_arr_title), getString(PrefKeys.phase_arr_description), DrawableRes.ic_phase_arr, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_calm_vs_neutral_det, getString(PrefKeys.calm_vs_neutral_title), getString(PrefKeys.calm_vs_neutral_description), DrawableRes.ic_calm_vs_neutral, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_cross_frequency, getString(PrefKeys.cross_frequency_title), getString(PrefKeys.frequency_description), DrawableRes.ic_cross_frequency, res.getColor(ColorRes.navigation_icon_tint), true),
                new NavigationEntry(ViewIds.navigation_entry_freq_band_power, getString(PrefKeys.freq_band_power_title), getString(PrefKeys.frequency_description), DrawableRes.ic_freq_band_power, res.getColor(ColorRes.navigation_icon_tint), true)
        };

        NavigationAdapter adapter = new  NavigationAdapter(getActivity(), LayoutIds.navigation_entry, mItems);
        mDrawerListView.setAdapter(adapter);
        // Re-checks the row saved before recreation, or row 0 on a fresh start.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        return mDrawerListView;
    }

    private void selectItem(int position, int FrameworkId) {
        // Recorded before anything else, so onSaveInstanceState stores the latest pick even if the
        // rest is skipped.
        mCurrentSelectedPosition = position;
        // The null checks let selection run before the view exists or before setUp has supplied
        // the DrawerLayout.
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        // Skipped while detached, since onDetach nulls the callback.
        if(mCallbacks != null){
            mCallbacks.onNavigationDrawerItemSelected(position, FrameworkId);
        }
    }

    /**
     * The host receives both the list position and the id taken from the item at that position.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position, int FrameworkId);
    }
}
