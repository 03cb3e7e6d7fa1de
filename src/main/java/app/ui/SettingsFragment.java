/*
 * Builds the settings list from a fixed array of section headers and entries and routes each tap
 * by the entry's kind. A LIST entry copies its key, title, options array and default into
 * SettingOptionFragment's static fields and switches app.screen to SETTINGOPTIONS. An ACTION entry
 * restores the defaults and refreshes the adapter, and a SUBVIEW entry switches app.screen by id.
 * Each screen change sets app.screen and then calls mainActivity.showScreen().
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.MenuItem;
import com.quanetro.pluto.helper.NavigationEntry;
import com.quanetro.pluto.helper.NavigationHeader;
import com.quanetro.pluto.helper.SettingsAdapter;

import res.ArrayIds;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class SettingsFragment extends Fragment {
	
	/**
	 * Entries store a constant's ordinal as their kind, and onItemClick turns it back into the
	 * constant with values()[kind].
	 */
	public enum ItemType {
        LIST, ACTION, SUBVIEW
    }
	private App app;
	private ListView list;
	private SharedPreferences preferences;
	private MainActivity mainActivity;
	/**
	 * Built in onCreateView and read by the click listener; a list position is used directly as an
	 * index into this array, because the adapter is built from it.
	 */
	MenuItem[] items;

	public void onDestroy() {
	    super.onDestroy();
		// Each onDestroy call pushes the program setup through app, after the superclass call.
		app.sendProgramSetup();
	}
	
	/**
	 * app, preferences and mainActivity are set here, before onCreateView; the click listener and
	 * onDestroy both rely on app being set.
	 */
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		
	    this.app = (App)getActivity().getApplication();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		this.mainActivity = (MainActivity)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is itself the ListView, and it is returned as the fragment's view.
		this.list = (ListView)inflater.inflate(LayoutIds.fragment_navigation_drawer, container, false);	
		
		// Each LIST entry pairs a label and an info text with two array resources, its options and
		// its defaults; ACTION and SUBVIEW entries pass an empty title and 0 for both arrays.
		items = new MenuItem[]{
				new NavigationHeader(ViewIds.BEHAVIOR_HEADER_ID, getString(PrefKeys.PT_LABEL_BEHAVIOR)),
				new NavigationEntry(ViewIds.BUTTON_VIBRATION_ID, getString(PrefKeys.PT_LABEL_BUTTON_VIBRATION), getString(PrefKeys.PT_LABEL_BUTTON_VIBRATION_INFO), ItemType.LIST.ordinal(), ArrayIds.vibrationStrengths, ArrayIds.vibrationDefaults),
				new NavigationEntry(ViewIds.NOTIFICATIONS_ID, getString(PrefKeys.PT_LABEL_NOTIFICATIONS), getString(PrefKeys.PT_LABEL_NOTIFICATIONS_INFO), ItemType.LIST.ordinal(), ArrayIds.notificationStrengths, ArrayIds.notificationDefaults),
				new NavigationEntry(ViewIds.OPTION_VIBRATION_ID, getString(PrefKeys.PT_LABEL_OPTION_VIBRATION), getString(PrefKeys.PT_LABEL_OPTION_VIBRATION_INFO), ItemType.LIST.ordinal(), ArrayIds.optionVibrationDurations, ArrayIds.optionVibrationDefaults),

				new NavigationHeader(ViewIds.TIME_HEADER_ID, getString(PrefKeys.PT_LABEL_TIME)),
				new NavigationEntry(ViewIds.MAX_TIME_ID, getString(PrefKeys.PT_LABEL_MAX_TIME), getString(PrefKeys.PT_LABEL_MAX_TIME_INFO), ItemType.LIST.ordinal(), ArrayIds.maxTimeStrings, ArrayIds.maxTimeDefaults),
				new NavigationEntry(ViewIds.SLEEP_TIME_ID, getString(PrefKeys.PT_LABEL_SLEEP_TIME), getString(PrefKeys.PT_LABEL_SLEEP_TIME_INFO), ItemType.LIST.ordinal(), ArrayIds.sleepTimeStrings, ArrayIds.sleepTimeDefaults),

				new NavigationHeader(ViewIds.TRIGGERS_HEADER_ID, getString(PrefKeys.PT_LABEL_TRIGGERS)),
				new NavigationEntry(ViewIds.TRIGGER_DELAY_ID, getString(PrefKeys.PT_LABEL_TRIGGER_DELAY), getString(PrefKeys.PT_LABEL_TRIGGER_DELAY_INFO), ItemType.LIST.ordinal(), ArrayIds.triggerDelays, ArrayIds.triggerDelayDefaults),
				new NavigationEntry(ViewIds.SPLIT_DELAY_ID, getString(PrefKeys.PT_LABEL_SPLIT_DELAY), getString(PrefKeys.PT_LABEL_SPLIT_DELAY_INFO), ItemType.LIST.ordinal(), ArrayIds.splitDelays, ArrayIds.splitDelayDefaults),

				new NavigationHeader(ViewIds.FEATURES_HEADER_ID, getString(PrefKeys.PT_LABEL_FEATURES)),
				new NavigationEntry(ViewIds.LONG_EXPOSURE_ID, getString(PrefKeys.PT_LABEL_LONG_EXPOSURE), getString(PrefKeys.PT_LABEL_LONG_EXPOSURE_INFO), ItemType.LIST.ordinal(), ArrayIds.longExposureStrings, ArrayIds.longExposureDefaults),
				new NavigationEntry(ViewIds.TRIGGER_MODES_ID, getString(PrefKeys.PT_LABEL_TRIGGER_MODES), getString(PrefKeys.PT_LABEL_TRIGGER_MODES_INFO), ItemType.LIST.ordinal(), ArrayIds.triggerModeStrings, ArrayIds.triggerModeDefaults),

				new NavigationHeader(ViewIds.INFORMATION_HEADER_ID, getString(PrefKeys.PT_LABEL_INFORMATION)),
				new NavigationEntry(ViewIds.RESTORE_DEFAULTS_ID, "", getString(PrefKeys.PT_LABEL_RESTORE_DEFAULTS), ItemType.ACTION.ordinal(), 0, 0),
		
				new NavigationEntry(ViewIds.MANUAL_ID, "", getString(PrefKeys.PT_LABEL_MANUAL), ItemType.SUBVIEW.ordinal(), 0, 0),
				new NavigationEntry(ViewIds.ABOUT_ID, "", getString(PrefKeys.PT_LABEL_ABOUT), ItemType.SUBVIEW.ordinal(), 0, 0),
		};

		SettingsAdapter adapter = new SettingsAdapter(getActivity(), LayoutIds.settings_entry, items);
		list.setAdapter(adapter);
		
		// Set the list's click listener
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            	// Only items whose getType() returns 1 are cast to NavigationEntry and handled; a
            	// tap on an item of any other type does nothing.
            	if(items[position].getType() == 1) {
            		NavigationEntry item = (NavigationEntry)items[position];
            		
            		// kind holds an ItemType ordinal; for example, ItemType.LIST.ordinal() is 0,
            		// so values()[0] selects LIST.
            		switch (ItemType.values()[item.getKind()]) {
		        		case LIST:
		        			// Open the SettingOptionFragment for this setting
		            	 	SettingOptionFragment.settingKey = item.getKey();
		            	 	SettingOptionFragment.title = item.getTitle();
		            	 	SettingOptionFragment.optionsArrayId = item.getOptionsArrayId();
		            	 	SettingOptionFragment.defaultValue = item.getDefaultValue();
		            	 	// The static fields are filled before showScreen(), so the option
		            	 	// screen reads this entry's key and options array when it builds its
		            	 	// list.
		            	 	app.screen = App.ScreenPage.SETTINGOPTIONS;
		            	 	mainActivity.showScreen();
		        		// Each case ends in break, so a LIST tap never falls through into the
		        		// ACTION handling.
		        		break;
		        		case ACTION:
		        			if (item.getId() == ViewIds.RESTORE_DEFAULTS_ID) {
		        				app.restoreShutterDefaults();
		        				// notifyDataSetChanged makes the adapter rebuild its rows after
		        				// app.restoreShutterDefaults() has run.
		        				adapter.notifyDataSetChanged();
		        			}
		        		break;
		        		case SUBVIEW:
		        			// Ids not matched here leave the screen unchanged. Each branch sets
		        			// app.screen before calling showScreen().
		        			if (item.getId() == ViewIds.FIRMWARE_ID) {
		        				app.screen = App.ScreenPage.FIRMWARE;
		        				mainActivity.showScreen();
		        			} else if (item.getId() == ViewIds.MANUAL_ID) {
		            	 		app.screen = App.ScreenPage.MANUAL_LIST;
		        				mainActivity.showScreen();
		        			} else if (item.getId() == ViewIds.SERIAL_NO_ID) {
		            	 		app.screen = App.ScreenPage.SERIALNO;
		        				mainActivity.showScreen();
		        			} else if (item.getId() == ViewIds.ABOUT_ID) {
		            	 		app.screen = App.ScreenPage.ABOUT;
		        				mainActivity.showScreen();
		        			}
		        		break;
					}
            	}
            }
        });
				
		return list;
	}
}
